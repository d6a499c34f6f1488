// Stand-in for the live video view (camera pusher and stream player of the live SDK, which can't be
// had): it keeps the push and play state the live screens drive and shows that state as text; no
// video is captured or decoded.
package com.renrorel.live

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.renrorel.coterie.R

class LiveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val stateText = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }
    private val smallActions = LinearLayout(context).apply { visibility = View.GONE }
    private var closeFunction: () -> Unit = {}
    private var switchFunction: () -> Unit = {}
    private var pushBegin: () -> Unit = {}
    private var pushDisconnected: () -> Unit = {}
    private var onPlaying: () -> Unit = {}
    private var onLoading: () -> Unit = {}
    private var onLoadingEnd: () -> Unit = {}
    private var frontCamera = true

    var pushing = false
        private set
    var playing = false
        private set
    var cameraOn = true
        private set
    /** The url being pushed to or played. */
    var url: String? = null
        private set
    var orientation = 0
        private set

    init {
        setBackgroundColor(Color.DKGRAY)
        addView(stateText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        smallActions.addView(TextView(context).apply {
            setText(R.string.live_view_close)
            setTextColor(Color.WHITE)
            setOnClickListener { closeFunction() }
        })
        smallActions.addView(TextView(context).apply {
            setText(R.string.live_view_switch)
            setTextColor(Color.WHITE)
            setPadding(24, 0, 0, 0)
            setOnClickListener { switchFunction() }
        })
        addView(smallActions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        show(R.string.live_view_ready)
    }

    private fun show(res: Int) = stateText.setText(res)

    fun setSmallMode(small: Boolean) {
        smallActions.visibility = if (small) View.VISIBLE else View.GONE
    }

    fun setCloseFunction(function: () -> Unit) {
        closeFunction = function
    }

    fun setSwitchFunction(function: () -> Unit) {
        switchFunction = function
    }

    // The pusher (anchor side)

    fun initPusher() {
        pushing = false
        show(R.string.live_view_ready)
    }

    fun setPushListener(begin: () -> Unit, disconnected: () -> Unit) {
        pushBegin = begin
        pushDisconnected = disconnected
    }

    /** Starts pushing to url; 0 when it started, -1 without a url. */
    fun startRtmpPush(url: String): Int {
        if (url.isEmpty()) {
            show(R.string.live_view_disconnected)
            pushDisconnected()
            return -1
        }
        this.url = url
        pushing = true
        show(R.string.live_view_on_air)
        pushBegin()
        return 0
    }

    fun stopPush() {
        pushing = false
        show(R.string.live_view_stopped)
    }

    fun releasePusher() {
        stopPush()
        pushBegin = {}
        pushDisconnected = {}
    }

    fun switchCamera() {
        frontCamera = !frontCamera
    }

    fun startCamera() {
        cameraOn = true
        show(if (pushing) R.string.live_view_on_air else R.string.live_view_ready)
    }

    fun stopCamera() {
        cameraOn = false
        show(R.string.live_view_camera_off)
    }

    // The player (viewer side)

    fun prepare() {
        playing = false
        show(R.string.live_view_loading)
    }

    fun setPlayListener(onLivePlaying: () -> Unit, onLiveLoading: () -> Unit, onLiveLoadingEnd: () -> Unit) {
        onPlaying = onLivePlaying
        onLoading = onLiveLoading
        onLoadingEnd = onLiveLoadingEnd
    }

    fun play(url: String) {
        this.url = url
        if (url.isEmpty()) {
            onLoading()
            return
        }
        playing = true
        show(R.string.live_view_playing)
        onLoadingEnd()
        onPlaying()
    }

    fun stop() {
        playing = false
        show(R.string.live_view_stopped)
    }

    fun release() {
        stop()
        onPlaying = {}
        onLoading = {}
        onLoadingEnd = {}
    }

    fun onLiveOver() = showFinished()

    // The state shown over the video

    fun showLoading(show: Boolean) = showLoading(show, show)

    /** full: whether the view fills the screen (no PPT); show: whether the loading state shows. */
    fun showLoading(full: Boolean, show: Boolean) {
        if (show) show(R.string.live_view_loading) else if (playing || pushing) show(if (playing) R.string.live_view_playing else R.string.live_view_on_air)
    }

    /** full: whether the view fills the screen (no PPT); show: whether the lost connection shows. */
    fun showDisconnected(full: Boolean, show: Boolean) {
        if (show) show(R.string.live_view_disconnected) else if (playing || pushing) show(if (playing) R.string.live_view_playing else R.string.live_view_on_air)
    }

    fun setRefreshing(refreshing: Boolean) {
        if (refreshing) show(R.string.live_view_reconnecting)
    }

    fun setPaused(paused: Boolean) {
        show(if (paused) R.string.live_view_paused else if (playing) R.string.live_view_playing else R.string.live_view_on_air)
    }

    fun showFinished() {
        playing = false
        pushing = false
        show(R.string.live_view_finished)
    }

    /** 0 portrait, 1 landscape. */
    fun setHomeOrientation(orientation: Int) {
        this.orientation = orientation
    }

    fun restoreLayout() = requestLayout()

    /** Moves this view into the floating window's content view. */
    fun addChild(child: View): LiveView {
        addView(child)
        return this
    }

    fun attachFloatView(floatView: View): LiveView = addChild(floatView)
}
