/*
 * A full-screen video player built on StandardGSYVideoPlayer that shows a cover image, hides its
 * controls automatically, and resumes each video from a saved percentage. bindAttachment or
 * loadThumbnail sets up the source lazily. The play button, or regaining audio focus, calls
 * seekToSavedProgress and then startPlayLogic. State changes from the base player reach
 * updateStartImage and the changeUiTo overrides, which swap icons and call setControlsVisible.
 * Pausing, or returning to the normal state, writes the bottom bar's percentage to
 * VideoProgressCache under the attachment's cacheKey.
 */
package com.renrorel.coterie.widget.video

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageView

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.extension.drawableOf as getDrawable
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.ThemeColor
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent
import com.renrorel.coterie.ui.media.audio.AudioController2
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.cache.VideoProgressCache
import com.renrorel.coterie.widget.glide.GlideLoader

import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moe.codeest.enviews.ENDownloadView

import org.greenrobot.eventbus.EventBus

class FullCoverVideo : StandardGSYVideoPlayer {

    /**
     * Set only by bindAttachment. While it is null, seekToSavedProgress does nothing and progress
     * saving returns early, so a player set up through loadThumbnail alone never records or
     * restores progress.
     */
    private var attachmentVideo: AttachmentVideo? = null

    /**
     * Holds the one pending auto-hide coroutine. onPrepared and onClickUiToggle both cancel it
     * before launching a replacement.
     */
    private var hideJob: Job? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun init(context: Context) {
        super.init(context)
        // The cover layout is forced visible only for the normal state, the error state and -1.
        // Other states keep whatever the base init chose.
        if (mThumbImageViewLayout != null && (mCurrentState == CURRENT_STATE_NORMAL
                        || mCurrentState == CURRENT_STATE_ERROR || mCurrentState == -1)) {
            mThumbImageViewLayout.visibility = View.VISIBLE
        }
        // A gain resumes from the saved progress. A transient loss pauses. A permanent loss
        // releases every video held by GSYVideoManager. Any other focus change is ignored. Each
        // action is posted to the view's message queue rather than run inside the callback.
        onAudioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
            override fun onAudioFocusChange(focusChange: Int) {
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        post {
                            // seekToSavedProgress must run first so that the start offset it sets
                            // is already in place when startPlayLogic begins playback.
                            GlobalScope.launch(Dispatchers.Main) {
                                seekToSavedProgress()
                                startPlayLogic()
                            }
                        }
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        post {
                            onVideoPause()
                        }
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        post {
                            GSYVideoManager.releaseAllVideos()
                        }
                    }
                }
            }
        }
        // Finishes the host only when the context is an Activity. In any other context the back
        // button does nothing.
        findViewByIdCached<AppCompatImageView>(ViewIds.back).setOnClickListener {
            if (context is Activity) {
                context.finish()
            }
        }
        // Passing true flips the mute state. Passing false, as onPrepared does, only refreshes the
        // icon.
        findViewByIdCached<AppCompatImageView>(ViewIds.volume).setOnClickListener {
            toggleMute(true)
        }
        findViewByIdCached<AppCompatImageView>(ViewIds.play).setOnClickListener {
            // When the floating window is showing, this posts a LiveEvent carrying this view's
            // toString(), stops AudioController2 and hides the window before local playback
            // begins.
            if(FloatWindowManager.getInstance().isWindowShowing) {
                EventBus.getDefault().post(LiveEvent(toString()))
                AudioController2.stop()
                FloatWindowManager.getInstance().hide()
            }
            // The center button hides itself and then starts playback from the saved percentage,
            // following the same seek-then-start order as the audio-focus gain.
            if (it.visibility == View.VISIBLE) {
                it.setVisible(false)
                seekToSavedProgress()
                startPlayLogic()
            }
        }
        // The show type is set here and again in onPrepared, so it is reapplied each time a source
        // finishes preparing.
        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT)
        setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onPrepared(url: String?, vararg objects: Any) {
                GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT)
                val videoManager = GSYVideoManager.instance()
                // The manager is forced to unmuted first. toggleMute(false) then takes its unmuted
                // branch and only sets the svg_play_mute icon, so the icon matches the sound.
                videoManager.setNeedMute(false)
                toggleMute(false)
                setControlsVisible(true)
                // Controls hide 3000 ms after preparing. A newer hide timer cancels the pending one,
                // so an earlier one cannot hide controls that a later tap showed.
                hideJob?.cancel()
                hideJob = GlobalScope.launch(Dispatchers.Main) {
                    delay(3000)
                    setControlsVisible(false)
                }
            }
        })
    }

    /**
     * A null theme falls back to colorAccent. The same color tints the seek bar track, the bottom
     * progress bar and the seek thumb with SRC_ATOP.
     */
    fun setProgressColor(themeColor: ThemeColor?) {
        val color = if (themeColor != null) {
            themeColor.color()
        } else getColor(R.color.colorAccent)
        val seekBar = findViewByIdCached<SeekBar>(ViewIds.progress)
        seekBar.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        val progressBar = findViewByIdCached<ProgressBar>(ViewIds.bottom_progressbar)
        progressBar.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        // A fresh thumb drawable is loaded, tinted, and then assigned, replacing whatever thumb
        // the seek bar had.
        getDrawable(context, R.drawable.svg_video_seek_thumb).run {
            setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            val thumb = this
            findViewByIdCached<SeekBar>(ViewIds.progress).thumb = thumb
        }
    }


    // 视图缓存延迟创建：init 在父类构造函数中就会调用
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * This layout must contain every ViewIds entry that findViewByIdCached is asked for.
     */
    override fun getLayoutId(): Int {
        return R.layout.widget_view_full_video
    }

    /**
     * A miss falls back to findViewById and stores the result. A null result is stored too, but
     * because null counts as a miss it is looked up again on the next call. The cast is unchecked,
     * so a wrong T surfaces as a ClassCastException where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findViewByIdCached(id: Int): T {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view as T
    }

    /**
     * Controls are shown in the complete, pause and playing states, but only playing restarts the
     * 3000 ms hide timer. Any other state leaves the view unchanged, and the base toggle is not
     * called.
     */
    override fun onClickUiToggle() {
        when (mCurrentState) {
            CURRENT_STATE_AUTO_COMPLETE -> setControlsVisible(true)
            CURRENT_STATE_PAUSE -> setControlsVisible(true)
            CURRENT_STATE_PLAYING -> {
                setControlsVisible(true)
                hideJob?.cancel()
                hideJob = GlobalScope.launch(Dispatchers.Main) {
                    delay(3000)
                    setControlsVisible(false)
                }
            }
        }
    }

    /**
     * 控制页面显示与隐藏
     */
    private fun setControlsVisible(visible: Boolean) {
        // The thin bottom progress bar is shown exactly when the bottom container and top bar are
        // hidden, so only one progress indicator is visible at a time.
        if (visible) {
            findViewByIdCached<ProgressBar>(ViewIds.bottom_progressbar).setVisible(false)
            mBottomContainer.setVisible(true)
            findViewByIdCached<LinearLayout>(ViewIds.top_operator).setVisible(true)
        } else {
            mBottomContainer.setVisible(false)
            findViewByIdCached<LinearLayout>(ViewIds.top_operator).setVisible(false)
            findViewByIdCached<ProgressBar>(ViewIds.bottom_progressbar).setVisible(true)
        }
    }

    /**
     * For each state this sets three things: the center play button (hidden, play or replay), the
     * bottom start button's icon, and the loading spinner. The bottom start button itself is
     * always made visible first.
     */
    override fun updateStartImage() {
        mStartButton.setVisible(true)
        when (mCurrentState) {
            CURRENT_STATE_PLAYING -> {
                findViewByIdCached<AppCompatImageView>(ViewIds.play).setVisible(false)
                (startButton as ImageView).setImageDrawable(getDrawable(context, R.drawable.svg_play_ing))
                findViewByIdCached<ProgressBar>(ViewIds.loading).setVisible(false)
            }
            CURRENT_STATE_ERROR -> {
                findViewByIdCached<AppCompatImageView>(ViewIds.play).setVisible(false)
                (startButton as ImageView).setImageDrawable(getDrawable(context, R.drawable.svg_bottom_play))
                findViewByIdCached<ProgressBar>(ViewIds.loading).setVisible(false)
            }
            // While preparing or buffering, the spinner replaces the center button, and the bottom
            // icon already shows the playing image.
            CURRENT_STATE_PREPAREING, CURRENT_STATE_PLAYING_BUFFERING_START -> {
                findViewByIdCached<AppCompatImageView>(ViewIds.play).setVisible(false)
                findViewByIdCached<ProgressBar>(ViewIds.loading).setVisible(true)
                (startButton as ImageView).setImageDrawable(getDrawable(context, R.drawable.svg_play_ing))
            }
            // On completion the cover reappears and the center button turns into a replay button.
            CURRENT_STATE_AUTO_COMPLETE -> {
                mThumbImageViewLayout.visibility = View.VISIBLE
                findViewByIdCached<AppCompatImageView>(ViewIds.play).setVisible(true)
                findViewByIdCached<AppCompatImageView>(ViewIds.play)
                        .setImageDrawable(getDrawable(context, R.drawable.svg_video_replay))
                (startButton as ImageView).setImageDrawable(getDrawable(context, R.drawable.svg_bottom_play))
                findViewByIdCached<ProgressBar>(ViewIds.loading).setVisible(false)
            }
            CURRENT_STATE_PAUSE -> {
                findViewByIdCached<AppCompatImageView>(ViewIds.play).setVisible(true)
                findViewByIdCached<AppCompatImageView>(ViewIds.play)
                        .setImageDrawable(getDrawable(context, R.drawable.svg_video_play))
                (startButton as ImageView).setImageDrawable(getDrawable(context, R.drawable.svg_bottom_play))
                findViewByIdCached<ProgressBar>(ViewIds.loading).setVisible(false)
            }
            else -> {
                setControlsVisible(true)
                findViewByIdCached<AppCompatImageView>(ViewIds.play).setVisible(true)
                (startButton as ImageView).setImageDrawable(getDrawable(context, R.drawable.svg_bottom_play))
                findViewByIdCached<ProgressBar>(ViewIds.loading).setVisible(false)
            }
        }

        // For example, a bottom bar at 45 stores 45 and logs it, while 0 or 100 stores 0 so the
        // next start begins at the beginning. With no attachment, the elvis return simply ends the
        // method, which is safe because this is its last step.
        if (mCurrentState == CURRENT_STATE_NORMAL) {
            // 如果进度 < 1 || > 99，则播放进度记为 0
            findViewByIdCached<ProgressBar>(ViewIds.bottom_progressbar).run {
                if (1 > progress || 99 < progress) {
                    VideoProgressCache.progressMap()[attachmentVideo?.cacheKey ?: return] = 0
                } else {
                    VideoProgressCache.progressMap()[attachmentVideo?.cacheKey ?: return] = progress
                    LogUtils.log("VideoPlayManager", "pause: ${attachmentVideo?.cacheKey} ---- ${this.progress}")
                }
            }
        }
    }

    /**
     * Completion and buffering both reveal the controls and then refresh the icons for the new
     * state.
     */
    override fun changeUiToCompleteShow() {
        setControlsVisible(true)
        updateStartImage()
    }

    override fun changeUiToPlayingBufferingShow() {
        setControlsVisible(true)
        updateStartImage()
    }

    /**
     * Left empty so the base player does not clear the controls. Their visibility stays as
     * setControlsVisible last set it.
     */
    override fun changeUiToClear() {
    }

    /**
     * While preparing, the top and bottom containers and the loading view are shown, and the start
     * button, bottom progress bar and lock are hidden. For an ENDownloadView, b is called only
     * when its currentState is 0.
     */
    override fun changeUiToPreparingShow() {
        Debuger.printfLog("changeUiToPreparingShow")
        setViewShowState(mTopContainer, View.VISIBLE)
        setViewShowState(mBottomContainer, View.VISIBLE)
        setViewShowState(mStartButton, View.INVISIBLE)
        setViewShowState(mLoadingProgressBar, View.VISIBLE)
        setViewShowState(mBottomProgressBar, View.INVISIBLE)
        setViewShowState(mLockScreen, View.GONE)
        if (mLoadingProgressBar is ENDownloadView) {
            (mLoadingProgressBar as ENDownloadView).run {
                if (currentState == 0) {
                    b()
                }
            }
        }
    }

    /**
     * Audio focus is requested only when resuming from pause, and before the base resume runs.
     */
    override fun onVideoResume() {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            if (mAudioManager != null) {
                mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN)
            }
        }
        super.onVideoResume()
    }

    /**
     * The base pause runs first, then the same percentage rule as in updateStartImage stores
     * progress. Audio focus is requested again only in the 1 to 99 branch.
     */
    override fun onVideoPause() {
        super.onVideoPause()
        // 如果进度 < 1 || > 99，则播放进度记为 0
        findViewByIdCached<ProgressBar>(ViewIds.bottom_progressbar).run {
            if (1 > progress || 99 < progress) {
                VideoProgressCache.progressMap()[attachmentVideo?.cacheKey ?: return] = 0
            } else {
                VideoProgressCache.progressMap()[attachmentVideo?.cacheKey ?: return] = progress
                LogUtils.log("VideoPlayManager", "pause: ${attachmentVideo?.cacheKey} ---- ${this.progress}")
                if (mAudioManager != null) {
                    mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN)
                }
            }
        }
    }

    /**
     * The saved value is a percentage of duration. For example, duration 120 and progress 25 give
     * 120 × 1000 × 0.25 = 30000 for setSeekOnStart. A missing or zero value leaves the start
     * offset untouched, and an exception during the calculation is swallowed.
     */
    fun seekToSavedProgress() {
        val video = attachmentVideo ?: return
        val progress = VideoProgressCache.progressMap()[video.cacheKey]
        if (progress != null && progress > 0) {
            try {
                setSeekOnStart((video.duration.toDouble() * 1000 * (progress.toFloat() / 100)).toLong())
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Dragging the seek bar shows the controls, and no hide timer is started at either end of the
     * drag.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        super.onStartTrackingTouch(seekBar)
        setControlsVisible(true)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        super.onStopTrackingTouch(seekBar)
        setControlsVisible(true)
    }

    /**
     * The base click handling runs first. Taps on the surface or the cover then also reveal the
     * controls.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        if (v?.id == R.id.surface_container || v?.id == R.id.thumb) {
            setControlsVisible(true)
        }
    }

    override fun hideAllWidget() {
    }

    /**
     * Sets up the URL lazily without headers and leaves attachmentVideo unchanged. The frame grab
     * runs on IO, so the lines after the launch run before the bitmap arrives.
     */
    fun loadThumbnail(url: String) {
        setUpLazy(url, true, null, null, "")
        GlobalScope.launch(Dispatchers.IO) {
            val mmr = MediaMetadataRetriever()
            // setDataSource reads the source on a background thread. If frameAtTime returns null,
            // the thumbnail view keeps its previous image.
            val bitmap = try {
                mmr.setDataSource(url)
                mmr.frameAtTime
            } catch (e: Exception) {
                null
            } finally {
                mmr.release()
            }
            if (bitmap != null) {
                withContext(Dispatchers.Main) {
                    findViewByIdCached<ImageView>(ViewIds.thumbImage).setImageBitmap(bitmap)
                }
            }
        }
        // Shows the idle state immediately: the bottom container is hidden and the center play
        // button is visible.
        mBottomContainer.setVisible(false)
        findViewByIdCached<AppCompatImageView>(ViewIds.play).setVisible(true)
        findViewByIdCached<AppCompatImageView>(ViewIds.play).setImageDrawable(getDrawable(context, R.drawable.svg_video_play))
    }

    /**
     * Stores the attachment so progress can be saved and restored, and sets the source up lazily
     * with its headers.
     */
    fun bindAttachment(attachmentVideo: AttachmentVideo) {
        this.attachmentVideo = attachmentVideo
        setUpLazy(attachmentVideo.url, true, null, attachmentVideo.headers, "")
        val thumb = attachmentVideo.hasThumb
        // hasThumb is nullable, and only an explicit false takes the default-cover branch. With
        // null or true, thumbUrl is loaded and the start button is shown. With false,
        // AppEnvironment.defaultCoverUrl() is loaded and the start button is hidden.
        if (thumb != false) {
            startButton.setVisible(true)
            GlideLoader
                    .with(findViewByIdCached(ViewIds.thumbImage) as ImageView)
                    .load(attachmentVideo.thumbUrl)
                    .thumbnail(0.3f)
                    .centerCrop()
                    .into(findViewByIdCached(ViewIds.thumbImage) as ImageView)
        } else {
            startButton.setVisible(false)
            GlideLoader
                    .with(findViewByIdCached(ViewIds.thumbImage) as ImageView)
                    .load(AppEnvironment.defaultCoverUrl())
                    .thumbnail(0.3f)
                    .centerCrop()
                    .into(findViewByIdCached(ViewIds.thumbImage) as ImageView)
        }
    }

    /**
     * With toggle true the mute flag flips, and the icon shows the new state. With toggle false
     * only the icon is synced to the current state. The svg_play_mute_x icon always means muted.
     */
    private fun toggleMute(toggle: Boolean) {
        val videoManager = GSYVideoManager.instance()
        if (videoManager.isNeedMute()) {
            if (toggle) {
                videoManager.setNeedMute(false)
                findViewByIdCached<AppCompatImageView>(ViewIds.volume)
                        .setImageDrawable(getDrawable(context, R.drawable.svg_play_mute))
            } else {
                findViewByIdCached<AppCompatImageView>(ViewIds.volume)
                        .setImageDrawable(getDrawable(context, R.drawable.svg_play_mute_x))
            }
        } else {
            if (toggle) {
                videoManager.setNeedMute(true)
                findViewByIdCached<AppCompatImageView>(ViewIds.volume)
                        .setImageDrawable(getDrawable(context, R.drawable.svg_play_mute_x))
            } else {
                findViewByIdCached<AppCompatImageView>(ViewIds.volume)
                        .setImageDrawable(getDrawable(context, R.drawable.svg_play_mute))
            }
        }
    }

    /**
     * Replaces any earlier listener on the fullscreen button and passes the clicked view to block
     * as an ImageView.
     */
    fun setFullscreenClickListener(block: (ImageView) -> Unit) {
        findViewByIdCached<ImageView>(ViewIds.fullscreenBtn)
                .setOnClickListener { block(it as ImageView) }
    }
}
