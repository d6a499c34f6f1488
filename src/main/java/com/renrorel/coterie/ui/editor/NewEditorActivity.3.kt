package com.renrorel.coterie.ui.editor

import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore as CoterieCache
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.RecycleGridItem
import com.renrorel.coterie.model.RecycleGridItemBuilder
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.editor.info.EditorViewModel
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaExtView
import com.renrorel.coterie.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.coterie.ui.editor.main.KoalaLinkView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import com.renrorel.coterie.ui.media.audio.AudioRecordDialog
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils.log as debugLog
import com.renrorel.coterie.utils.ToastUtils.show as showToast
import com.renrorel.coterie.utils.ToastUtils.show as toast
import com.renrorel.coterie.widget.dialog.DSLEditDialog
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import java.util.Date
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware

open class NewEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.EditorCallbacks.OnImageListener,
    KoalaRichEditorView.EditorCallbacks.OnAudioListener, KoalaRichEditorView.EditorCallbacks.OnVideoListener,
    KoalaRichEditorView.EditorCallbacks.OnVoteListener, KoalaRichEditorView.EditorCallbacks.OnGoodsListener,
    KoalaRichEditorView.EditorCallbacks.OnFileListener, KoalaRichEditorView.EditorCallbacks.OnMentionListener,
    KoalaRichEditorView.EditorCallbacks.OnPunchListener, KodeinAware {

    private lateinit var viewModel: EditorViewModel
    private var draftDate: Date? = null

    override val kodein = Kodein {
        extend((application as KodeinAware).kodein)
    }

    /**
     * -1 means unset for these positions and for both ends of selectionRange.
     */
    private var selectionStart: Int = -1
    private var selectionEnd: Int = -1
    private var editorStateIndex: Int = -1
    private var linkIndex: Int = -1
    private var selectionRange: Pair<Int, Int> = Pair(-1, -1)

    private val audioRecordDialog by lazy { AudioRecordDialog(this) }

    private val draftDialog by lazy { DraftDialog() }

    private val labelAdapter by lazy { MoreAdapter() }

    private val indexFiles by lazy { mutableListOf<Int>() }

    private val indexVotes by lazy { mutableListOf<Int>() }

    private val tempContentList by lazy { mutableListOf<String>() }

    private val audioTestManufacturers: List<String> =
        mutableListOf("huawei", "xiaomi", "oppo", "vivo", "meizu", "smartisan")

    private val defaultClickListener = View.OnClickListener {
        viewModel.spaceActivity?.value?.let {
            // This requires a coterie with an identifier whenever a space activity is set, because
            // !! throws otherwise. The activity object itself is marked fromNote before it is
            // passed on.
            DailySubjectActivity.start(this, viewModel.coterie?.value?.identifier!!, it.apply {
                fromNote = true
            })
        }
    }

    private val topicTitleChange: (String) -> Unit = {
        viewModel.topicTitle?.value = it
        debugLog("topicTitleChange = $it")
        findViewById<KoalaRichEditorView>(R.id.editor).notifyTitleChanged()
    }

    private val themeColor by lazy { color(R.color.color_0CD09A) }

    private val moreAtItem by lazy {
        RecycleGridItem(
            RecycleGridItemBuilder()
                .icon(R.drawable.svg_font_menu_more_1)
                .text(R.string.editor_font_menu_more_1)
                .width(dp(85f))
                .drawablePadding(dp(6f))
                .textColor(color(R.color.colorAssistText))
                .textSize(dp(12f))
                .gravity(Gravity.CENTER)
                .tintColor(themeColor)
        )
    }

    private val morePunchItem by lazy {
        RecycleGridItem(
            RecycleGridItemBuilder()
                .icon(if (viewModel.spaceActivity?.value != null) R.drawable.svg_font_menu_more_5_disable else R.drawable.svg_font_menu_more_5)
                .text(R.string.editor_font_menu_more_5)
                .width(dp(85f))
                .drawablePadding(dp(6f))
                .textColor(color(R.color.color_979797))
                .textSize(dp(12f))
                .gravity(Gravity.CENTER)
                .tintColor(themeColor)
        )
    }

    private val moreVoteItem by lazy {
        RecycleGridItem(
            RecycleGridItemBuilder()
                .icon(R.drawable.svg_font_menu_more_6)
                .text(R.string.editor_font_menu_more_6)
                .width(dp(85f))
                .drawablePadding(dp(6f))
                .textColor(color(R.color.colorAssistText))
                .textSize(dp(12f))
                .gravity(Gravity.CENTER)
                .tintColor(themeColor)
        )
    }

    private val moreGoodsItem by lazy {
        RecycleGridItem(
            RecycleGridItemBuilder()
                .icon(R.drawable.svg_font_menu_more_8)
                .text(R.string.editor_font_menu_more_8)
                .width(dp(85f))
                .drawablePadding(dp(6f))
                .textColor(color(R.color.colorAssistText))
                .textSize(dp(12f))
                .gravity(Gravity.CENTER)
                .tintColor(themeColor)
        )
    }

    private val dataObserver = DataObserver()
    private val dataListener = DataListener(this)

    private val createPunchThemeEvent by lazy {
        // This is null when the extra is absent or is not a CreatePunchThemeEvent.
        intent.getSerializableExtra(IntentKeys.punchThemeEvent) as? CreatePunchThemeEvent
    }

    private var isDraftLoaded: Boolean = true

    private val atClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).insertText("@")
    }

    private val contentAdapter: MoreClickListener = object : MoreClickListener() {

        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            when (view.id) {
                // Only clicks on the label container are handled here.
                R.id.labelContain -> {
                    val item = labelAdapter.list[position]
                    if (item is Label) {
                        item.isClicked = !item.isClicked
                        val clickedSize =
                            labelAdapter.list.count { pre -> pre is Label && pre.isClicked }
                        // The click has already flipped the label, so the count includes it. Up to
                        // maxLabelCount selections are kept; one more is undone below. For
                        // example, with a limit of 3, a fourth selection counts 4, is flipped back
                        // and shows the toast.
                        if (clickedSize <= AbsEditorActivity.maxLabelCount) {
                            (labelAdapter.list
                                .findLast { pre -> pre is AddLabelModel } as? AddLabelModel)
                                ?.selectedCount = clickedSize
                            labelAdapter.notifyDataSetChanged()
                        } else {
                            // Undo the flip so the label list never holds more than maxLabelCount
                            // selected labels.
                            item.isClicked = !item.isClicked
                            showToast(
                                string(R.string.labels_max_size)
                                    .format(AbsEditorActivity.maxLabelCount.toString())
                            )
                        }
                        // This runs on both branches, because a label was either toggled or
                        // restored.
                        refreshPublishState()
                    }
                }
            }
        }
    }

    private val indexFilesAdapter: MoreClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            val clickedSize = labelAdapter.list.count { pre -> pre is Label && pre.isClicked }
            // The limit check is strict here because a new label would add one more selection.
            // With 3 of 3 already selected, the dialog is not opened.
            if (clickedSize < AbsEditorActivity.maxLabelCount) {
                supportFragmentManager.run {
                    DSLEditDialog.newInstance().apply {
                        title(string(R.string.add_label_title))
                        bgColor(viewModel.coterie?.value?.theme_color?.color()
                            ?: color(R.color.colorAccent))
                        cancelClick {
                            dismiss()
                        }
                    }.show(this, DSLEditDialog::class.java.simpleName)
                }
            } else {
                showToast(
                    string(R.string.labels_max_size)
                        .format(AbsEditorActivity.maxLabelCount.toString())
                )
            }
        }
    }

    private val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Without an adapter, the insets stay as set by the superclass call.
            if (parent.adapter == null) return
            val itemPosition = parent.getChildAdapterPosition(view)
            // The first item gets 10dp on its left and the last gets 10dp on its right. Inner
            // edges get 5dp each, so neighbours end up 10dp apart. A lone item matches position 0
            // first and gets the first-item insets. NO_POSITION (-1) falls through to the
            // middle-item insets.
            when (itemPosition) {
                0 -> outRect.set(
                    dp(10f), dp(10f), dp(5f), dp(10f)
                )
                parent.adapter!!.itemCount - 1 -> outRect.set(
                    dp(5f), dp(10f), dp(10f), dp(10f)
                )
                else -> {
                    outRect.set(
                        dp(5f), dp(10f), dp(5f), dp(10f)
                    )
                }
            }
        }
    }

    private val bottomDecoration: RecyclerView.ItemDecoration = BottomItemDecoration()

    private val cancelEditCoterieClick = View.OnClickListener {
        // On the settings page, cancel goes back to the editor page and resets the publish button
        // label. Elsewhere it acts as back.
        if (isSettingPageShown()) {
            pageIndex = 0
            showEditorPage()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.publish)
        } else {
            onBackPressed()
        }
    }

    private val cancelNewPostClick = View.OnClickListener {
        if (isSettingPageShown()) {
            pageIndex = 0
            showEditorPage()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.finish)
        } else {
            onBackPressed()
        }
    }

    private val cancelPunchClick = View.OnClickListener {
        if (isSettingPageShown()) {
            pageIndex = 0
            // The punch title row is shown only when the space activity has a subject.
            if (viewModel.spaceActivity?.value?.subject != null) {
                findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.GONE
            }
            showEditorPage()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.punch)
        } else {
            onBackPressed()
        }
    }

    private val cancelPunchThemeClick = View.OnClickListener {
        if (isSettingPageShown()) {
            pageIndex = 0
            // In punch-theme mode the title row is always shown and the button reads "save".
            findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.VISIBLE
            showEditorPage()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.photo_save)
        } else {
            onBackPressed()
        }
    }

    private val cancelEditPostClick = View.OnClickListener {
        if (isSettingPageShown()) {
            pageIndex = 0
            showEditorPage()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.publish)
        } else {
            onBackPressed()
        }
    }

    private val fontIconClickListener = View.OnClickListener {
        // From the settings page this returns to the editor. From the editor it runs the label and
        // partition checks before publishing the post.
        if (isSettingPageShown()) {
            pageIndex = 0
            showEditorPage()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.publish)
        } else {
            // a pinned label and, in open areas, a partition are required before publishing
            if (CoterieCache.getCoterie(viewModel.coterie?.value?.identifier
                        ?: "")?.isOpenArea() == false && viewModel.coterie?.value?.must_pinned_label == true && labelAdapter.list.none { it is Label && it.pinned && it.isClicked }
            ) {
                toast(string(R.string.top_label_is_necessary))
            } else if (CoterieCache.getCoterie(viewModel.coterie?.value?.identifier
                        ?: "")?.isOpenArea() == true && viewModel.partition?.value?.label?.must_pinned_label == true && labelAdapter.list.none { it is Label && it.pinned && it.isClicked }
            ) {
                toast(string(R.string.top_label_is_necessary))
            } else if (CoterieCache.getCoterie(viewModel.coterie?.value?.identifier
                        ?: "")?.isOpenArea() == true
                && viewModel.partition?.value?.id?.isNullOrEmpty() == true
            ) {
                // A partition is demanded only in open areas. Both a null id and an empty id count
                // as missing.
                toast(string(R.string.partition_is_necessary))
            } else {
                // This branch is also reached when CoterieCache has no detail for the coterie. In
                // that case isOpenArea() is null, which matches neither true nor false, so none of
                // the label or partition checks apply.
                hideSoftKeyboard()
                viewModel.publishPost(selectedLabels(), editorContent())
            }
        }
    }

    private val coterieSubmitListener: View.OnClickListener = CoterieSubmitClickListener(this)

    private val formatClickListener = View.OnClickListener {
        if (isSettingPageShown()) {
            pageIndex = 0
            if (viewModel.spaceActivity?.value?.subject != null) {
                findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.GONE
            }
            showEditorPage()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.punch)
        } else {
            // Nothing happens when no space activity is set. In the check below, a requirement of
            // 0 means that requirement is not enforced.
            viewModel.spaceActivity?.value?.run {
                findViewById<KoalaRichEditorView>(R.id.editor).run {
                    // 最低字数要求/是否要添加音频，视频，图片
                    if ((minCharacters != 0 && charactersCount < minCharacters) ||
                        (appendAudio != 0 && audioCount == 0) ||
                        (appendImage != 0 && imageCount == 0) ||
                        (appendVideo != 0 && videoCount == 0)
                    ) {
                        toast(viewModel.punchRequirementHint?.value)
                    } else {
                        hideSoftKeyboard()
                        viewModel.publishPunch(punchInfo(),
                            selectedLabels(),
                            editorContent())
                    }
                }
            }
        }
    }

    private val atUserClickListener = View.OnClickListener {
        if (isSettingPageShown()) {
            pageIndex = 0
            findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.VISIBLE
            showEditorPage()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.photo_save)
        } else {
            hideSoftKeyboard()
            // This publishes without the character, audio, image and video checks that
            // formatClickListener applies.
            viewModel.publishPunch(punchInfo(), selectedLabels(), editorContent())
        }
    }

    private val imageMenuClickListener: View.OnClickListener = ImageMenuClickListener(this)

    private val audioMenuClickListener: View.OnClickListener = AudioMenuClickListener(this)

    private val fontMenuClickListener: View.OnClickListener = FontMenuClickListener(this)

    private val keyboardMenuClickListener: View.OnClickListener = KeyboardMenuClickListener(this)

    private val boldClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).toggleBold()
    }

    private val italicClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).toggleItalic()
    }

    private val underlineClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).toggleUnderline()
    }

    private val strikeClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).toggleStrikethrough()
    }

    private val headingClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).toggleHeading()
    }

    private val quoteClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).toggleQuote()
    }

    private val linkClickListener = View.OnClickListener { view ->
        if (linkLimitReached()) {
            return@OnClickListener
        }
        var partitionId: String? = null
        var url: String? = null
        var text: String? = null
        // Tapping a link view edits that link. Otherwise the link under the current text
        // selection, if any, is edited.
        if (view != null) {
            if (view is KoalaLinkView) {
                url = view.linkData?.url
                text = view.linkData?.text
            } else {
                val currentFocusView = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView
                if (currentFocusView is KoalaEditTextView) {
                    url = currentFocusView.selectionLinkData?.url
                    text = currentFocusView.selectionLinkData?.text
                    // remember the selection of an existing link so it can be replaced
                    if (!url.isNullOrEmpty()) {
                        // The range is recorded only when the selection already carries a URL.
                        // Inserting a new link leaves the previous range untouched.
                        selectionRange = Pair(currentFocusView.selectionStart, currentFocusView.selectionEnd)
                    }
                }
                // This resets to the same unset value the field starts with.
                linkIndex = -1
            }
        }
        // Without a loaded coterie, the link screen is not opened.
        viewModel.coterie?.value?.let { coterie ->
            val identifier = coterie.identifier
            // An empty or missing URL means a new link is being inserted rather than an existing
            // one edited.
            val title = if (url.isNullOrEmpty()) {
                string(R.string.insert_link)
            } else {
                string(R.string.editor_link)
            }
            val linkText = text ?: ""
            val linkUrl = url ?: ""
            val tooManyLinks = findViewById<KoalaRichEditorView>(R.id.editor).hasTooManyLinks()
            // partitionId stays null when no partition is chosen.
            viewModel.partition?.value?.let { partition ->
                partitionId = partition.id
            }
            AddLinkUrlActivity.start(
                this, identifier, title, linkText, linkUrl, tooManyLinks, partitionId, linkRequestCode
            )
        }
    }

    private val videoUrlClickListener = View.OnClickListener { view ->
        var text = ""
        var url = ""
        // For any other view, empty text and URL are passed, so the screen starts blank for a new
        // video.
        if (view is KoalaHtmlVideoView) {
            text = view.linkData.text
            url = view.linkData.url ?: ""
        }
        AddVideoUrlActivity.start(this, viewModel.coterie?.value?.identifier ?: "", text, url)
    }

    private val moreMenuClickListener = View.OnClickListener {
        // This toggles the more menu. Closing it restores the plain icon and hands control back to
        // the editor.
        if (findViewById<RecyclerView>(R.id.recycleMore).isShown) {
            findViewById<AppCompatImageView>(R.id.font_menu_more_icon)
                .setImageDrawable(drawable(R.drawable.svg_editor_more))
            findViewById<RecyclerView>(R.id.recycleMore).visibility = View.GONE
            findViewById<KoalaRichEditorView>(R.id.editor).performClick()
        } else {
            hideSoftKeyboard()
            findViewById<AppCompatImageView>(R.id.font_menu_more_icon)
                .setImageDrawable(drawable(R.drawable.svg_editor_more_color_green))
            findViewById<AppCompatImageView>(R.id.font_menu_more_icon).setColorFilter(themeColor)
            // show the menu once the keyboard has had time to hide
            findViewById<RecyclerView>(R.id.recycleMore).postDelayed({
                findViewById<RecyclerView>(R.id.recycleMore).visibility = View.VISIBLE
            }, 400L)
        }
    }

    private val blockClickListener: View.OnClickListener = BlockClickListener

    private val partitionClickListener = View.OnClickListener {
        selectPartition()
    }

    private val editorListener = object : KoalaRichEditorView.EditorCallbacks.OnEditorChangeListener {
        override fun onStateChanged(state: Int) {
            updateEditorState(state)
        }

        override fun onContentChanged() {
            // Drafts are not auto-saved while a publish is in progress.
            if (viewModel.isPublishing?.value == true) {
                return
            }
            autoSaveDraft()
        }

        override fun onLinkClick(span: KoalaEditTextView.Spans.LinkSpan) {
            // The tapped span is remembered so the result from AddLinkUrlActivity can be applied
            // to it.
            editingLinkSpan = span
            AddLinkUrlActivity.start(
                this@NewEditorActivity,
                viewModel.coterie?.value?.identifier ?: "",
                string(R.string.editor_link),
                span.linkData.text,
                span.linkData.url ?: "",
                findViewById<KoalaRichEditorView>(R.id.editor).hasTooManyLinks(),
                requestCode = linkRequestCode
            )
        }
    }

    private val contentListListener = object : KoalaRichEditorView.EditorCallbacks.OnContentListListener {
        override fun onContentListChanged(list: List<String>) {
            // This replaces the cached content with the editor's latest list instead of appending
            // to it.
            tempContentList.clear()
            tempContentList.addAll(list)
            // The cached list is now current with the editor.
            needSyncContent = false
        }
    }

    private val extChangeListener = object : KoalaExtView.Callbacks.OnExtChangedListener {
        override fun onChanged() {
            refreshPublishState()
        }
    }

    private val titleFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            findViewById<RelativeLayout>(R.id.menuContain).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.menuContain).visibility = View.VISIBLE
        }
    }

}
