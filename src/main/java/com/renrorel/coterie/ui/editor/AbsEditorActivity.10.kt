package com.renrorel.coterie.ui.editor

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LinkData
import com.renrorel.coterie.network.viewmodel.LabelViewModel
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaLinkView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.KoalaView
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.coterie.ui.media.audio.AudioController
import com.renrorel.coterie.ui.media.audio.AudioRecordFinishEvent
import com.renrorel.coterie.utils.OSSUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.DialogHelper
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.a_2
import java.lang.ref.SoftReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class AbsEditorActivity : AbsKeyBoardActivity(),
        KoalaRichEditorView.EditorCallbacks.OnFileClickListener,
        KoalaRichEditorView.EditorCallbacks.OnLinkClickListener,
        KoalaRichEditorView.EditorCallbacks.OnImageClickListener,
        KoalaRichEditorView.EditorCallbacks.OnVideoClickListener,
        KoalaRichEditorView.EditorCallbacks.OnAudioClickListener,
        KoalaRichEditorView.EditorCallbacks.OnFocusChangeListener,
        CoroutineScope {

    private var askDialog: AskDialog? = null

    protected val draftDialog: ListDialog by lazy { ListDialog() }

    protected val menuDialog: ListDialog by lazy { ListDialog() }

    protected val fileDialog: ListDialog by lazy { ListDialog() }

    protected val linkDialog: ListDialog by lazy { ListDialog() }

    protected val imageDialog: ListDialog by lazy { ListDialog() }

    protected val videoDialog: ListDialog by lazy { ListDialog() }

    protected val htmlVideoDialog: ListDialog by lazy { ListDialog() }

    protected val videoFailedDialog: ListDialog by lazy { ListDialog() }

    protected val audioDialog: ListDialog by lazy { ListDialog() }

    protected val audioRecordDialog: AudioController by lazy { AudioController(this) }

    protected val progressDialog: DialogHelper by lazy { DialogHelper(this) }

    protected val labelAdapter2: a_2 by lazy { a_2() }

    protected val needUploadFiles: MutableList<FileData> by lazy { mutableListOf<FileData>() }

    protected val indexFiles: MutableList<FileData> by lazy { mutableListOf<FileData>() }

    private var pendingData: Any? = null

    private var currentSpan: KoalaEditTextView.Spans.LinkSpan? = null

    /**
     * Index in the editor of the view that a returned link applies to.
     */
    private var currentEditorIndex: Int = 0

    /**
     * -1 to -1 marks that no selection is saved.
     */
    private var selectionRange: Pair<Int, Int> = -1 to -1

    private val uploadListener: UploadListener by lazy { UploadListener(this) }

    /**
     * The cast throws on first access if the extra is missing or of another type.
     */
    protected val coterie: Coterie by lazy { intent.getSerializableExtra("coterie") as Coterie }

    /**
     * Same rule as coterie: the "label" extra must be present when this is first read.
     */
    protected val defaultLabel: Label by lazy { intent.getSerializableExtra("label") as Label }

    protected val tempContentList: MutableList<String> by lazy { mutableListOf<String>() }

    /**
     * Scoped to this activity through ViewModelProviders, so the same instance is returned on each
     * access.
     */
    protected val topicModel: TopicEditorViewModel by lazy {
        ViewModelProviders.of(this).get(TopicEditorViewModel::class.java)
    }

    private val labelViewModel: LabelViewModel by lazy {
        ViewModelProviders.of(this).get(LabelViewModel::class.java)
    }

    open fun onEditorIdle() {}

    open fun isFullScreen(): Boolean = false

    open fun onAudioEvent(event: AudioRecordFinishEvent): Boolean = false

    protected abstract fun initViews()

    protected open fun onBeforeSave() {}

    protected fun deleteDraft() {
        val draft = pendingData
        if (draft != null) {
            // Loading is shown only when there is pending data; without it the activity finishes
            // at once.
            showLoading(true)

            launch(Dispatchers.IO) {
                // Loading is hidden and finish is called on the main thread.
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    finish()
                }
            }
        } else finish()
    }

    override fun onKeyboardHidden() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Only RESULT_OK is handled. On a cancelled result, currentSpan and selectionRange
            // keep their values until the next result.
            resultCode == Activity.RESULT_OK -> when (requestCode) {
                RequestCodes.audioRequestCode -> {
                    audioRecordDialog.handleActivityResult(data)
                }
                RequestCodes.linkRequestCode -> {
                    val linkUrl = data?.getStringExtra("link_url")
                    val linkDesc = data?.getStringExtra("link_desc")
                    val span = currentSpan
                    // Missing extras become empty strings, so the span is still updated.
                    if (span != null) {
                        // an existing link span in the text is being edited
                        val view = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView as? KoalaEditTextView
                        view?.updateLink(span, linkUrl ?: "", linkDesc ?: "")
                        currentSpan = null
                    } else if (!linkUrl.isNullOrEmpty()) {
                        // If the view at the saved index is a link block, it takes the link.
                        // Otherwise the link goes into the focused text, or a new link is
                        // inserted.
                        val actualView: KoalaView? = findViewById<KoalaRichEditorView>(R.id.editor).getViewAt(currentEditorIndex)
                        if (actualView is KoalaLinkView) {
                            actualView.setLink(linkUrl, linkDesc)
                        } else {
                            val curView = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView
                            if (curView is KoalaEditTextView) {
                                // The saved selection is restored first, because the span is
                                // applied to the current selection.
                                curView.selectRange(selectionRange.first, selectionRange.second)
                                val urlSpan = LinkData(linkUrl = linkUrl, linkName = linkDesc)
                                curView.setSelectionUrlSpan(urlSpan)
                                // Reset to the no-selection marker so the range is not reused by a
                                // later result.
                                selectionRange = -1 to -1
                            } else {
                                insertLink(linkUrl, linkDesc)
                            }

                        }
                    } else {
                        // no link entered: only restore the previous selection
                        val view = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView
                        if (view is KoalaEditTextView) {
                            view.selectRange(selectionRange.first, selectionRange.second)
                        }
                        selectionRange = -1 to -1
                    }
                }
            }
        }
    }

    override fun onKeyboardShown(height: Int) {}

    companion object Companion {

        var maxCount: Int = 0

        val minCount: Int = 0

        val defaultLimit: Int = 0

        val delay: Int = 0

        val longLimit: Long = 0L

        val longDelay: Long = 0L

        val charBuffer: CharArray = CharArray(0)

        class UploadListener(act: AbsEditorActivity) : OSSUtils.OssUploadCallback {

            // A soft reference, so a pending upload callback does not keep the activity alive on
            // its own; every callback must handle get() returning null.
            private val activityRef: SoftReference<AbsEditorActivity> = SoftReference(act)

            private var total: Int = 0

            private var uploaded: Int = 0

            private var url = ""

            private var fileData: FileData? = null


            fun getTotal(): Int = total

            fun setTotal(value: Int) {
                total = value
            }

            fun setUploaded(value: Int) {
                uploaded = value
            }

            fun setUrl(value: String) {
                url = value
            }

            fun setFileData(data: FileData) {
                fileData = data

            }

            override fun onProgress(currentSize: Long, totalSize: Long) {
                val act: AbsEditorActivity? = activityRef.get()
                if (act != null && act.isEditorReady()) {

                    val total2 = total
                    // A total of 0 means no batch is set, so skipping it avoids dividing by zero.
                    // No progress is posted once every file is counted as uploaded.
                    if (total2 != 0 && uploaded < total2) {
                        // files already uploaded plus the share of the file in progress
                        val progress = uploaded.toFloat() / total2 + 1.0F / total2 * currentSize / totalSize
                        // The dialog is updated on the main looper. The activity is read again
                        // inside the post because the soft reference may have been cleared in the
                        // meantime.
                        Handler(Looper.getMainLooper()).post {
                            val activity = activityRef.get()
                            activity?.progressDialog?.setProgress(progress)
                        }
                    }

                }
            }

            override fun onError(errorMessage: String) {
                activityRef.get()?.showLoading(false)
            }

            // "type" selects which keys are read: 2 fills the video fields, while 0, 1 and 3 read
            // only fileUrl. Missing keys, unknown types or a null fileData leave the data
            // unchanged.
            override fun onResult(jsonObject: JsonObject) {
                if (jsonObject.has("type")) {
                    when (jsonObject.get("type").asInt) {
                        1 -> {
                            if (jsonObject.has("fileUrl")) {
                                fileData?.fileUrl = jsonObject.get("fileUrl").asString
                            }
                        }
                        0 -> {
                            if (jsonObject.has("fileUrl")) {
                                fileData?.fileUrl = jsonObject.get("fileUrl").asString
                            }
                        }
                        2 -> {
                            if (jsonObject.has("videoUrl")) {
                                fileData?.fileUrl = jsonObject.get("videoUrl").asString
                            }

                            if (jsonObject.has("videoId")) {
                                fileData?.videoId = jsonObject.get("videoId").asString
                            }

                            if (jsonObject.has("videoWidth")) {
                                fileData?.width = jsonObject.get("videoWidth").asInt
                            }
                            if (jsonObject.has("videoHeight")) {
                                fileData?.height = jsonObject.get("videoHeight").asInt
                            }

                            if (jsonObject.has("coverUrl")) {
                                fileData?.cover_url = jsonObject.get("coverUrl").asString
                            }
                        }
                        3 -> {
                            if (jsonObject.has("fileUrl")) {
                                fileData?.fileUrl = jsonObject.get("fileUrl").asString
                            }
                        }
                    }
                }

                // This runs for every result, including ones with no "type" or no usable keys.
                activityRef.get()?.onPageFinished()
            }

        }

        class ImageResetListener(image: ImageView, @DrawableRes res: Int) : Animator.AnimatorListener {

            private val imageRef : SoftReference<ImageView> = SoftReference(image)
            private val drawableRes= res

            override fun onAnimationRepeat(animator: Animator?) {}

            override fun onAnimationEnd(animator: Animator?) {
                // The listener removes itself so a reused animator does not reset the image again
                // on a later run.
                animator?.removeListener(this)
                val img = imageRef.get() ?: return
                img.setImageDrawable(img.context.drawable(drawableRes))
            }

            override fun onAnimationCancel(animator: Animator?) {}

            override fun onAnimationStart(animator: Animator?) {}
        }

        class ViewEnableListener(view: View) : Animator.AnimatorListener {

            private val viewRef: SoftReference<View> = SoftReference(view)

            /**
             * The view stays disabled for the whole animation. Cancelling an Animator also calls
             * onAnimationEnd, so it is re-enabled after a cancel too.
             */
            override fun onAnimationStart(animator: Animator?) {
                viewRef.get()?.isEnabled = false
            }

            override fun onAnimationRepeat(animator: Animator?) {
            }

            override fun onAnimationEnd(animator: Animator?) {
                viewRef.get()?.isEnabled = true
            }

            override fun onAnimationCancel(animator: Animator?) {
            }
        }

    }


}
