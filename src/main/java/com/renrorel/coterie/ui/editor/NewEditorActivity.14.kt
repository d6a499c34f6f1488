package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.media.MediaRecorder
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.common.AtUserActivity
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ScreenUtils
import com.renrorel.coterie.utils.ToastUtils
import com.werb.azure.Azure
import kotlin.jvm.internal.Ref
import org.kodein.di.KodeinAware
import java.io.File
import java.util.Locale

open class NewEditorActivity constructor() : AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.OnFontChangeListener,
    KoalaRichEditorView.EditorCallbacks.OnImageClickListener, KoalaRichEditorView.EditorCallbacks.OnVideoClickListener,
    KoalaRichEditorView.EditorCallbacks.OnAudioClickListener, KoalaRichEditorView.EditorCallbacks.OnVoteClickListener,
    KoalaRichEditorView.EditorCallbacks.OnLinkClickListener, KoalaRichEditorView.EditorCallbacks.OnAtUserListener,
    KoalaRichEditorView.EditorCallbacks.OnContentChangeListener, KodeinAware {



    private lateinit var mEditorOptionImpl: EditorOptions
    private var selectionStart: Int = -1
    private var selectionEnd: Int = -1
    /**
     * The play callback is registered once, on first access to audioPlayer.
     */
    private val audioPlayer by lazy {
        AudioPlayer.getInstance().apply {
            addPlayCallback(this@NewEditorActivity)
        }
    }

    // Manufacturers whose devices get the audio recording probe; assigned in the constructor.
    private val audioTestManufacturers: List<String>

    /**
     * This is a lazy holder, so the dialog is built on the first goods-add click and then reused.
     */
    private val goodsDialogLazy = lazy { GoodsPanelDialogFragment() }
    private val dataListener = object : MoreAdapterListener {
        override fun onMoreItemClick(item: AbstractFlexibleItem<RecyclerView.ViewHolder>?, position: Int) {
            // A null item is ignored.
            item ?: return
            when (item) {
                is GoodsAddItem -> {
                    // A dialog that already holds goods is shown instead. Only an empty dialog
                    // leads to the create screen.
                    if (goodsDialogLazy.value.itemCount > 0) {
                        goodsDialogLazy.value.show(supportFragmentManager, "goods_panel")
                        return
                    }
                    CreateGoodsActivity.Launcher.start(this@NewEditorActivity)
                }
                is GoodsRecommendItem -> {
                    CreateGoodsActivity.Launcher.start(
                        this@NewEditorActivity,
                        item.data.id,
                        item.data.title,
                        item.data.images?.firstOrNull(),
                        item.data.price,
                        item.data.originalPrice,
                        item.data.unit,
                        item.data.url
                    )
                }
                is DividerItem -> {
                    // The editor is looked up nullably here, so a missing view makes this a no-op.
                    findViewById<KoalaRichEditorView>(ViewIds.editor)?.recover()
                }
            }
        }
    }

    /**
     * Every item gets 10dp on its right and no top offset.
     */
    private val bottomDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.top = dpToPx(this@NewEditorActivity, 0).toInt()
            outRect.right = dpToPx(this@NewEditorActivity, 10).toInt()
        }
    }

    private val cancelEditCoterieClick = View.OnClickListener {
        finish()
    }

    private val cancelNewPostClick = View.OnClickListener {
        checkPublish(isPublish = false)
    }

    /**
     * Only topic posts go through the publish check with content = true. Everything else just
     * finishes.
     */
    private val cancelPunchThemeClick = View.OnClickListener {
        if (mEditorOptionImpl.topicFlag?.value == true) {
            checkPublish(isPublish = false, content = true)
        } else {
            finish()
        }
    }

    private val coterieSubmitListener = View.OnClickListener {
        checkPublish(isPublish = true)
    }

    /**
     * This requires the clicked view to be a LinearLayout whose first child is an ImageView.
     * Otherwise the casts throw ClassCastException.
     */
    private val formatClickListener = View.OnClickListener {
        if (it.isSelected) {
            it.isSelected = false
            val view = (it as LinearLayout).getChildAt(0) as ImageView
            ActivityCompat.getColor(this, R.color.colorAssistText).also { color ->
                DrawableCompat.setTint(view.drawable, color)
            }
        } else {
            it.isSelected = true
            val view = (it as LinearLayout).getChildAt(0) as ImageView
            ActivityCompat.getColor(this, R.color.font_menu_selected).also { color ->
                DrawableCompat.setTint(view.drawable, color)
            }
        }
        // After toggling, the whole menu is re-tinted from the editor's font bits, which may
        // override the tint just set.
        updateFormatState(findViewById<KoalaRichEditorView>(ViewIds.editor).getFont())
    }

    private val fontIconClickListener = View.OnClickListener {
        toggleFontMenu()
    }


    private val atUserClickListener = View.OnClickListener {
        openAtUser()
    }

    private fun openGallery() {
        Azure(this).apply {
            permissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
            ).subscribe { granted ->
                if (!granted) return@subscribe
                // At 10 or more videos, a toast is shown and the picker never opens.
                if (findViewById<KoalaRichEditorView>(ViewIds.editor).getVideoCount() >= 10) {
                    ToastUtils.show(this@NewEditorActivity, stringOf(this@NewEditorActivity, R.string.limit_video_upload_count))
                    return@subscribe
                }

                // An empty identifier is passed when no coterie data is loaded. The picker is told
                // how many images are already in the editor via selectedCount.
                PhotoPicker.VideoPickBuilder(this@NewEditorActivity, mEditorOptionImpl.coterieData?.value?.identifier ?: "")
                    .maxCount(9)
                    .maxSize(50)
                    .selectedCount(findViewById<KoalaRichEditorView>(ViewIds.editor).getImageCount())
                    .mediaType(3)
                    .start()
            }.request()
        }
    }

    private fun addVideo() {
        AddVideoUrlActivity.Launcher.start(
            this,
            mEditorOptionImpl.coterieData?.value?.identifier ?: ""
        )
    }

    /**
     * This is true as soon as the editor holds at least one vote.
     */
    private fun hasVote(): Boolean = findViewById<KoalaRichEditorView>(ViewIds.editor).getVoteCount() >= 1

    /**
     * Returns true without probing unless the lower-cased manufacturer is in
     * audioTestManufacturers. Locale.ROOT keeps the lower-casing the same on every device locale.
     */
    private fun canRecordAudio(): Boolean {
        try {
            if (!audioTestManufacturers.contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                return true
            }
            // The probe records into a scratch file, stops at once, and treats a non-empty file as
            // proof that recording works. If the probe itself throws, the outer catch returns
            // true, so an unexpected failure never blocks recording.
            AudioRecorder.getInstance().run {
                val audioFile = File(AppStorage.audioDir(), "audio_permission_test.m4a")

                prepareRecord(
                    MediaRecorder.AudioSource.MIC,
                    MediaRecorder.OutputFormat.MPEG_4,
                    MediaRecorder.AudioEncoder.AAC,
                    audioFile
                )

                // stopRecord runs even when startRecord reports failure, so the recorder is never
                // left started.
                val started = startRecord().also {
                    stopRecord()
                }
                var length = 0L
                try {
                    // The length is read before delete, so a deleted file still counts. If the
                    // file is missing, length stays 0 and the probe fails.
                    if (audioFile.exists()) {
                        length = audioFile.length()
                        audioFile.delete()
                    }
                } catch (e: Exception) {
                    // a failed cleanup keeps the length measured so far
                }
                // Both checks are required: a start that produced no bytes still counts as no
                // permission.
                return started && length > 0
            }
        } catch (e: Exception) {
            return true
        }
    }


    /**
     * A null or false topic flag yields "OTHER".
     */
    private fun getContentType(): String = if (mEditorOptionImpl.topicFlag?.value == true) "TOPIC" else "OTHER"

    private fun toggleFontMenu() {
        // translationX 0 is the closed position, because hideFontMenu animates back to 0f. Any
        // other value, including one mid-animation, is treated as open.
        if (findViewById<LinearLayout>(ViewIds.font_menu).translationX.toInt() == 0) {
            showFontMenu()
        } else {
            hideFontMenu()
        }
    }

    private fun hideFontMenu() {
        findViewById<AppCompatTextView>(ViewIds.font_text).visibility = View.GONE
        // Each animation starts from the view's current translation and rotation, so a toggle
        // during a running animation continues from where the view is instead of jumping.
        ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(ViewIds.font_menu),
            "translationX",
            findViewById<LinearLayout>(ViewIds.font_menu).translationX,
            0f
        ).setDuration(AbsEditorActivity.longLimit).also { hideFontMenuAnimator ->
            ObjectAnimator.ofFloat(
                findViewById<AppCompatImageView>(ViewIds.font_icon),
                "rotation",
                findViewById<AppCompatImageView>(ViewIds.font_icon).rotation,
                360f
            ).setDuration(AbsEditorActivity.longLimit).also { rotateHideFontMenuIconAnimator ->
                rotateHideFontMenuIconAnimator.addListener(
                    AbsEditorActivity.AnimatorListeners.ViewEnableListener(
                        findViewById<LinearLayout>(ViewIds.font_icon_container)
                    )
                )
                ObjectAnimator.ofFloat(
                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                    "scaleX",
                    1f,
                    .1f
                ).setDuration(AbsEditorActivity.longDelay).also { oldIconScaleXShowAnimator ->
                    ObjectAnimator.ofFloat(
                        findViewById<AppCompatImageView>(ViewIds.font_icon),
                        "scaleY",
                        1f,
                        .1f
                    ).setDuration(AbsEditorActivity.longDelay).also { oldIconScaleYShowAnimator ->
                        ObjectAnimator.ofFloat(
                            findViewById<AppCompatImageView>(ViewIds.font_icon),
                            "alpha",
                            1f,
                            0f
                        ).setDuration(AbsEditorActivity.longDelay).also { oldIconAlphaShowAnimator ->
                            oldIconAlphaShowAnimator.addListener(
                                AbsEditorActivity.AnimatorListeners.ImageResetListener(
                                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                                    R.drawable.svg_font_menu_close
                                )
                            )
                            ObjectAnimator.ofFloat(
                                findViewById<AppCompatImageView>(ViewIds.font_icon),
                                "scaleX",
                                .1f,
                                1f
                            ).setDuration(
                                AbsEditorActivity.longDelay
                            ).also { newIconScaleXShowAnimator ->
                                ObjectAnimator.ofFloat(
                                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                                    "scaleY",
                                    .1f,
                                    1f
                                ).setDuration(
                                    AbsEditorActivity.longDelay
                                ).also { newIconScaleYShowAnimator ->
                                    ObjectAnimator.ofFloat(
                                        findViewById<AppCompatImageView>(ViewIds.font_icon),
                                        "alpha",
                                        0f,
                                        1f
                                    ).setDuration(
                                        AbsEditorActivity.longDelay
                                    ).also { newIconAlphaShowAnimator ->
                                        AnimatorSet().apply {
                                            // The menu slide, the icon rotation and the old icon's
                                            // shrink and fade all start together.
                                            play(hideFontMenuAnimator)
                                                .with(rotateHideFontMenuIconAnimator)
                                                .with(oldIconScaleXShowAnimator)
                                                .with(oldIconScaleYShowAnimator)
                                                .with(oldIconAlphaShowAnimator)

                                            // Each "new icon" grow or fade starts only after its
                                            // matching "old icon" animator ends. The
                                            // ImageResetListener on the old alpha animator is
                                            // attached to the fade-out, ahead of the fade-in.
                                            play(newIconScaleXShowAnimator).after(oldIconScaleXShowAnimator)
                                            play(newIconScaleYShowAnimator).after(oldIconScaleYShowAnimator)
                                            play(newIconAlphaShowAnimator).after(oldIconAlphaShowAnimator)
                                        }.start()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showFontMenu() {
        findViewById<AppCompatTextView>(ViewIds.font_text).visibility = View.VISIBLE
        // The open position is screen width minus the divider's width. This needs the divider to
        // be laid out already, or its width reads as 0.
        ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(ViewIds.font_menu),
            "translationX",
            findViewById<LinearLayout>(ViewIds.font_menu).translationX,
            (ScreenUtils.getScreenWidth(this) - findViewById<View>(ViewIds.divider).width).toFloat()
        ).setDuration(AbsEditorActivity.longLimit).also { showFontMenuAnimator ->
            ObjectAnimator.ofFloat(
                findViewById<AppCompatImageView>(ViewIds.font_icon),
                "rotation",
                findViewById<AppCompatImageView>(ViewIds.font_icon).rotation,
                0f
            ).setDuration(AbsEditorActivity.longLimit).also { rotateShowFontMenuIconAnimator ->
                rotateShowFontMenuIconAnimator.addListener(
                    AbsEditorActivity.AnimatorListeners.ViewEnableListener(
                        findViewById<LinearLayout>(ViewIds.font_icon_container)
                    )
                )
                ObjectAnimator.ofFloat(
                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                    "scaleX",
                    1f,
                    .5f
                ).setDuration(AbsEditorActivity.longDelay).also { oldIconScaleXHideAnimator ->
                    ObjectAnimator.ofFloat(
                        findViewById<AppCompatImageView>(ViewIds.font_icon),
                        "scaleY",
                        1f,
                        .5f
                    ).setDuration(AbsEditorActivity.longDelay).also { oldIconScaleYHideAnimator ->
                        ObjectAnimator.ofFloat(
                            findViewById<AppCompatImageView>(ViewIds.font_icon),
                            "alpha",
                            1f,
                            0f
                        ).setDuration(AbsEditorActivity.longDelay).also { oldIconAlphaHideAnimator ->
                            oldIconAlphaHideAnimator.addListener(
                                AbsEditorActivity.AnimatorListeners.ImageResetListener(
                                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                                    R.drawable.svg_font_menu
                                )
                            )
                            ObjectAnimator.ofFloat(
                                findViewById<AppCompatImageView>(ViewIds.font_icon),
                                "scaleX",
                                .1f,
                                1f
                            ).setDuration(
                                AbsEditorActivity.longDelay
                            ).also { newIconScaleXHideAnimator ->
                                ObjectAnimator.ofFloat(
                                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                                    "scaleY",
                                    .1f,
                                    1f
                                ).setDuration(
                                    AbsEditorActivity.longDelay
                                ).also { newIconScaleYHideAnimator ->
                                    ObjectAnimator.ofFloat(
                                        findViewById<AppCompatImageView>(ViewIds.font_icon),
                                        "alpha",
                                        0f,
                                        1f
                                    ).setDuration(
                                        AbsEditorActivity.longDelay
                                    ).also { newIconAlphaHideAnimator ->
                                        AnimatorSet().apply {
                                            play(showFontMenuAnimator)
                                                .with(rotateShowFontMenuIconAnimator)
                                                .with(oldIconScaleXHideAnimator)
                                                .with(oldIconScaleYHideAnimator)
                                                .with(oldIconAlphaHideAnimator)

                                            // Same sequencing as hideFontMenu: new-icon animators
                                            // wait for their matching old-icon animators.
                                            play(newIconScaleXHideAnimator).after(oldIconScaleXHideAnimator)
                                            play(newIconScaleYHideAnimator).after(oldIconScaleYHideAnimator)
                                            play(newIconAlphaHideAnimator).after(oldIconAlphaHideAnimator)
                                        }.start()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the font menu icons from the state bits in [font].
     */
    private fun updateFormatState(font: Int) {
        // These run on every format change, so the character limit check and onReceivedError
        // follow each edit of the font state.
        checkCharLimit()
        onReceivedError()
        var block_quote = false
        var paragraph_num = false
        var paragraph_dot = false
        var gravity = false
        // Bit i of font drives one control. Bit 0 is h1, 1 is h2, 2 is gravity, 3 is bold, 4 is
        // block quote, 5 is numbered paragraph and 6 is dotted paragraph. Bit 7 has no branch and
        // is ignored. For example, font = 72 (0b1001000) sets bold and dotted paragraph, so
        // gravity gets disabled.
        0.until(8).forEach {
            when (it) {
                0 -> {
                    tintIcon(
                        findViewById(ViewIds.h1),
                        (if (font ushr it and 1 == 1) R.color.font_menu_selected else R.color.font_menu_unselected)
                    )
                }
                1 -> {
                    tintIcon(
                        findViewById(ViewIds.h2),
                        (if (font ushr it and 1 == 1) R.color.font_menu_selected else R.color.font_menu_unselected)
                    )
                }
                2 -> {
                    gravity = (font ushr it and 1 == 1)
                }
                3 -> {
                    tintIcon(
                        findViewById(ViewIds.bold),
                        (if (font ushr it and 1 == 1) R.color.font_menu_selected else R.color.colorAssistText)
                    )
                }
                4 -> {
                    if (font ushr it and 1 == 1) {
                        tintIcon(findViewById(ViewIds.block_quote), R.color.font_menu_selected)
                    } else {
                        tintIcon(findViewById(ViewIds.block_quote), R.color.colorAssistText)
                    }
                    block_quote = font ushr it and 1 == 1
                }
                5 -> {
                    if (font ushr it and 1 == 1) {
                        findViewById<AppCompatImageView>(ViewIds.paragraph).setImageDrawable(
                            drawableOf(
                                this,
                                R.drawable.svg_font_paragraph_num
                            )
                        )
                    }
                    paragraph_num = font ushr it and 1 == 1
                }
                // This relies on bit 5 being handled before bit 6 in the ascending loop.
                // paragraph_num is already known here, so a numbered paragraph icon is not
                // overwritten with the normal icon.
                6 -> {
                    if (font ushr it and 1 == 1) {
                        findViewById<AppCompatImageView>(ViewIds.paragraph).setImageDrawable(
                            drawableOf(
                                this,
                                R.drawable.svg_font_paragraph_dot
                            )
                        )
                    } else if (!paragraph_num) {
                        findViewById<AppCompatImageView>(ViewIds.paragraph).setImageDrawable(
                            drawableOf(
                                this,
                                R.drawable.svg_font_paragraph_normal
                            )
                        )
                    }
                    paragraph_dot = font ushr it and 1 == 1
                }
            }
        }
        when {
            // Gravity is only enabled when neither block quote nor a list style is active.
            // Otherwise it is disabled and tinted as such, whatever bit 2 says.
            !(block_quote || paragraph_num || paragraph_dot) -> {
                findViewById<LinearLayout>(ViewIds.gravity_container).isEnabled = true
                if (gravity)
                    tintIcon(findViewById(ViewIds.gravity), R.color.font_menu_selected)
                else
                    tintIcon(findViewById(ViewIds.gravity), R.color.colorAssistText)
            }
            else -> {
                findViewById<LinearLayout>(ViewIds.gravity_container).isEnabled = false
                tintIcon(findViewById(ViewIds.gravity), R.color.font_menu_disabled)
            }
        }
    }

    private fun checkCharLimit() {
        // The limit is AbsEditorActivity.delay. The toast fires on every format update while the
        // count stays above it, not only when it is first crossed.
        if (findViewById<KoalaRichEditorView>(ViewIds.editor).getCharactersCount() > AbsEditorActivity.delay) {
            ToastUtils.show(this, "" + String.format(stringOf(this, R.string.editor_max_text_limit), AbsEditorActivity.delay.toString()))
        }
    }

    private fun tintIcon(view: ImageView, @ColorRes resId: Int) {
        ActivityCompat.getColor(this, resId).also { color ->
            DrawableCompat.setTint(view.drawable, color)
        }
    }

    private fun openAtUser() {
        AtUserActivity.Launcher.start(
            this, RequestCodes.atUserRequestCode, mEditorOptionImpl
                .coterieData?.value, RequestCodes.atUserMode
        )
    }

    private fun sendContent(isDraft: Boolean) {
        showLoadingDefault(true)
        // A single LongRef is shared by every SendContentRunnable. Each postDelayed call reads
        // degree.element at the moment it is posted.
        val degree = Ref.LongRef()
        degree.element = 0
        getLinkItems().forEach {
            findViewById<KoalaRichEditorView>(ViewIds.editor).postDelayed(
                SendContentRunnable(
                    it,
                    this,
                    isDraft,
                    degree
                ), degree.element
            )
        }
        // The loading indicator is hidden with the delay current after all link runnables are
        // posted. Handler runs messages with equal due times in post order, so this fires after
        // them. With no link items it fires at once with delay 0.
        findViewById<KoalaRichEditorView>(ViewIds.editor).postDelayed(
            {
                showLoadingDefault(false)
            },
            degree.element
        )
    }


}
