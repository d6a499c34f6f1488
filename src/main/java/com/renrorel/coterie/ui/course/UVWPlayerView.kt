/*
 * Wraps a swappable UVWPlayer in a frame with a cover and controls. A screen plugs in a player
 * with setPlayerView, sets listeners and the start offset through configOperator, hands over the
 * video with setVideoAuth, then calls play. VideoOperatorView receives the player's callbacks,
 * keeps position and duration, and drives the cover, button, seek bar and time text. play and
 * start are ignored until a video is set. reset goes back to that state but keeps the player,
 * while release drops the player.
 */
package com.renrorel.coterie.ui.course

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.widget.video.PlayerCallback
import com.renrorel.coterie.widget.video.UVWPlayer

/**
 * The lesson player: a UVWPlayer (set with setPlayerView) under a cover, a play button, a seek bar,
 * share and fullscreen buttons. The controls and their listeners are in videoOperatorView.
 */
class UVWPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var player: UVWPlayer? = null
    /**
     * Created before the layout is inflated; it looks its views up on each use, not when
     * constructed, so creating it early works.
     */
    val videoOperatorView = VideoOperatorView(this)

    val hasInitPlayer: Boolean get() = player != null

    init {
        inflate(context, R.layout.layout_uvw_player, this)
        // bind needs the inflated layout, so it must stay after inflate.
        videoOperatorView.bind()
    }

    fun setPlayerView(p: UVWPlayer) {
        // The previous player is destroyed and its view removed before the new one goes in.
        player?.onDestroy()
        findViewById<FrameLayout>(R.id.playerContainer).apply {
            removeAllViews()
            addView(p, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // Callbacks go to videoOperatorView, which updates the controls from them.
        p.setOnCallbackListener(videoOperatorView)
        player = p
    }

    fun configOperator(block: VideoOperatorView.() -> Unit) {
        videoOperatorView.block()
    }

    /** The video to play; playing starts with play() or start(). */
    fun setVideoAuth(v: Companion.VideoUrlData) {
        videoOperatorView.videoSet = true
        player?.setVideoData(v)
    }

    /** Starts from the seek position given by configOperator. */
    fun play() {
        if (!videoOperatorView.videoSet) return
        videoOperatorView.onStarted()
        // play starts at seekTo, the offset set through configOperator.
        player?.onStart(videoOperatorView.seekTo)
    }

    fun start() {
        if (!videoOperatorView.videoSet) return
        videoOperatorView.onStarted()
        // start uses position instead, the last place reported or chosen on the seek bar, so it
        // resumes.
        player?.onStart(videoOperatorView.position)
    }

    internal fun seek(to: Long) {
        player?.onSeekTo(to)
    }

    fun pause() {
        player?.onPause()
        videoOperatorView.onPaused()
    }

    fun stop() {
        player?.onStop()
        videoOperatorView.onPaused()
    }

    fun release() {
        // After release, hasInitPlayer is false until setPlayerView is called again.
        player?.onDestroy()
        player = null
        findViewById<FrameLayout>(R.id.playerContainer).removeAllViews()
    }

    /** Back to the cover, before another lesson is set. */
    fun reset() {
        // Unlike release, the player stays attached; only the video and control state are cleared.
        player?.onStop()
        videoOperatorView.reset()
    }

    companion object {
        /** A video on demand: its id and the play auth the server handed out. */
        class VideoUrlData(private val vid: String, private val playAuth: String?) {
            /**
             * a gives the video id and b the play auth, with a null auth given as "".
             */
            fun a(): String = vid
            fun b(): String = playAuth ?: ""
        }
    }
}

/** The player's controls and state, and the listeners a screen sets on them. */
class VideoOperatorView(private val playerView: UVWPlayerView) : PlayerCallback {

    /**
     * hasStarted stays true through pauses and completion, until reset.
     */
    var hasStarted = false
        private set
    var mDuration: Long = 0
        private set
    /**
     * The last position in milliseconds, from the player or the seek bar; start resumes from it
     * and completion sets it to zero.
     */
    internal var position: Long = 0
    internal var seekTo: Long = 0
    internal var videoSet = false
    private var playing = false
    private var fullScreen = false
    private var onComplete: () -> Unit = {}
    private var onPause: () -> Unit = {}
    private var onStart: () -> Unit = {}
    private var onProgress: (Long) -> Unit = {}

    private val cover get() = playerView.findViewById<AppCompatImageView>(R.id.cover)
    private val tip get() = playerView.findViewById<AppCompatTextView>(R.id.tip)
    private val playButton get() = playerView.findViewById<AppCompatImageView>(R.id.playButton)
    private val seekBar get() = playerView.findViewById<SeekBar>(R.id.seekBar)
    private val playTime get() = playerView.findViewById<AppCompatTextView>(R.id.playTime)

    internal fun bind() {
        // The play button resumes from the last position rather than from seekTo.
        playButton.setOnClickListener { if (playing) playerView.pause() else playerView.start() }
        playerView.findViewById<AppCompatImageView>(R.id.fullscreen).setOnClickListener { toggleFullScreen() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {
                // Dragging does nothing until onPrepared has given a duration. Example: with a
                // duration of 200000 ms, progress 250 of 1000 seeks to 50000 ms.
                if (mDuration <= 0) return
                position = mDuration * bar.progress / bar.max
                playerView.seek(position)
            }
        })
        // Progress runs from 0 to 1000, and the position arithmetic in both directions relies on
        // this.
        seekBar.max = 1000
    }

    fun isPlaying(): Boolean = playing

    fun isFullScreen(): Boolean = fullScreen

    fun hideCover() {
        cover.visibility = View.GONE
        tip.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }

    /** A message over the cover instead of the play button (e.g. the lesson must be bought). */
    fun showTip(text: String) {
        cover.visibility = View.VISIBLE
        tip.text = text
        tip.visibility = View.VISIBLE
        playButton.visibility = View.GONE
    }

    fun setCoverUrl(url: String) {
        if (url.isNotEmpty()) Glide.with(cover).load(url).into(cover)
    }

    /** Where the next play() starts, in milliseconds. */
    fun setSeekTo(millis: Long) {
        seekTo = millis
    }

    fun setOnCompleteListener(listener: () -> Unit) {
        onComplete = listener
    }

    fun setOnPauseListener(listener: () -> Unit) {
        onPause = listener
    }

    fun setOnStartListener(listener: () -> Unit) {
        onStart = listener
    }

    /** Called with the position in milliseconds while playing. */
    fun setOnProgressChange(listener: (Long) -> Unit) {
        onProgress = listener
    }

    internal fun onStarted() {
        // Runs before the player is told to start, so the screen's onStart listener fires before
        // the player's onStart call.
        hasStarted = true
        playing = true
        cover.visibility = View.GONE
        playButton.setImageResource(R.drawable.svg_live_icon_pause)
        onStart()
    }

    internal fun onPaused() {
        playing = false
        playButton.setImageResource(R.drawable.svg_video_play)
        onPause()
    }

    internal fun reset() {
        hasStarted = false
        playing = false
        videoSet = false
        position = 0
        mDuration = 0
        seekBar.progress = 0
        playTime.text = ""
        cover.visibility = View.VISIBLE
        playButton.setImageResource(R.drawable.svg_video_play)
    }

    private fun toggleFullScreen() {
        // The flag flips even when the context is not an Activity; in that case the orientation is
        // left alone.
        fullScreen = !fullScreen
        (playerView.context as? Activity)?.requestedOrientation =
            if (fullScreen) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onPositionChanged(position: Long) {
        this.position = position
        // Example: 50000 ms of 200000 ms sets progress 250. While the duration is still 0, only
        // the time text and the listener update.
        if (mDuration > 0) seekBar.progress = (position * seekBar.max / mDuration).toInt()
        // Both values are cut to whole seconds before formatting.
        playTime.text = "${DateUtils.formatDuration(position / 1000)}/${DateUtils.formatDuration(mDuration / 1000)}"
        onProgress(position)
    }

    override fun onBufferingChanged(isBuffer: Boolean) {}

    override fun onPrepared(duration: Long) {
        mDuration = duration
    }

    override fun onCompletion() {
        playing = false
        // Zeroing position makes the next start begin from the beginning.
        position = 0
        playButton.setImageResource(R.drawable.svg_video_play)
        onComplete()
    }

    override fun onRenderingStart() {
        cover.visibility = View.GONE
    }
}
