package com.cleversolutions.ads.android.vastplayer

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.Log
import android.widget.VideoView
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A VideoView serving as the IMA VideoAdPlayer. It keeps the completion and error listeners for
 * itself and turns playback events into ad callbacks.
 */
class VASTPlayerView : VideoView, VideoAdPlayer {
    private var timer: Timer? = null

    /**
     * Read from the Timer thread as well as the view's thread, so iteration runs on a snapshot.
     */
    private val mAdCallbacks: MutableList<VideoAdPlayerCallback> = CopyOnWriteArrayList()

    // The saved position in the ad to resume if app is backgrounded during ad playback.
    private var mSavedAdPosition = 0

    private var adMediaInfo: AdMediaInfo? = null

    private var mIsAdDisplayed = false

    /**
     * getDuration reports 0 while this is STOPPED.
     */
    private var mPlaybackState = PlaybackState.STOPPED

    private enum class PlaybackState {
        STOPPED, PAUSED, PLAYING
    }

    // Constructor called by framework if view is created from XML.
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    // Constructor called by framework if view is created from XML.
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    // Constructor called if view is created from code.
    constructor(context: Context?) : super(context) {
        init()
    }

    // Registers callbacks that will fire during video playback.
    private fun init() {
        // When playback completes, reset the player and notify the ad callbacks.
        super.setOnCompletionListener { mp: MediaPlayer ->
            mp.reset()
            // After reset the player is idle, so the surface is attached again for the next video.
            mp.setDisplay(holder)
            mPlaybackState = PlaybackState.STOPPED
            for (callback in mAdCallbacks) {
                callback.onEnded(adMediaInfo)
                callback.onContentComplete()
            }
        }

        // If an error occurs, notify the ad callbacks.
        super.setOnErrorListener { _: MediaPlayer?, _: Int, _: Int ->
            mPlaybackState = PlaybackState.STOPPED
            for (callback in mAdCallbacks) {
                callback.onError(adMediaInfo)
            }
            // Returning true marks the error as handled, so VideoView neither shows its own dialog
            // nor fires completion.
            true
        }
    }

    private fun startTracking() {
        // At most one timer runs, so repeated playAd calls do not stack progress updates.
        if (timer != null) return
        val progressTimer = Timer()
        // Progress is reported every 250 ms, starting 250 ms in, on the Timer's own thread.
        progressTimer.schedule(object : TimerTask() {
            override fun run() {
                for (callback in mAdCallbacks) {
                    callback.onAdProgress(adMediaInfo, adProgress)
                }
            }
        }, 250L, 250L)
        timer = progressTimer
    }

    private fun stopTracking() {
        // A cancelled Timer cannot be scheduled again, so startTracking builds a new one.
        timer?.cancel()
        timer = null
    }

    override fun getAdProgress(): VideoProgressUpdate {
        // Example: 3000 of 15000 ms. The value is not ready before playAd or while stopped.
        return if (mIsAdDisplayed && duration > 0) {
            VideoProgressUpdate(currentPosition.toLong(), duration.toLong())
        } else VideoProgressUpdate.VIDEO_TIME_NOT_READY
    }

    override fun loadAd(adMediaInfo: AdMediaInfo, adPodInfo: AdPodInfo?) {
        adMediaInfo.let {
            Log.d("CAS", "Load new Ad content: $adPodInfo")
            this.adMediaInfo = it
            // A new ad must start with onPlay rather than resume.
            mIsAdDisplayed = false
            setVideoPath(it.url)
        }
    }

    // Returns 0 while nothing is playing.
    override fun getDuration(): Int {
        return if (mPlaybackState === PlaybackState.STOPPED) 0 else super.getDuration()
    }

    // From interface VideoAdPlayer.
    override fun release() {
        // No-op.
    }

    override fun addCallback(videoAdPlayerCallback: VideoAdPlayerCallback) {
        mAdCallbacks.add(videoAdPlayerCallback)
    }

    override fun removeCallback(videoAdPlayerCallback: VideoAdPlayerCallback) {
        mAdCallbacks.remove(videoAdPlayerCallback)
    }

    // Starts the ad, or resumes it if it was already displayed.
    override fun playAd(adMediaInfo: AdMediaInfo?) {
        startTracking()
        // A playAd after pauseAd continues in place and fires onResume instead of onPlay.
        if (mIsAdDisplayed) {
            resume()
        } else {
            mIsAdDisplayed = true
            play()
        }
    }

    // Starts playback and notifies the ad callbacks.
    fun play() {
        super.start()
        for (callback in mAdCallbacks) {
            callback.onPlay(adMediaInfo)
        }
        // Callbacks run before the state changes, so during onPlay getDuration still returns 0
        // when coming from STOPPED.
        mPlaybackState = PlaybackState.PLAYING
    }

    override fun pauseAd(adMediaInfo: AdMediaInfo?) {
        stopTracking()
        pause()
    }

    // Completion is handled internally; external listeners are not supported.
    override fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        // Not implemented.
        throw UnsupportedOperationException()
    }

    override fun stopAd(adMediaInfo: AdMediaInfo?) {
        stopTracking()
        stopPlayback()
    }

    override fun getVolume(): Int {
        return (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager).let {
            if (it != null) {
                val currentVolume = it.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble()
                val maxVolume = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toDouble()
                // Percent of the music stream maximum, e.g. 7 of 15 gives 46.
                if (maxVolume > 0) (currentVolume / maxVolume * 100f).toInt() else 0
            } else 0
        }
    }

    // Errors are handled internally; external listeners are not supported.
    override fun setOnErrorListener(listener: MediaPlayer.OnErrorListener) {
        // Not implemented.
        throw UnsupportedOperationException()
    }

    // Saves the current position so it can be restored later.
    fun savePosition() {
        // Paired with restorePosition for resuming after the app was backgrounded.
        mSavedAdPosition = currentPosition
    }

    // Returns the video to the saved position.
    fun restorePosition() {
        seekTo(mSavedAdPosition)
    }

    // Continues playing the video from its current position in pause state.
    override fun resume() {
        super.start()
        for (callback in mAdCallbacks) {
            callback.onResume(adMediaInfo)
        }
        mPlaybackState = PlaybackState.PLAYING
    }

    // Pauses playback and notifies the ad callbacks.
    override fun pause() {
        super.pause()
        mPlaybackState = PlaybackState.PAUSED
        for (callback in mAdCallbacks) {
            callback.onPause(adMediaInfo)
        }
    }

    // Stops video playback.
    override fun stopPlayback() {
        // Nothing happens while already stopped, so the saved position survives a repeated stop.
        if (mPlaybackState === PlaybackState.STOPPED) {
            return
        }
        super.stopPlayback()
        // Reset the saved position for the ad.
        mSavedAdPosition = 0
        mPlaybackState = PlaybackState.STOPPED
    }

    /**
     * Unlike natural completion, this sends only onContentComplete and not onEnded.
     */
    fun callInternalCompleteContent() {
        mPlaybackState = PlaybackState.STOPPED
        for (callback in mAdCallbacks) {
            callback.onContentComplete()
        }
    }
}
