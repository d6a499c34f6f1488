package com.renrorel.coterie.ui.editor

import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.network.viewmodel.LabelViewModel
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.coterie.ui.media.audio.AudioDialog
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.LoadingProgressDialog
import com.werb.library.MoreAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

abstract class AbsEditorActivity : AbsKeyBoardActivity(), CoroutineScope,
    KoalaRichEditorView.EditorCallbacks.ImageCallback, KoalaRichEditorView.EditorCallbacks.FileCallback,
    KoalaRichEditorView.EditorCallbacks.LinkCallback, KoalaRichEditorView.EditorCallbacks.VideoCallback,
    KoalaRichEditorView.EditorCallbacks.TextCallback, KoalaRichEditorView.EditorCallbacks.AudioCallback {

    private var dirty = false
    private var pendingData: Any? = null

    private var idx: KoalaEditTextView.Spans.Index? = null

    /**
     * Reading any of these lateinit dialogs before assignment throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var confirmDialog: AskDialog
    private lateinit var autoReplaceDialog: AskDialog

    companion object {

        /**
         * These vars live in the companion, so every instance of every subclass shares one value.
         */
        private var imageLimit = 5
        /**
         * 20 * 1024 * 1024 = 20,971,520 bytes.
         */
        private const val maxImageSizeBytes = 20 * 1024 * 1024
        /**
         * 50 * 1024 * 1024 = 52,428,800 bytes.
         */
        private var audioLimit = 50 * 1024 * 1024
        private var labelSpacingEnd = 50 * 1024 * 1024

        private var maxTextLength = 10000

        private var flushIntervalMs = 100L
        /**
         * Derived once when the companion initialises: 100 / 2 = 50 ms. Changing flushIntervalMs
         * later does not update it.
         */
        private var draftTimestamp = flushIntervalMs / 2
        /**
         * Uppercase digits, indexed by a nibble value from 0 to 15.
         */
        private val HEX_DIGITS: CharArray = "0123456789ABCDEF".toCharArray()

        /**
         * hasRetry is passed with each failure; onAllUploadSuccess is a separate callback from the
         * per-resource onUploadSuccess.
         */
        interface UPLoadLis {
            fun onUploadSuccess(resource: TopicResource)

            fun onUploadFailure(resource: TopicResource, hasRetry: Boolean)

            fun onAllUploadSuccess()
        }
    }


    private val job = Job()
    /**
     * The context holds only the Job and no dispatcher, so a launch that names no dispatcher runs
     * on Dispatchers.Default rather than the main thread. Cancelling job cancels every child
     * coroutine started in this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = job

    private lateinit var askDialog: AskDialog
    private var editorReady = false
    private var isFullScreen = false
    /**
     * Each lazy dialog is built on first access and then reused for the life of this activity
     * instance.
     */
    private val draftDialog: ListDialog by lazy {
        createDraftDialog()
    }
    private val menuDialog: ListDialog by lazy {
        createMenuDialog()
    }

    private val fileDialog: ListDialog by lazy {
        createFileDialog()
    }

    private val linkDialog: ListDialog by lazy {
        createLinkDialog()
    }

    private val imageDialog: ListDialog by lazy {
        createImageDialog()
    }


    private val videoDialog: ListDialog by lazy {
        createVideoDialog()
    }

    private val htmlVideoDialog: ListDialog by lazy {
        createHtmlVideoDialog()
    }

    private val videoFailedDialog: ListDialog by lazy {
        createVideoFailedDialog()
    }


    private val audioDialog: ListDialog by lazy {
        createAudioDialog()
    }

    private val audioRecordDialog: AudioDialog by lazy { createAudioRecordDialog() }

    private val progressDialog: LoadingProgressDialog by lazy { createProgressDialog() }
    private val labelAdapter: MoreAdapter by lazy { MoreAdapter() }
    private lateinit var captureFileName: String
    private val needUploadFiles: MutableList<String> by lazy { mutableListOf<String>() }
    private val indexFiles: MutableList<String> by lazy { mutableListOf<String>() }
    private val uploadListener: UPLoadLis by lazy { createUploadListener() }
    private val coterie: Coterie by lazy { createCoterie() }

    private val defaultLabel: Label by lazy { createDefaultLabel() }
    private var contentChanged = false
    private val tempContentList: MutableList<String> by lazy { mutableListOf<String>() }
    private var cursorIndex = 0
    private var blockEnd = 0
    private var audioCount = 0
    private var audioIndex = 0
    private var fileIndex = 0

    private var currentEditorIndex = 0
    private var selectionRange: Pair<Int, Int>? = null

    /**
     * Lazy so the lookup runs only after the activity is attached. ViewModelProviders.of fails on
     * an unattached activity, and the instance is scoped to this activity.
     */
    private val topicModel: TopicEditorViewModel by lazy {
        ViewModelProviders.of(this).get(TopicEditorViewModel::class.java)
    }
    private val mediaUrls: MutableList<String>

    private val boldClickListener: View.OnClickListener
    private val italicClickListener: View.OnClickListener
    private val quoteClickListener: View.OnClickListener
    private val onCloseClick: View.OnClickListener
    private val moreClickListener: View.OnClickListener
    private val listClickListener: View.OnClickListener
    private val headingClickListener: View.OnClickListener
    private val linkClickListener: View.OnClickListener
    private val imageClickListener: View.OnClickListener
    private val onUnderlineClick: View.OnClickListener
    private val fileClickListener: View.OnClickListener
    private val audioClickListener: View.OnClickListener
    private val onVideoClick: View.OnClickListener
    private val onImageClick: View.OnClickListener
    private val clearClickListener: View.OnClickListener
    private val onCameraClick: View.OnClickListener
    private val clickListener: View.OnClickListener


    private val editorCallback: KoalaRichEditorView.EditorCallbacks.EditorCallback
    private val editorListener: KoalaRichEditorView.EditorCallbacks.EditorListener

    private val labelItemListener: com.werb.library.a.a_2

    private val addLabelItemListener: com.werb.library.a.a_2

    /**
     * Lazy for the same reason as topicModel.
     */
    private val labelViewModel: LabelViewModel by lazy {
        ViewModelProviders.of(this).get(LabelViewModel::class.java)
    }

    private val itemSpacing: RecyclerView.ItemDecoration

    private val defaultDecoration: RecyclerView.ItemDecoration

}
