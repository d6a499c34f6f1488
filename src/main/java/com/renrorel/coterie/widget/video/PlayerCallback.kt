/*
 * Events a player view reports: position, buffering, preparation with duration, completion, first
 * frame.
 */
package com.renrorel.coterie.widget.video

interface PlayerCallback  {
    fun onPositionChanged(position: Long)
    fun onBufferingChanged(isBuffer: Boolean)
    fun onPrepared(duration: Long)
    fun onCompletion()
    fun onRenderingStart()
}
