package com.renrorel.coterie.ui.editor

import android.graphics.Rect
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.network.viewmodel.LabelViewModel
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.coterie.ui.editor.main.KoalaLinkView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.coterie.ui.media.audio.AudioController
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.DSLEditDialog
import com.renrorel.coterie.widget.dialog.DialogHelper
import kotlinx.coroutines.CoroutineScope

/**
 * Base editor screen. Toolbar listeners look up the editor view by ViewIds.Id.editor on each
 * click, and the editor's callbacks are implemented here.
 */
abstract class AbsEditorActivity :
    AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.ContentChangeListener,
    KoalaRichEditorView.EditorCallbacks.FocusChangeListener,
    KoalaRichEditorView.EditorCallbacks.ImageActionListener,
    KoalaRichEditorView.EditorCallbacks.AudioActionListener,
    KoalaRichEditorView.EditorCallbacks.VideoActionListener,
    KoalaRichEditorView.EditorCallbacks.FileActionListener,
    CoroutineScope {

    /**
     * Companion values are shared by every instance of every subclass and live as long as the
     * process, so a change made by one screen is seen by the next.
     */
    companion object {
        @JvmStatic
        private var audioLimit = 10

        @JvmStatic
        private var maxTextLength = 0
    }

    private var pendingData: Any? = null


    /**
     * Lazy holders build their dialogs and controllers on first use only, after the activity
     * exists.
     */
    private val videoDialog by lazy { createVideoDialog() }

    private val audioRecordDialog by lazy {
        AudioController(this)
    }

    private val progressDialog by lazy {
        DialogHelper(this)
    }

    protected val labelAdapter by lazy {
        createLabelAdapter()
    }
    private var captureFileName: String = ""

    protected val needUploadFiles by lazy { createNeedUploadFiles() }

    private val indexFiles by lazy { createIndexFiles() }

    /**
     * A missing extra yields null rather than a cast failure, so every use of coterie must handle
     * null.
     */
    protected val coterie: Coterie? by lazy { intent.getSerializableExtra(IntentKeys.coterieKey) as Coterie? }
    private val defaultLabel by lazy { intent.getSerializableExtra(IntentKeys.defaultLabelKey) as Label? }


    private val uploadListener by lazy { UploadListener(this) }

    private var contentChanged = true
    private val tempContentList by lazy { createTempContentList() }

    private var cursorIndex = -1
    private var blockEnd = -1

    private var audioCount = -1
    private var audioIndex = -1
    private var fileIndex = -1
    protected var currentEditorIndex = -1
    /**
     * -1 to -1 means no selection range is held; the same -1 means none for the indexes above.
     */
    internal var selectionRange: Pair<Int, Int> = -1 to -1
    private val topicModel by lazy { ViewModelProvider(this)[TopicEditorViewModel::class.java] }

    private val mediaUrls = mutableListOf("huawei", "xiaomi", "oppo", "vivo", "meizu", "smartisan")

    private val boldClickListener = BoldClickListener(this)
    private val italicClickListener = ItalicClickListener(this)
    private val quoteClickListener = QuoteClickListener(this)
    private val onCloseClick = View.OnClickListener {
        runDeferredAN()
    }

    private val moreClickListener = MoreClickListener(this)
    private val listClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.Id.editor).onListClick()
    }

    private val headingClickListener = View.OnClickListener { findViewById<KoalaRichEditorView>(ViewIds.Id.editor).onHeadingClick() }

    private val linkClickListener = View.OnClickListener { findViewById<KoalaRichEditorView>(ViewIds.Id.editor).onLinkClick() }

    private val imageClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.Id.editor).onImageClick()
    }

    private val onUnderlineClick = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.Id.editor).onUnderlineClick()
    }
    private val fileClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.Id.editor).onFileClick()
    }
    private val audioClickListener = View.OnClickListener {
        var selectedLink: String? = null
        var selectedTitle: String? = null
        // With a null view both values stay null, so the link screen opens in insert mode.
        it?.run {
            if (it !is KoalaLinkView) {
                val view = this@AbsEditorActivity.findViewById<KoalaRichEditorView>(ViewIds.Id.editor).currentFocusView
                if (view is KoalaEditTextView) {
                    selectedLink = view.selectionLinkData?.url
                    selectedTitle = view.selectionLinkData?.title
                    // The block range is recorded only when the selection already holds a link, so
                    // an edit targets that span.
                    if (!selectedLink.isNullOrEmpty()) {
                        setBlockRange(Pair(view.selectionStart, view.selectionEnd))
                    }
                }
                setProgressVisibility(-1)
            } else {
                selectedLink = it.linkData?.url
                selectedTitle = it.linkData?.title
            }
        }
        // Nothing opens when coterie or its identifier is null. The span and video paths pass ""
        // instead.
        coterie?.identifier?.let {
            AddLinkUrlActivity.start(
                this,
                it,
                when {
                    // The screen title depends only on whether an existing link was found.
                    selectedLink.isNullOrEmpty() -> string(R.string.insert_link)
                    else -> string(R.string.editor_link)
                },
                selectedTitle ?: "",
                selectedLink ?: ""
            )
        }
    }


    private val videoClickListener = View.OnClickListener {
        var selectedLink = ""
        var selectedTitle = ""
        val currentView = it
        currentView.run {
            if (this is KoalaHtmlVideoView) {
                selectedLink = linkData.title
                selectedTitle = linkData.url ?: ""
            }
        }

        AddVideoUrlActivity.start(
            this,
            coterie?.identifier ?: "",
            selectedLink,
            selectedTitle
        )
    }

    private val onImageClick = ImageClickListener

    private val clearClickListener = View.OnClickListener {
        val morePanelView = findViewById<RecyclerView>(ViewIds.Id.recycleMore)
        when {
            // isShown is false if the panel or any ancestor is hidden, so a hidden parent also
            // takes the show branch.
            morePanelView.isShown -> {
                val morePaneIconImageView =
                    findViewById<AppCompatImageView>(ViewIds.Id.font_menu_more_icon)
                morePaneIconImageView.setBackground(drawable(R.drawable.svg_editor_more))
                findViewById<RecyclerView>(ViewIds.Id.recycleMore).visibility = View.GONE
                // After the panel closes, a click is sent to the editor.
                findViewById<KoalaRichEditorView>(ViewIds.Id.editor).performClick()
            }
            else -> {
                val morePaneIconImageView =
                    findViewById<AppCompatImageView>(ViewIds.Id.font_menu_more_icon)
                morePaneIconImageView.setBackground(drawable(R.drawable.svg_editor_more_color_green))
                findViewById<RecyclerView>(ViewIds.Id.recycleMore).visibility = View.VISIBLE
                applyOrientation()
            }
        }
    }

    private val onCameraClick = OnCameraClickListener

    private val clickListener = View.OnClickListener { onAddClick() }

    private val editorCallback = object : KoalaRichEditorView.EditorCallbacks.EditorActionListener {
        override fun onFocusChanged(index: Int) {
            onBlockFocused(index)
        }

        override fun onAtClick() {
            openAtUserPicker()
        }

        override fun onLinkSpanClick(span: KoalaEditTextView.Spans.LinkSpan) {
            // The span is stored before the link screen starts, so it is already set when that
            // screen returns.
            setSelectedSpan(span)
            AddLinkUrlActivity.start(
                this@AbsEditorActivity,
                coterie?.identifier ?: "",
                string(R.string.editor_link),
                span.linkData.title,
                span.linkData.url ?: ""
            )
        }
    }

    private val editorListener = object : KoalaRichEditorView.EditorCallbacks.TopicChangeListener {
        override fun onTopicsChanged(list: List<String>) {
            // The topic list is replaced wholesale, so topics removed in the editor drop out too.
            getTopicNames().let {
                it.clear()
                it.addAll(list)
            }
            insertItemsDelayed(false)
        }
    }

    private val labelClickListener = object : com.werb.library.a.a_2() {
        override fun a(view: View, position: Int) {
            super.a(view, position)

            when (view.id) {
                R.id.labelContain -> {
                    val label = labelAdapter.a()[position] as? Label
                    label?.run {
                        isClicked = !isClicked
                        val list = labelAdapter.a().filter {
                            val element = it as? Label
                            element?.isClicked == true
                        }

                        val size = list.size
                        // The toggle is applied before counting, so size includes the label just
                        // tapped. With maxCount 3 and three already selected, tapping a fourth
                        // gives size 4 and the toggle is reverted. Deselecting always passes
                        // because the count drops.
                        if (size <= maxCount) {
                            // The last AddLabelModel item carries the selected count for display.
                            // If there is none, only the notify below runs.
                            labelAdapter.a().findLast { it is AddLabelModel }?.let {
                                val data = it as AddLabelModel
                                data.selectedCount = size
                            }

                            labelAdapter.notifyDataSetChanged()
                        } else {
                            // over the limit: undo the toggle
                            isClicked = !isClicked
                            ToastUtils.show(
                                this@AbsEditorActivity,
                                String.format(
                                    string(R.string.labels_max_size),
                                    maxCount.toString()
                                )
                            )
                        }
                        // Runs whether the toggle was kept or reverted.
                        onEditorIdle()
                    }
                }
            }
        }
    }

    private val addLabelItemListener = object : com.werb.library.a.a_2() {
        override fun a(view: View, position: Int) {
            super.a(view, position)
            val localList = labelAdapter.a().filter {
                val element = it as? Label
                element?.isClicked == true
            }
            // Uses >= because the dialog would add one more. With maxCount 3 and three selected,
            // it stops here.
            if (localList.size >= maxCount) {
                ToastUtils.show(
                    this@AbsEditorActivity,
                    String.format(
                        string(R.string.labels_max_size),
                        maxCount.toString()
                    )
                )
                return
            }

            DSLEditDialog.newInstance().run {
                setTitle(string(R.string.add_label_title))
                // Falls back to colorAccent when there is no coterie or it has no theme color.
                setThemeColor(
                    coterie?.theme_color?.let {
                        it.color()
                    } ?: color(R.color.colorAccent)
                )

                setOnConfirmListener {
                    dismiss()
                }

                show(
                    this@AbsEditorActivity.supportFragmentManager,
                    DSLEditDialog::class.java.simpleName
                )
            }
        }
    }

    private val labelViewModel by lazy {
        ViewModelProvider(this)[LabelViewModel::class.java]
    }

    private val itemSpacing = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // With no adapter the offsets stay zero. This also keeps the !! on the last-item
            // branch from throwing.
            if (parent.adapter == null) return

            val index: Int = parent.getChildAdapterPosition(view)
            // Index 0 is matched first, so a single-item list gets first-item offsets (10dp left,
            // 5dp right). A position of NO_POSITION (-1), as during removal, falls to the
            // middle-item offsets.
            when (index) {
                0 -> outRect.set(dp(10f), dp(10f), dp(5f), dp(10f))
                parent.adapter!!.itemCount - 1 -> outRect.set(dp(5f), dp(10f), dp(10f), dp(10f))
                else -> outRect.set(dp(5f), dp(10f), dp(5f), dp(10f))
            }
        }
    }


    private val defaultDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Null when there is no layout manager; null falls to the else branch with a 16dp
            // bottom.
            val position: Int? = parent.layoutManager?.getPosition(view)
            // Positions 0 and 1 get a 16dp top and no bottom. Every other position gets 16dp
            // bottom, except position 10, which gets 20dp.
            if (position == 0 || position == 1) {
                outRect.set(
                    view.context.dp(0f),
                    view.context.dp(16f),
                    view.context.dp(0f),
                    0
                )
            } else {
                outRect.set(
                    view.context.dp(0f),
                    view.context.dp(0f),
                    view.context.dp(0f),
                    if (position == 10) {
                        view.context.dp(20f)
                    } else { // 其他
                        view.context.dp(16f)
                    }
                )
            }
        }
    }
}
