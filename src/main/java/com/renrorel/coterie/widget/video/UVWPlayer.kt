package com.renrorel.coterie.widget.video

import android.content.Context
import android.widget.FrameLayout

import com.renrorel.coterie.ui.course.PlaybackControl
import com.renrorel.coterie.ui.course.UVWPlayerView

/**
 * Base for player views: a FrameLayout that implements PlaybackControl, keeps one PlayerCallback
 * for subclasses to report to, and takes video data through setVideoData.
 */
abstract class UVWPlayer(context: Context) : FrameLayout(context), PlaybackControl {
    protected var callback: PlayerCallback? = null

    fun setOnCallbackListener(listener: PlayerCallback) {
        this.callback = listener
    }

    abstract fun setVideoData(v: UVWPlayerView.Companion.VideoUrlData)
}
