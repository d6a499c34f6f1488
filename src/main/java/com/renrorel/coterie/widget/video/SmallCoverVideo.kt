/*
 * Inline feed video player built on the GSY standard player, adding a cover image, a mute toggle,
 * a remaining-time label and saved resume progress per URL. Call bindAttachmentVideo first,
 * because most members read the lateinit attachment; setProgressColor also stores the space id
 * that full-screen launches pass on. Inline playback starts muted, since startPrepare and
 * onPrepared both force mute, and sound only comes on through the volume button, which requests
 * audio focus. Pausing, going idle or finishing writes a percent into VideoProgressCache, and
 * restoreSeekPosition turns that percent back into a start offset before playback.
 */
package com.renrorel.coterie.widget.video

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ScaleDrawable
import android.media.AudioManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.formatDuration as formatCountdown
import com.renrorel.coterie.extension.formatDuration
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.cache.VideoProgressCache
import com.renrorel.coterie.widget.glide.GlideLoader
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

import kotlinx.android.synthetic.main.widget_view_cover_video.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import moe.codeest.enviews.ENDownloadView

import org.greenrobot.eventbus.EventBus

class SmallCoverVideo : StandardGSYVideoPlayer  {

  /**
   * Copied from the bound attachment. When false, the start icon opens the full-screen activity
   * instead of playing inline, and the label keeps showing the full duration.
   */
  var autoPlay: Boolean = true
    private set

  /**
   * Reading this before bindAttachmentVideo has run throws, because it is lateinit.
   */
  private lateinit var attachmentVideo: AttachmentVideo
  /**
   * Passed to VideoFullActivity; it stays empty unless setProgressColor is called.
   */
  private var spaceId: String = ""

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  override fun getLayoutId(): Int {
    return R.layout.widget_view_cover_video
  }

  override fun init(context: Context) {
    super.init(context)
    // The cover layer is shown when the state is unset (-1), normal or error, so an idle or failed
    // player shows the cover rather than an empty surface.
    if (mThumbImageViewLayout != null && (mCurrentState == -1 || mCurrentState == CURRENT_STATE_NORMAL
            || mCurrentState == CURRENT_STATE_ERROR)) {
      mThumbImageViewLayout.visibility = android.view.View.VISIBLE
    }

    // Replaces the base player's focus listener, so every focus change goes through
    // AudioFocusHandler.
    onAudioFocusChangeListener = AudioFocusHandler(context)
    GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_FULL)
    // This is the only caller of updateVolumeState, and it always passes true, so each tap toggles
    // sound.
    volumeBtn.setOnClickListener {
      updateVolumeState(true)
    }

    // Every time a video becomes prepared it is muted, audio focus is given back and the icon
    // shows muted, so inline playback never begins with sound.
    setVideoAllCallBack(object : com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack() {
      override fun onPrepared(url: String?, vararg objects: Any) {
        GSYVideoManager.instance().setNeedMute(true)
        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_FULL)
        mAudioManager?.abandonAudioFocus(onAudioFocusChangeListener)
        volumeBtn.setImageDrawable(getDrawableCompat(context, R.drawable.svg_noise_x))
      }
    })

  }

  /**
   * Only a focus gain resumes playback. Loss, transient loss and every other code do the same
   * thing: mute, abandon focus and show the muted icon. Each branch is posted to the view's queue.
   */
  inner class AudioFocusHandler(private val context: Context ) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
      when (focusChange) {
        AudioManager.AUDIOFOCUS_GAIN -> post {
          GlobalScope.launch(Dispatchers.Main) {
            delay(0)
            // The saved position is restored before startPlayLogic, so playback resumes at the
            // cached percent.
            restoreSeekPosition()
            startPlayLogic()
          }
        }
        AudioManager.AUDIOFOCUS_LOSS -> post {
          GSYVideoManager.instance().setNeedMute(true)
          mAudioManager?.abandonAudioFocus(onAudioFocusChangeListener)
          volumeBtn.setImageDrawable(getDrawableCompat(context, R.drawable.svg_noise_x))
        }
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> post {
          GSYVideoManager.instance().setNeedMute(true)
          mAudioManager?.abandonAudioFocus(onAudioFocusChangeListener)
          volumeBtn.setImageDrawable(getDrawableCompat(context, R.drawable.svg_noise_x))
        }
        else -> post {
          GSYVideoManager.instance().setNeedMute(true)
          mAudioManager?.abandonAudioFocus(onAudioFocusChangeListener)
          volumeBtn.setImageDrawable(getDrawableCompat(context, R.drawable.svg_noise_x))
        }
      }
    }
  }

  /**
   * Builds the bottom progress bar's drawable from the space's theme color. It falls back to
   * colorAccent when CoterieStore has no entry for the id or the space has no theme color.
   */
  fun setProgressColor(identifier: String) {
    spaceId = identifier

    val response: CoterieDetailResponse? = CoterieStore.getCoterie(identifier)
    val coterieColor  = response?.space?.theme_color?.color() ?: getColorCompat(R.color.colorAccent)

    val defaultSecondaryProgress: Drawable = ColorDrawable(getColorCompat(R.color.color_4DFFFFFF))
    val defaultProgress: Drawable = ColorDrawable(getColorCompat(R.color.white_40))
    // The horizontal scale of 1 with left gravity makes the colored layer's width follow the level
    // the progress bar sets; -1 leaves the height unscaled.
    val progressBar: Drawable = ScaleDrawable(
      ColorDrawable( coterieColor),
      Gravity.LEFT, 1f, -1f
    )
    val layerDrawable = LayerDrawable(
      arrayOf(
        defaultSecondaryProgress,
        defaultProgress,
        progressBar
      )
    )
    // ProgressBar finds its layers by these ids, so the array order above must stay background,
    // buffered, played.
    layerDrawable.setId(0, android.R.id.background)
    layerDrawable.setId(1, android.R.id.secondaryProgress)
    layerDrawable.setId(2, android.R.id.progress)
    bottom_progressbar.progressDrawable = layerDrawable
  }

  /**
   * Converts a saved percent into a start offset in milliseconds. For example, a 120-second video
   * saved at 25 gives 120 * 1000 * 0.25 = 30000. A missing entry or 0 leaves seekOnStart
   * unchanged.
   */
  fun restoreSeekPosition() {
    val playedMap = VideoProgressCache.getPlayedMap()
    val progress = playedMap[attachmentVideo.url]
    progress?.let {
      if (it > 0) {
        seekOnStart = (attachmentVideo.duration.toDouble() * 1000 * (it.toFloat() / 100)).toLong()
      }
    }
  }

  fun setVideoUrl(url: String) {
    // This changes the shared attachment itself, so later progress is saved and read under the new
    // URL.
    attachmentVideo.url = url
  }

  fun bindAttachmentVideo(attachmentVideo: AttachmentVideo) {
    this.attachmentVideo = attachmentVideo

    autoPlay = attachmentVideo.autoPlay

    // 设置封面、显示当前时长
    currentTime.text = formatDuration((attachmentVideo.duration.toDouble() * 1000).toInt())
    // A null ready flag counts as ready. A video that is not ready hides the start button and
    // shows the placeholder image instead of its own cover.
    if (attachmentVideo.ready ?: true) {
      startButton.apply {
        visible = true
      }
      thumbImage.let {
        GlideLoader.with(it)
          .load(attachmentVideo.cover)
          .placeholder(R.drawable.video_default)
          .transform(g(), com.werb.a.h(2f))
          .thumbnail(0.3f)
          .dontAnimate()
          .into(it)
      }
    } else {
      startButton.apply {
        visible = false
      }
      thumbImage.let {
        GlideLoader.with(it)
          .load(AppEnvironment.AgreementUrls.videoPlaceholderUrl())
          .transform(g(), com.werb.a.h(2f))
          .thumbnail(0.3f)
          .dontAnimate()
          .into(it)
      }
    }
  }

  override fun onClick(v: android.view.View?) {
    super.onClick(v)
    // After the base handling, a tap on the surface or the cover requests audio focus and opens
    // the full-screen activity; context must be an Activity or the cast throws.
    if ((v?.id == R.id.surface_container) || (v?.id == R.id.thumb)) {
      mAudioManager?.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN)
      VideoFullActivity.start(context as Activity, spaceId, attachmentVideo.targetId.orEmpty(),
        VideoFullActivity.FEED_SOURCE, attachmentVideo)
    }
  }

  /**
   * With true it toggles: muted becomes unmuted, with focus requested and a LiveEvent posted, and
   * unmuted becomes muted, with focus abandoned. With false it only sets the icon to match the
   * current mute state.
   */
  private fun updateVolumeState(isOpen: Boolean) {
    // 声音
    if (GSYVideoManager.instance().isNeedMute()) {
      if (isOpen) {
        mAudioManager?.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN)
        GSYVideoManager.instance().setNeedMute(false)
        volumeBtn.setImageDrawable(getDrawableCompat(context, R.drawable.svg_noise))
        // The event carries this view's toString as its identifier.
        EventBus.getDefault().post(LiveEvent(this.toString()))
      } else {
        volumeBtn.setImageDrawable(getDrawableCompat(context, R.drawable.svg_noise_x))
      }
    } else {
      if (isOpen) {
        GSYVideoManager.instance().setNeedMute(true)
        mAudioManager?.abandonAudioFocus(onAudioFocusChangeListener)
        volumeBtn.setImageDrawable(getDrawableCompat(context, R.drawable.svg_noise_x))
      } else {
        volumeBtn.setImageDrawable(getDrawableCompat(context, R.drawable.svg_noise))
        EventBus.getDefault().post(LiveEvent(this.toString()))
      }
    }
  }

  /**
   * Maps the player state to which of the start button, loading indicator and volume button are
   * shown; the volume button is visible only while playing.
   */
  override fun updateStartImage() {
    setViewShowState(mBottomProgressBar, android.view.View.VISIBLE)
    if (mCurrentState == CURRENT_STATE_PLAYING) {
      startButton.apply {
        visible = false
      }
      loading.visible = false
      volumeBtn.visible = true
    } else if (mCurrentState == CURRENT_STATE_ERROR) {
      start.setImageDrawable(getDrawableCompat(context, R.drawable.svg_video_play))
      startButton.apply {
        visible = true
      }
      loading.visible = false
      volumeBtn.visible = false
    } else if (mCurrentState == CURRENT_STATE_PREPAREING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
      start.setImageDrawable(getDrawableCompat(context, R.drawable.svg_video_play))
      loading.visible = true
      startButton.apply {
        visible = false
      }
      volumeBtn.visible = false
    } else if (mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
      start.setImageDrawable(getDrawableCompat(context, R.drawable.svg_video_replay))
      startButton.apply {
        visible = true
      }
      loading.visible = false
      volumeBtn.visible = false
      val playedMap = VideoProgressCache.getPlayedMap()
      // Finishing resets the saved progress, so the next play starts from the beginning.
      playedMap[attachmentVideo.url] = 0
    } else {
      start.setImageDrawable(getDrawableCompat(context, R.drawable.svg_video_play))
      // 默认都先显示开始播放
      startButton.apply {
        visible = true
      }
      loading.visible = false
      volumeBtn.visible = false
    }

    if (mCurrentState == CURRENT_STATE_NORMAL) {
      // Only a percent strictly between 0 and 100 is kept. For example, 42 is stored, while 0 or
      // 100 store 0, so a video that has not started or has finished is not resumed.
      if (bottom_progressbar.progress in 1..99) {
        val playedMap = VideoProgressCache.getPlayedMap()
        playedMap[attachmentVideo.url] = bottom_progressbar.progress
        LogUtils.log("VideoPlayManager", "pause: ${attachmentVideo.url} ---- ${bottom_progressbar.progress}")
      } else {
        val playedMap = VideoProgressCache.getPlayedMap()
        playedMap[attachmentVideo.url] = 0
      }
    }
  }

  /**
   * The empty body stops the base class's clear-UI step from changing any views.
   */
  override fun changeUiToClear() {

  }

  override fun changeUiToPlayingShow() {
    super.changeUiToPlayingShow()

    // Posted, so the hiding happens after the base class has changed visibility in the call above.
    startButton.post {
      startButton.visible = false
      loading.visible = false
    }
  }

  /**
   * The empty body leaves every widget as it is when the base class would hide them.
   */
  override fun hideAllWidget() {

  }

  override fun changeUiToPreparingShow() {
    Debuger.printfLog("changeUiToPreparingShow")
    // Matches the base preparing layout, except that the bottom progress bar is hidden while the
    // loading indicator shows.
    setViewShowState(mTopContainer, android.view.View.VISIBLE)
    setViewShowState(mBottomContainer, android.view.View.VISIBLE)
    setViewShowState(mStartButton, android.view.View.INVISIBLE)
    setViewShowState(mLoadingProgressBar, android.view.View.VISIBLE)
    setViewShowState(mBottomProgressBar,android.view.View.INVISIBLE)
    setViewShowState(mLockScreen, android.view.View.GONE)

    if (mLoadingProgressBar is ENDownloadView) {
      val downloadView = mLoadingProgressBar as ENDownloadView
      if (downloadView.currentState == 0) {
        downloadView.b()
      }
    }
  }

  override fun onVideoPause() {
    super.onVideoPause()

    // Shows the cover again and then saves progress under the same 1..99 rule used for the normal
    // state.
    thumb.visible = true

    if (bottom_progressbar.progress in 1..99) {
      val playedMap = VideoProgressCache.getPlayedMap()
      playedMap[attachmentVideo.url] = bottom_progressbar.progress
      LogUtils.log("VideoPlayManager", "pause: ${attachmentVideo.url} ---- ${bottom_progressbar.progress}")
    } else {
      val playedMap = VideoProgressCache.getPlayedMap()
      playedMap[attachmentVideo.url] = 0
    }
  }

  override fun setProgressAndTime(
    progress: Int,
    secProgress: Int,
    currentTime: Int,
    totalTime: Int,
    forceChange: Boolean
  ) {
    // With autoPlay the label counts down; for example, totalTime 60000 and currentTime 15000
    // format 45000. Without autoPlay the bar is not updated, and the label stays at the full
    // duration. formatCountdown and formatDuration name the same extension.
    if (autoPlay) {
      super.setProgressAndTime(progress, secProgress, currentTime, totalTime, forceChange)
      this.currentTime.text = formatCountdown((totalTime - currentTime))
    } else {
      this.currentTime.text = formatDuration((attachmentVideo.duration.toDouble() * 1000).toInt())
    }
  }

  override fun startPrepare() {
    // Repeats the base prepare step but forces mute first. It then calls onCompletion on the
    // current listener, which ends that listener's playback before this player takes over the
    // shared manager.
    GSYVideoManager.instance().setNeedMute(true)

    // The screen is kept on for the Activity below, so activityContext must be an Activity or the
    // cast throws.
    if (gsyVideoManager.listener() != null) {
      gsyVideoManager.listener().onCompletion()
    }

    if (mVideoAllCallBack != null) {
      Debuger.printfLog("onStartPrepared")
      mVideoAllCallBack.onStartPrepared(mOriginUrl, mTitle, this)
    }

    gsyVideoManager.setListener(this)
    gsyVideoManager.setPlayTag(mPlayTag)
    gsyVideoManager.setPlayPosition(mPlayPosition)

    (activityContext as Activity)
      .window
      .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    mBackUpPlayingBufferState = -1
    // A null header map is replaced with an empty one.
    gsyVideoManager
      .prepare(
        mUrl,
        if (mMapHeadData == null) HashMap<String, String>() else mMapHeadData,
        mLooping,
        mSpeed,
        mCache,
        mCachePath
      )
    setStateAndUi(CURRENT_STATE_PREPAREING)
  }

  override fun clickStartIcon() {
    // The seek position is restored in both branches. With autoPlay the base start and pause
    // handling runs; otherwise the tap requests focus and opens the full-screen activity, the same
    // as a surface tap.
    restoreSeekPosition()
    if (autoPlay) {
      super.clickStartIcon()
    } else {
      mAudioManager?.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN)
      VideoFullActivity.start(context as Activity, spaceId, attachmentVideo.targetId.orEmpty(),
        VideoFullActivity.FEED_SOURCE, attachmentVideo)
    }
  }

}
