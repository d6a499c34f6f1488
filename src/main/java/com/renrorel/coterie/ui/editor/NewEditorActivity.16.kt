package com.renrorel.coterie.ui.editor

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaImageView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.home.coterie.live.EditorCreateLiveActivity.Companion.JsonImg
import com.renrorel.coterie.ui.home.coterie.live.EditorCreateLiveActivity.Companion.JsonItem
import com.renrorel.coterie.ui.home.coterie.live.EditorCreateLiveActivity.Companion.JsonText
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_new_editor.*
import org.kodein.di.KodeinAware

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.ArrayList

open class NewEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.OnTextChangeListener,
    KoalaRichEditorView.EditorCallbacks.OnViewFocusListener,
    KoalaRichEditorView.EditorCallbacks.OnImageClickListener,
    KoalaRichEditorView.EditorCallbacks.OnViewDeleteListener,
    KoalaRichEditorView.EditorCallbacks.OnViewLongClickListener,
    KoalaRichEditorView.EditorCallbacks.OnLinkClickListener,
    KoalaRichEditorView.EditorCallbacks.OnSelectionChangeListener,
    KoalaRichEditorView.EditorCallbacks.OnTitleChangeListener,
    KodeinAware {

    private var hasChanges: Boolean = false
    private lateinit var dropDraftDialog: AskDialog

    private lateinit var mEditorOptionImpl: EditorOptions

    private fun notifyEditorOption() {
        mEditorOptionImpl.notifyChange()
    }

    private fun refreshPublishState() {
        // A dirty editor disables publishing at once, without waiting for the posted check below.
        if (dirty) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.setTextColor(getColor(this, R.color.colorAssistText))
            }
        } else {
            editor
                .post {
                    contentEmpty = editor.desc.isEmpty()
                    if (isEnabled()) {
                        editor.setEditMode()
                        if (publish.isEnabled) {
                            publish.isEnabled = false
                            publish.setTextColor(getColor(this, R.color.colorAssistText))
                        }
                    } else {
                        editor.refreshContent()
                        // Publishing needs both a non-empty title and publishable content.
                        val publishable = editor.editThemeTitle.isNotEmpty() && hasPublishableContent()
                        if (publishable) {
                            if (!publish.isEnabled) {
                                publish.isEnabled = true
                                publish.setTextColor(getColor(this, R.color.colorTitleTextLevel1))
                            }
                        } else {
                            publish.isEnabled = false
                            publish.setTextColor(getColor(this, R.color.colorAssistText))
                        }
                    }
                }

        }
    }

    private fun onBackForEditor() {
        // Does nothing while hasChanges is set. Non-empty content asks before dropping the draft,
        // and empty content leaves directly.
        if (!hasChanges) {
            if (!contentEmpty) dropDraftDialog.show(supportFragmentManager, "dropDraftDialog")
            else super.onBackPressed()
        }
    }


    private fun onBackForLive() {
        adjustKeyboard()
        val fragmentManager = supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(getString(this, R.string.exit_edit))
        askDialog.setCancelText(getString(this, R.string.re_edit))
        askDialog.positive(getString(this, R.string.exit)) {
            exitWithoutSaving()
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    private fun publishContent() {
        showLoading(false)
        val count = editor.charactersCount
        // The limit falls back to 8000 characters when no text limit is configured; the same
        // fallback goes into the toast.
        if (count > (mEditorOptionImpl.textLimit?.value ?: 8000)) {
            ToastUtils.show(
                        String.format(getString(this, R.string.max_text_size), (mEditorOptionImpl.textLimit?.value ?: 8000))
                    )
            return
        }
        var list = ArrayList<JsonItem>()
        for (view in editor.allViews) {
            when (view) {
                is KoalaImageView -> {
                    val imgString = JsonImg(
                        view.fileData.fileUrl,
                        view.fileData.width,
                        view.fileData.height
                    )

                    list.add(JsonItem("img", Gson().toJsonTree(imgString) as JsonObject))
                    LogUtils.log("imgString = $imgString")
                }
                is KoalaEditTextView -> {
                    // Leading empty text blocks are skipped
                    if (list.isEmpty() && view.content.isEmpty()) {
                        continue
                    }

                    // Each line of a text block becomes its own "text" item, so "a\nb" gives two
                    // items, and blank lines give empty items. Empty text blocks are skipped only
                    // while nothing has been added yet.
                    view.content.split("\n").forEach { singleText ->
                        val txtString = JsonText(singleText)
                        list.add(JsonItem("text", Gson().toJsonTree(txtString) as JsonObject))
                        LogUtils.log("txtString = $txtString")
                    }
                }
            }
        }
        showLoading(false)
        var result = Gson().toJson(list)
        LogUtils.log("发布出去的JSON = $result")
        // The caller reads the JSON array from the "editor_result" extra.
        val intent = Intent().putExtra("editor_result", result)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun openFilePicker() {
        adjustKeyboard()
        var intent = Intent(Intent.ACTION_GET_CONTENT);
        intent.type = "*/*";
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, RequestCodes.code19);
    }

    private fun copyFile(srcFile: File, destFile: File) {
        var inStream: FileInputStream? = null;
        var outStream: FileOutputStream? = null;
        try {
            inStream = FileInputStream(srcFile);
            outStream = FileOutputStream(destFile);
            val buffer = ByteArray(1024);
            var length: Int = -1;
            // Copies in 1024-byte chunks. Only the bytes actually read are written, so a short
            // last chunk adds no stray bytes.
            while ((inStream.read(buffer)).also({ length = it }) != -1) {
                outStream.write(buffer, 0, length);
            }

        } catch (e: Exception) {
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            try {
                inStream?.close();
            } catch (ee: Exception) {
            }
            try {
                outStream?.close();
            } catch (ee: Exception) {
            }
        }
    }

    private fun getDraftDir(): String {
        return LogUtils.getCacheDir(MyApp.instance) + "/draft"
    }

    private fun hashMd5(text: String): String {
        // Stays "unknown" if the digest cannot be computed.
        var result = "unknown"
        try {
            val instance = MessageDigest.getInstance("MD5")
            // MD5 gives 16 bytes, which is 32 hex characters before toHexString keeps only the
            // first 8.
            val bytes: ByteArray = instance.digest(text.toByteArray(charset = charset("utf-8")))
            result = toHexString(bytes)
        } catch (e: Exception) {
        }
        return result;
    }

    // Hex form of the bytes, cut to its first 8 characters
    private fun toHexString(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (i in bytes.indices) {
            // High nibble first, then low. The mask keeps the index in 0..15 even for negative
            // bytes, because shr keeps the sign.
            sb.append(AbsEditorActivity.hexDigits[(bytes[i].toInt() shr 4) and 0xf])
            sb.append(AbsEditorActivity.hexDigits[(bytes[i].toInt()) and 0xf])
        }
        val result: String
        if (sb.length > 8) {
            result = sb.substring(0, 8)
        } else {
            result = sb.toString()
        }
        return result
    }

    private fun startCameraCapture() {
        // The millisecond timestamp keeps names distinct. capturePath is stored so
        // deleteCaptureFile can find the file later.
        capturePath = "capture_" + System.currentTimeMillis() + ".jpg"
        val fileImagePath = File(LogUtils.getCacheDir(this), capturePath)
        val fileUri = LogUtils.getUriForFile(fileImagePath)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera writes the photo to this URI, and the result arrives under
        // RequestCodes.code21.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
        startActivityForResult(camera, RequestCodes.code21)
        overridePendingTransition(
            R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    private fun enterEditMode() {
        // hasChanges follows edit mode and is cleared again in exitEditMode.
        hasChanges = true
        editor_title.text = getString(this, R.string.modify_order)
        editor.setEditMode(true)
        menu_cover.visibility = View.VISIBLE
    }

    private fun exitEditMode() {
        editor_title.text = getString(this, R.string.edit_post)
        hasChanges = false
        editor.setEditMode(false)
        menu_cover.visibility = View.GONE
    }

    private fun adjustKeyboard() {
        // Toggles the keyboard based on the tracked visibility flag.
        if (isKeyboardVisible) LogUtils.hideKeyboard(this)
        else LogUtils.showKeyboard(this)
    }

    // Removes the temporary camera capture file, if any
    private fun deleteCaptureFile() {
        if (capturePath.isNotEmpty()) {
            val file = File(LogUtils.getCacheDir(this), capturePath)
            // Only names matching the capture_*.jpg pattern from startCameraCapture are deleted.
            if (file.exists() && file.isFile && capturePath.startsWith("capture_")
                && capturePath.endsWith(".jpg")) {
                file.delete()
            }
        }
    }

    private var dirty: Boolean = false
    private var selectionStart = -1
    private var selectionEnd = -1
    private var goodsIndex = -1
    /**
     * Starts true, so backing out before any content check leaves without the drop-draft dialog.
     */
    private var contentEmpty: Boolean = true
    private var capturePath = ""
    private var isKeyboardVisible = false
}
