package com.renrorel.coterie.ui.editor

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.media.MediaRecorder
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf as textOf
import com.renrorel.coterie.extension.textOf
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.extension.screenWidth as screenWidth
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.azure.Azure
import java.io.File
import kotlinx.coroutines.CoroutineScope

abstract class AbsEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.OnImageListener,
    KoalaRichEditorView.EditorCallbacks.OnVideoListener,
    KoalaRichEditorView.EditorCallbacks.OnAudioListener,
    KoalaRichEditorView.EditorCallbacks.OnAttachmentListener,
    KoalaRichEditorView.EditorCallbacks.OnLinkListener,
    KoalaRichEditorView.EditorCallbacks.OnTextChangeListener,
    CoroutineScope {
    protected lateinit var dropDraftDialog: AskDialog
    private lateinit var autoRemoveEmptyDialog: AskDialog
    private lateinit var uploadErrorDialog: AskDialog

    // Manufacturers on which the audio permission is verified by a test recording.
    private val badManufacturers: List<String>

    protected val onSaveClick: View.OnClickListener
    protected val boldClickListener: View.OnClickListener
    protected val italicClickListener: View.OnClickListener
    protected val strikeClickListener: View.OnClickListener
    protected val moreClickListener: View.OnClickListener
    protected val listClickListener: View.OnClickListener
    protected val paragraphClickListener: View.OnClickListener
    protected val headingClickListener: View.OnClickListener
    protected val hideKeyboardClick: View.OnClickListener
    protected val onUnderlineClick: View.OnClickListener
    protected val onImageClick: View.OnClickListener
    protected val onVideoClick: View.OnClickListener
    protected val onAudioClick: View.OnClickListener
    protected val onFileClick: View.OnClickListener
    protected val onLinkClick: View.OnClickListener
    protected val blockClickListener: KoalaRichEditorView.EditorCallbacks.OnBlockClickListener
    protected val styleChangeListener: KoalaRichEditorView.EditorCallbacks.OnStyleChangeListener

    companion object {
        /**
         * 20 MiB, i.e. 20 * 1024 * 1024 = 20,971,520 bytes.
         */
        private const val maxImageSizeBytes = 1024 * 1024 * 20
        private var flushIntervalMs: Long
        private var draftTimestamp: Long
    }

    /**
     * i is a View visibility constant; the title punch area is only ever hidden here, never shown
     * again.
     */
    protected fun setMaxCount(i: Int) {
        findViewById<RelativeLayout>(R.id.menu).visibility = i
        findViewById<RecyclerView>(R.id.recycle_labels).visibility = i
        if (i == View.GONE) {
            findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = i
        }
    }

    private fun onAdjustMaxEnd() {
        // dismissAllowingStateLoss lets this run even after the activity state has been saved.
        if (getImageDialog2().isAdded) getImageDialog2().dismissAllowingStateLoss()
        if (getVideoDialog2().isAdded) getVideoDialog2().dismissAllowingStateLoss()
        if (clearFloatAudio().isAdded) clearFloatAudio().dismissAllowingStateLoss()
        if (getAudioDialog2().isAdded) getAudioDialog2().dismissAllowingStateLoss()
        if (getAttachmentDialog2().isAdded) getAttachmentDialog2().dismissAllowingStateLoss()
        if (getProgressDialog2().isShowing) getProgressDialog2().dismiss()
        // The lateinit dialogs may not exist yet; isInitialized avoids
        // UninitializedPropertyAccessException.
        if (this::dropDraftDialog.isInitialized && dropDraftDialog.isAdded) dropDraftDialog.dismissAllowingStateLoss()
        if (this::autoRemoveEmptyDialog.isInitialized && autoRemoveEmptyDialog.isAdded) autoRemoveEmptyDialog.dismissAllowingStateLoss()
        if (this::uploadErrorDialog.isInitialized && uploadErrorDialog.isAdded) uploadErrorDialog.dismiss()
    }

    private fun openGallery() {
        Azure(this)
            .permissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
            .subscribe {
                if (it) {
                    val videoCount = findViewById<KoalaRichEditorView>(R.id.editor).getVideoCount()
                    // Reaching 10 videos blocks the whole picker, including picking images.
                    if (videoCount >= 10) {
                        ToastUtils.show(this, textOf(this, R.string.limit_video_upload_count))
                        return@subscribe
                    }
                    // Without a coterie an empty identifier is passed on.
                    val cotId = coterie3?.identifier ?: ""
                    // Up to 9 items per pick and 50 in total, counting images already in the
                    // editor.
                    PhotoPicker.Builder(this, cotId)
                        .maxSelectCount(9)
                        .maxTotalCount(50)
                        .selectedCount(findViewById<KoalaRichEditorView>(R.id.editor).getImageCount())
                        .spanCount(3)
                        .start()
                }
            }.request()
    }

    private fun openVideoUrl() {
        val cotId = coterie3?.identifier ?: ""
        AddVideoUrlActivity.start(this, cotId)
    }

    // On the listed manufacturers, the permission is checked by recording a short test file.
    fun checkAudioPermission(): Boolean {
        // Both vals are assigned inside the try; the catch always returns, so they are definitely
        // set when read below.
        val tempFile: File
        val isStartSuccess: Boolean
        try {
            // The list is matched against the lowercased manufacturer, so its entries must be
            // lowercase to ever match.
            val currentManufacturer = Build.MANUFACTURER.toLowerCase()

            if (!badManufacturers.contains(currentManufacturer)) {
                return true
            }
            val audioRecorder = AudioRecorder.getInstance()
            tempFile = File(AppStorage.directory(), "audio_permission_test.m4a")

            audioRecorder.prepareRecord(
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.AudioEncoder.AAC,
                tempFile
            )
            isStartSuccess = audioRecorder.startRecord()

            audioRecorder.stopRecord()
        } catch (_: Exception) {
            // Any failure while preparing, starting or stopping the test recording counts as
            // granted, so only a recording that runs and yields an empty file reports a denial.
            return true
        }
        var fileLength = 0L
        try {
            // The test file is deleted once measured, so each call starts without a leftover
            // recording.
            if (tempFile.exists()) {
                fileLength = tempFile.length()
                tempFile.delete()
            }
        } catch (_: Exception) {
        }
        // Granted only if recording started and wrote at least one byte.
        return isStartSuccess && fileLength > 0L
    }

    protected fun toggleFontMenu() {
        val fontMenu: LinearLayout = findViewById(R.id.font_menu)
        // toInt() truncates, so a menu moved by less than one pixel still counts as closed and is
        // opened.
        if (fontMenu.translationX.toInt() == 0) {
            showFontMenu()
        } else {
            hideFontMenu()
        }
    }

    protected fun hideFontMenu() {
        val fontText: AppCompatTextView = findViewById(R.id.font_text)
        fontText.visibility = View.GONE
        val fontMenu: LinearLayout = findViewById(R.id.font_menu)
        val fontIcon: AppCompatImageView = findViewById(R.id.font_icon)
        val fontIconContainer: LinearLayout = findViewById(R.id.font_icon_container)
        // The slide and rotation use flushIntervalMs, and the icon scale and fade use
        // draftTimestamp, so the icon swap timing is independent of the slide.
        val slideInLeft = ObjectAnimator.ofFloat(
            fontMenu, "translationX",
            fontMenu.translationX, 0f
        ).setDuration(flushIntervalMs)
        // Closing rotates the icon to 360 degrees and opening rotates it to 0, so consecutive
        // toggles spin it back and forth.
        val animatorRotation = ObjectAnimator.ofFloat(
            fontIcon, "rotation",
            fontIcon.rotation, 360f
        ).setDuration(flushIntervalMs)
        animatorRotation.addListener(ViewEnableListener(fontIconContainer))
        val animatorScaleOut = ObjectAnimator.ofFloat(fontIcon, "scaleX", 1f, 0.1f)
            .setDuration(draftTimestamp)
        val animatorScaleOutY = ObjectAnimator.ofFloat(fontIcon, "scaleY", 1f, 0.1f)
            .setDuration(draftTimestamp)
        val animatorAlphaOut = ObjectAnimator.ofFloat(fontIcon, "alpha", 1f, 0f)
            .setDuration(draftTimestamp)
        animatorAlphaOut.addListener(
            ImageResetListener(
                fontIcon,
                R.drawable.svg_font_menu_close
            )
        )
        val animatorScaleIn = ObjectAnimator.ofFloat(fontIcon, "scaleX", 0.1f, 1f)
            .setDuration(draftTimestamp)
        val animatorScaleInY = ObjectAnimator.ofFloat(fontIcon, "scaleY", 0.1f, 1f)
            .setDuration(draftTimestamp)
        val animatorAlphaIn = ObjectAnimator.ofFloat(fontIcon, "alpha", 0f, 1f)
            .setDuration(draftTimestamp)
        // Icon scale and fade-out run alongside the slide; each fade-in or scale-in starts only
        // when its matching out-animation ends, and the icon drawable is swapped when the fade-out
        // ends.
        AnimatorSet().also {
            it.play(slideInLeft)
                .with(animatorRotation)
                .with(animatorScaleOut)
                .with(animatorScaleOutY)
                .with(animatorAlphaOut)
            it.play(animatorScaleIn).after(animatorScaleOut)
            it.play(animatorScaleInY).after(animatorScaleOutY)
            it.play(animatorAlphaIn).after(animatorAlphaOut)
            it.start()
        }
    }

    protected fun showFontMenu() {
        val fontText: AppCompatTextView = findViewById(R.id.font_text)
        fontText.visibility = View.VISIBLE
        val fontMenu: LinearLayout = findViewById(R.id.font_menu)
        val fontIcon: AppCompatImageView = findViewById(R.id.font_icon)
        val fontIconContainer: LinearLayout = findViewById(R.id.font_icon_container)
        val divider: View = findViewById(R.id.divider)
        // Opening slides the menu to the screen width minus the divider width; closing slides it
        // back to 0, which is what toggleFontMenu tests.
        val slideInLeft = ObjectAnimator.ofFloat(
            fontMenu, "translationX",
            fontMenu.translationX,
            (screenWidth(this) - divider.width).toFloat()
        ).setDuration(flushIntervalMs)
        val animatorRotation = ObjectAnimator.ofFloat(
            fontIcon, "rotation",
            fontIcon.rotation, 0f
        ).setDuration(flushIntervalMs)
        animatorRotation.addListener(ViewEnableListener(fontIconContainer))
        val animatorScaleOut = ObjectAnimator.ofFloat(fontIcon, "scaleX", 1f, 0.5f)
            .setDuration(draftTimestamp)
        val animatorScaleOutY = ObjectAnimator.ofFloat(fontIcon, "scaleY", 1f, 0.5f)
            .setDuration(draftTimestamp)
        val animatorAlphaOut = ObjectAnimator.ofFloat(fontIcon, "alpha", 1f, 0f)
            .setDuration(draftTimestamp)
        animatorAlphaOut.addListener(ImageResetListener(fontIcon, R.drawable.svg_font_menu))
        val animatorScaleIn = ObjectAnimator.ofFloat(fontIcon, "scaleX", 0.1f, 1f)
            .setDuration(draftTimestamp)
        val animatorScaleInY = ObjectAnimator.ofFloat(fontIcon, "scaleY", 0.1f, 1f)
            .setDuration(draftTimestamp)
        val animatorAlphaIn = ObjectAnimator.ofFloat(fontIcon, "alpha", 0f, 1f)
            .setDuration(draftTimestamp)
        AnimatorSet().also {
            it.play(slideInLeft)
                .with(animatorRotation)
                .with(animatorScaleOut)
                .with(animatorScaleOutY)
                .with(animatorAlphaOut)
            it.play(animatorScaleIn).after(animatorScaleOut)
            it.play(animatorScaleInY).after(animatorScaleOutY)
            it.play(animatorAlphaIn).after(animatorAlphaOut)
            it.start()
        }
    }

    // Each bit of the state flags one style of the current selection.
    protected fun updateFontMenuState(it: Int) {
        resetFontMenu()
        resetFontStyle()

        var quote = false
        var bullet = false
        var num = false
        var gravitySelected = false

        // Bits 0 to 7 are read; bit 7 has no branch and is ignored. Example: state 40 (binary
        // 101000) sets bits 3 and 5, giving bold selected, the numbered-list icon and a disabled
        // gravity button.
        for (i in 0 until 8) {
            val selected = ((it shr i) and 1) == 1
            when (i) {
                0 -> setDrawableRes(
                    findViewById<AppCompatImageView>(R.id.h1),
                    if (selected) R.color.font_menu_selected else R.color.font_menu_unselected
                )
                1 -> setDrawableRes(
                    findViewById<AppCompatImageView>(R.id.h2),
                    if (selected) R.color.font_menu_selected else R.color.font_menu_unselected
                )
                2 -> gravitySelected = selected
                3 -> setDrawableRes(
                    findViewById<AppCompatImageView>(R.id.bold),
                    if (selected) R.color.font_menu_selected else R.color.font_menu_unselected
                )
                4 -> {
                    if (selected) {
                        setDrawableRes(findViewById<AppCompatImageView>(R.id.block_quote), R.color.font_menu_selected)
                    } else {
                        setDrawableRes(findViewById<AppCompatImageView>(R.id.block_quote), R.color.font_menu_unselected)
                    }
                    quote = selected
                }
                5 -> {
                    if (selected) {
                        findViewById<AppCompatImageView>(R.id.paragraph)
                            .setImageDrawable(drawableOf(this, R.drawable.svg_font_paragraph_num))
                    }
                    num = selected
                }
                // Bit 5 is handled before bit 6, so the plain paragraph icon is set only when
                // neither the numbered nor the bullet bit is set.
                6 -> {
                    if (selected) {
                        findViewById<AppCompatImageView>(R.id.paragraph)
                            .setImageDrawable(drawableOf(this, R.drawable.svg_font_paragraph_dot))
                    } else if (!num) {
                        findViewById<AppCompatImageView>(R.id.paragraph)
                            .setImageDrawable(drawableOf(this, R.drawable.svg_font_paragraph_normal))
                    }
                    bullet = selected
                }
            }
        }

        val gravityContainer: LinearLayout = findViewById(R.id.gravity_container)
        val gravity: AppCompatImageView = findViewById(R.id.gravity)
        // Gravity can be changed only when the selection is not a quote, numbered list or bullet
        // list.
        if (!quote && !num && !bullet) {
            gravityContainer.isEnabled = true
            if (gravitySelected) {
                setDrawableRes(gravity, R.color.font_menu_selected)
            } else {
                setDrawableRes(gravity, R.color.font_menu_unselected)
            }
        } else {
            gravityContainer.isEnabled = false
            setDrawableRes(gravity, R.color.font_menu_disabled)
        }
    }

}
