/*
 * Exercises VASTPlayerView as the VideoAdPlayer behind an AdsManager built without the bridge,
 * checking the progress it reports, the events its callbacks produce, and that its volume follows
 * the music stream.
 */
package com.cleversolutions.ads.android.vastplayer

import android.content.Context
import android.media.AudioManager
import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VASTPlayerViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val player = VASTPlayerView(context)

    @Test
    fun progressAfterPlayAndResumeAfterPause() {
        val events = ArrayList<AdEventType>()
        val manager = AdsManager(AdDisplayContainer(FrameLayout(context), player), AdMediaInfo("ad.mp4"))
        manager.addAdEventListener { events.add(it!!.type) }
        manager.init(AdsRenderingSettings())
        // Robolectric has no media to measure, so the duration is set on the shadow.
        shadowOf(player).setDuration(15000)
        manager.start()
        player.seekTo(3000)
        assertEquals(3000L to 15000L, player.adProgress.run { currentTimeMs to durationMs })
        manager.pause()
        manager.resume()
        // Loading other media resets progress to the shared not-ready value.
        player.loadAd(AdMediaInfo("next.mp4"), null)
        assertSame(VideoProgressUpdate.VIDEO_TIME_NOT_READY, player.adProgress)
        manager.destroy()
        // Progress events are left out so that only state changes are compared; destroy adds no
        // event.
        assertEquals(listOf(AdEventType.LOADED, AdEventType.STARTED, AdEventType.PAUSED, AdEventType.RESUMED),
            events.filter { it != AdEventType.AD_PROGRESS })
    }

    @Test
    fun volumeIsPercentOfMusicStream() {
        // The music stream's maximum here is 15: 7 of 15 gives 46.
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        // 46.67 becomes 46, so the percentage is cut, not rounded.
        assertEquals(46, player.volume)
    }
}
