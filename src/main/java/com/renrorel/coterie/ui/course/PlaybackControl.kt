/*
 * Callbacks for controlling media playback; onStart defaults to position zero.
 */
package com.renrorel.coterie.ui.course

interface PlaybackControl {
    fun onStart(position: Long = 0L)
    fun onStop()
    fun onPause()
    fun onSeekTo(position: Long)
    fun onDestroy()
}
