// Stand-in for the mediation SDK's handler (the SDK is the maker's own, not to be had): see README.md.
package com.cleversolutions.basement

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object CASHandler {
    private val io = Executors.newSingleThreadScheduledExecutor { Thread(it, "CAS IO").apply { isDaemon = true } }

    /** Runs the action on the main looper after delay ms. */
    fun main(delay: Long = 0, action: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(action, delay)
    }

    /** Runs the action on a background thread after delay ms. */
    fun postIO(delay: Long, action: () -> Unit) {
        io.schedule(Runnable { action() }, delay, TimeUnit.MILLISECONDS)
    }
}
