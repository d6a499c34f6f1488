/*
 * A full-screen video preview screen whose top bar and playback are set up from the intent extras
 * that start writes. The comeFrom extra decides the mode. Record and gallery show a dark bar with
 * confirm and cancel buttons. Feed pauses other media, binds the attachment and plays it. Any
 * other value hides the bar and only loads a thumbnail. A fullscreen button toggles landscape
 * through fullWindowAction and isFullWindow, while GSYVideoManager is paused in onPause and
 * released in onDestroy.
 */
package com.renrorel.coterie.ui.media.video

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.replaceStatusBarHeight
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.home.coterie.label.FeedRefreshEvent
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent
import com.renrorel.coterie.ui.media.audio.AudioController2
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.NetworkUtils
import com.renrorel.coterie.utils.ToastUtils
import com.shuyu.gsyvideoplayer.GSYVideoManager
import kotlinx.android.synthetic.main.activity_video_full.*
import org.greenrobot.eventbus.EventBus

class VideoFullActivity : AppBaseActivity() {

    companion object {

        /**
         * These values are compared with the comeFrom extra, and anything else, including the
         * default empty string, takes the fallback branches.
         */
        val RECORD_SOURCE = "record"
        val GALLERY_SOURCE = "gallery"
        val FEED_SOURCE = "feed"

        val videoAttachmentKey = "video_att"
        val comeFromKey = "come_from"

        /**
         * The result arrives under PhotoPicker.videoRequestCode. Only the "sure" button in
         * record or gallery mode sets RESULT_OK. With the default empty comeFrom, the top bar is
         * hidden and only the thumbnail loads.
         */
        fun start(
            act: Activity,
            identifier: String,
            videoUrl: String,
            comeFrom: String = "",
            attachmentVideo: AttachmentVideo? = null
        ) {
            val intent = Intent(act, VideoFullActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifierKey, identifier)
            intent.putExtra(IntentKeys.Keys.videoUrlKey, videoUrl)
            intent.putExtra(comeFromKey, comeFrom)
            if (attachmentVideo != null) {
                intent.putExtra(videoAttachmentKey, attachmentVideo)
            }
            act.startActivityForResult(intent, PhotoPicker.videoRequestCode)
            act.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }
    }

    /**
     * Missing extras become empty strings, so the comparisons and isNotEmpty checks below never
     * see null.
     */
    private val identifier by lazy { intent?.getStringExtra(IntentKeys.Keys.identifierKey)?:"" }
    private val videoUrl by lazy { intent?.getStringExtra(IntentKeys.Keys.videoUrlKey)?:"" }
    private val comeFrom by lazy { intent?.getStringExtra(comeFromKey)?:"" }
    /**
     * This is null when start got no attachment, and then the feed branch skips binding, seeking
     * and playing entirely.
     */
    private val attachmentVideo by lazy { intent.getSerializableExtra(videoAttachmentKey) as AttachmentVideo? }

    /**
     * This starts false, so the first fullscreen tap switches to landscape.
     */
    private var isFullWindow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_full)
        replaceStatusBarHeight(statusBar)

        configureTopBar()

        val coterie = CoterieStore.getCoterie(identifier)
        // The color is null when the store has no coterie or space for the identifier, and it is
        // passed to setProgressColor as is.
        val color = coterie?.space?.theme_color

        video_player.setProgressColor(color)
        if (comeFrom == FEED_SOURCE) {
            //处理播放逻辑
            EventBus.getDefault().post(LiveEvent(this.toString()))
            AudioController2.sendAudioBroadcast()
            FloatWindowManager.getInstance().show()

            attachmentVideo?.apply {
                // The data-usage toast appears only on a mobile connection and only when the
                // attachment reports a nonzero size.
                if (NetworkUtils.isConnectedByMobile() && size != 0L) {
                    ToastUtils.show(this@VideoFullActivity,
                        String.format(getStringRes(this@VideoFullActivity, R.string.expend_flow),
                            Formatter.formatFileSize(this@VideoFullActivity, size)))
                }

                // A non-empty videoUrl replaces the attachment's cover before bindAttachment, so
                // the player receives the overridden value.
                if (videoUrl.isNotEmpty()) {
                    this.cover = videoUrl
                }
                video_player.bindAttachment(this)
                video_player.setFullscreenClickListener(::fullWindowAction)
                // Seeking comes before startPlayLogic so playback begins at the saved position
                // rather than at zero.
                video_player.seekToSavedProgress()
                video_player.startPlayLogic()
            }
        } else {
            video_player.setFullscreenClickListener(::fullWindowAction)
            video_player.loadThumbnail(videoUrl)
        }
    }

    private fun configureTopBar() {
        if (comeFrom == RECORD_SOURCE) {
            // Only the record branch applies the status bar style and forces the bar visible,
            // while the gallery branch leaves its visibility as the layout sets it.
            applyStatusBarStyle()
            statusBar.visibility = View.VISIBLE
            statusBar.setBackgroundColor(getColorRes(this, R.color.color_222222))
            appbar.setBackgroundColor(getColorRes(this, R.color.color_222222))

            midTitle.text = getStringRes(this, R.string.video_preview)
            midTitle.setTextColor(getColorRes(this, R.color.white_card_bg))

            sure.text = getStringRes(this, R.string.sure)
            sure.setTextColor(getColorRes(this, R.color.white_card_bg))
            sure.setOnClickListener {
                setResult(Activity.RESULT_OK)
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://$videoUrl")))
                finish()
            }

            // Cancel finishes without setResult, so the caller gets RESULT_CANCELED.
            cancel.text = getStringRes(this, R.string.video_record_again)
            cancel.setTextColor(getColorRes(this, R.color.white_card_bg))
            cancel.setOnClickListener {
                finish()
            }
        } else if (comeFrom == GALLERY_SOURCE) {
            statusBar.setBackgroundColor(getColorRes(this, R.color.color_222222))
            appbar.setBackgroundColor(getColorRes(this, R.color.color_222222))

            midTitle.text = getStringRes(this, R.string.video_preview)
            midTitle.setTextColor(getColorRes(this, R.color.white_card_bg))

            sure.text = getStringRes(this, R.string.sure)
            sure.setTextColor(getColorRes(this, R.color.white_card_bg))
            sure.setOnClickListener {
                setResult(Activity.RESULT_OK)
                finish()
            }

            cancel.text = getStringRes(this, R.string.cancel)
            cancel.setTextColor(getColorRes(this, R.color.white_card_bg))
            cancel.setOnClickListener {
                finish()
            }
        } else {
            // The feed and empty modes end up here with no title or buttons.
            statusBar.visibility = View.GONE
            appbar.visibility = View.GONE
        }
    }

    /**
     * For example, the first tap sets FULLSCREEN and LAYOUT_NO_LIMITS, shows the zoom-in icon and
     * requests landscape, and the second tap undoes each step and requests portrait.
     */
    private fun fullWindowAction(imageView: ImageView) {
        var orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        if (isFullWindow) {
            isFullWindow = false
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            imageView.setImageDrawable(getDrawableRes(this, R.drawable.svg_play_zoom_out))
            window.attributes = window.attributes.apply {
                // Masking with the inverse clears only the fullscreen bit and keeps the other
                // window flags.
                flags = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        } else {
            isFullWindow = true
            window.attributes =
                    window.attributes.apply { flags = flags or WindowManager.LayoutParams.FLAG_FULLSCREEN }
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            imageView.setImageDrawable(getDrawableRes(this, R.drawable.svg_play_zoom_in))
        }
        // Both branches set the orientation last, after the flags and icon have changed.
        requestedOrientation = orientation
    }

    override fun onPause() {
        super.onPause()
        // The pause goes to the shared GSY manager rather than to this view, so a player elsewhere
        // that still holds it is paused too.
        GSYVideoManager.onPause()
    }

    override fun onBackPressed() {
        //先返回正常状态
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // All videos held by the shared manager are released here, not just this screen's player.
        GSYVideoManager.releaseAllVideos()
    }

    override fun usesColoredStatusBar(): Boolean {
        // The raw extra is read here instead of comeFrom, so null, empty and unknown values all
        // return true like record, and only gallery and feed return false.
        return when(intent?.getStringExtra(comeFromKey)) {
            null -> {
                true
            }
            GALLERY_SOURCE -> {
                false
            }
            FEED_SOURCE ->{
                false
            }
            RECORD_SOURCE -> {
                true
            }
            else -> {
                true
            }
        }
    }

    override fun finish() {
        super.finish()
        if (comeFrom == FEED_SOURCE) {
            // In feed mode the event is posted on every finish, whether it comes from a button or
            // from a back press.
            EventBus.getDefault().post(FeedRefreshEvent())
        }
    }
}
