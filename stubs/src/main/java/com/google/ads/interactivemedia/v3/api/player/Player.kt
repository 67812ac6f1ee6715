// Stand-in for Google's IMA SDK (not served by a registry reached here): see README.md.
package com.google.ads.interactivemedia.v3.api.player

class AdMediaInfo(val url: String)

class VideoProgressUpdate(val currentTimeMs: Long, val durationMs: Long) {
    companion object {
        val VIDEO_TIME_NOT_READY = VideoProgressUpdate(-1, -1)
    }
}
