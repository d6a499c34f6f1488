/*
 * A floating window that holds a LiveView and reopens the live on a tap. bind wires up the close
 * area and a tap on the whole view. A tap dismisses the float and starts PlayLiveActivity with the
 * same access data. The view listens to EventBus while attached. On detach it releases its live
 * view, so anything that detaches the window ends playback.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.common.permission.AVCallFloatView
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.ui.home.coterie.live.PlayLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent
import com.renrorel.live.LiveView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The floating window of a live left while watching: it holds the live view moved out of
 * PlayLiveActivity, reopens the live on a tap and ends playback on close.
 */
class MiniLiveFloatView(context: Context) : AVCallFloatView(context) {

    /**
     * Renames the property setter on the JVM so it does not clash with setLiveView(LiveView),
     * whose signature erases to the same one.
     */
    @set:JvmName("assignLiveView")
    var liveView: LiveView? = null
        set(value) {
            // Removes the old view before adding the new one, so at most one live view is a child.
            field?.let { removeView(it) }
            field = value
            value?.let { addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        }

    fun setLiveView(view: LiveView) {
        liveView = view
    }

    fun bind(access: AccessLiveResponse, identifier: String, liveId: String) {
        // If the layout has no floatCloseLayout, no close handler is set.
        findViewById<FrameLayout>(R.id.floatCloseLayout)?.setOnClickListener {
            FloatWindowManager.getInstance().dismiss()
        }
        setOnClickListener {
            // With no top activity, the tap does nothing and the float stays open.
            val activity = MyApp.instance.topActivity.get() ?: return@setOnClickListener
            FloatWindowManager.getInstance().dismiss()
            PlayLiveActivity.start3(activity, identifier, liveId, access)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
        // Releasing here ties the end of playback to the window leaving the screen.
        liveView?.release()
    }

    /** Another player started (one that shows): the live float closes. */
    @Subscribe
    fun closeFloat(event: LiveEvent) {
        // Events whose isShowing is false leave the float open.
        if (event.isShowing) FloatWindowManager.getInstance().dismiss()
    }
}
