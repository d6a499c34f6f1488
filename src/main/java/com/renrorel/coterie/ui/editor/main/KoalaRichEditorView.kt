package com.renrorel.coterie.ui.editor.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.renrorel.coterie.extension.dpToPx as dp
import android.widget.ScrollView
import com.renrorel.coterie.model.LinkData
import com.renrorel.coterie.ui.editor.TextWatcherData
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.widget.EnableScrollView
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.ui.mall.model.GoodsInfo

/**
 * The rich text editor: a scrolling column of paragraph blocks (KoalaEditTextView) and attachment
 * blocks (images, videos, audio, files, links, votes, goods). An attachment goes in after the block
 * that has the focus and a fresh paragraph follows it; html() is the post body.
 */
class KoalaRichEditorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /** Listeners of blocks' taps, each told the tapped block's index. */
    interface EditorCallbacks {
        interface ImageCallback { fun onImageClick(index: Int) }
        interface VideoCallback { fun onVideoClick(index: Int) }
        interface HtmlVideoCallback { fun onHtmlVideoClick(index: Int) }
        interface AudioCallback { fun onAudioClick(index: Int) }
        interface FileCallback { fun onFileClick(index: Int) }
        interface LinkCallback { fun onLinkClick(index: Int) }
        interface ContentCallback
        interface ClickCallback { fun onContentClick(witch: KBaseView) }
        interface EditorActionListener {
            fun onFocusChanged(index: Int)
            fun onAtClick()
            fun onLinkSpanClick(span: KoalaEditTextView.Spans.LinkSpan)
        }
        interface TopicChangeListener { fun onTopicsChanged(list: List<String>) }

        /** A paragraph's text and selection as they change. */
        interface OnEditTextChangedListener {
            fun beforeTextChanged(text: String, start: Int, count: Int, after: Int, textWatcherData: TextWatcherData)
            fun onTextChanged(text: String, start: Int, before: Int, count: Int, textWatcherData: TextWatcherData)
            fun afterTextChanged(text: String, textWatcherData: TextWatcherData)
            /** Backspace in an empty paragraph. */
            fun onKeyback(text: CharSequence, textWatcherData: TextWatcherData)
            /** The selection, with the paragraph's html and the selected text. */
            fun onSelectionChange(start: Int, end: Int, html: String, text: String)
            fun onContentChanged(text: String, textWatcherData: TextWatcherData)
        }

        /** The screen's part in inserting blocks: the limit and the inserts it starts. */
        interface OnNewContentListener {
            fun atMax(): Int
            fun addVoteInsertClickListener(editor: EditorView)
            fun addGoodsInsertClickListener(editor: EditorView)
            fun addFilesInsertClickListener(editor: EditorView)
            fun addLinkInsertClickListener(editor: EditorView)
            fun addTopicInsertClickListener(editor: EditorView)
        }

        interface OnEditorChangeListener {
            fun onStateChanged(state: Int)
            fun onContentChanged()
            fun onLinkClick(span: KoalaEditTextView.Spans.LinkSpan)
        }

        interface OnContentListListener { fun onContentListChanged(list: List<String>) }
    }

    /** The same taps under the names the dialog-opening screens use. */
    interface Callbacks {
        interface OnImageClickListener { fun showImageDialog(index: Int) }
        interface OnVideoClickListener { fun showVideoDialog(index: Int) }
        interface OnHtmlVideoClickListener { fun showHtmlVideoDialog(index: Int) }
        interface OnAudioClickListener { fun showAudioDialog(index: Int) }
        interface OnFileClickListener { fun showFileDialog(index: Int) }
        interface OnLinkClickListener { fun showLinkDialog(index: Int) }
    }

    val scrollView = EnableScrollView(context)
    val editorContainer = EditorContainer(context)

    /** The post's title above the blocks, as high as the scroll view takes a title to be; shown once one is set. */
    val titleView = EditText(context).apply {
        background = null
        maxLines = 1
        visibility = GONE
    }
    private val listeners = HashMap<Class<*>, Any>()
    private var editable = true
    private var sorting = false
    private var hint: CharSequence? = null
    var currentFocusView: View? = null
        private set
    val recentFocusEdit: KoalaEditTextView?
        get() = currentFocusView as? KoalaEditTextView ?: allViews.filterIsInstance<KoalaEditTextView>().lastOrNull()

    init {
        scrollView.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, 51f.dp()))
            addView(editorContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addParagraph(editorContainer.childCount, "")
    }

    val allViews: List<View> get() = (0 until editorContainer.childCount).map { editorContainer.getChildAt(it) }
    fun getImageCount(): Int = allViews.count { it is KoalaImageView }
    fun getVideoCount(): Int = allViews.count { it is KoalaVideoView }
    fun getAudioCount(): Int = allViews.count { it is KoalaAudioView }
    fun getFileCount(): Int = allViews.count { it is KoalaFileView }
    fun getVoteCount(): Int = allViews.count { it is KoalaVoteView }
    fun getGoodsCount(): Int = allViews.count { it is KoalaGoodsView }
    fun getHtmlVideoCount(): Int = allViews.count { it is KoalaHtmlVideoView }
    fun getLinkCardCount(): Int = allViews.count { it is KoalaLinkView && it !is KoalaHtmlVideoView }
    val allAudioViews: List<KoalaAudioView> get() = allViews.filterIsInstance<KoalaAudioView>()

    /** The text of all paragraphs, without markup. */
    fun getDesc(): String = allViews.filterIsInstance<KoalaEditTextView>().joinToString("\n") { it.content }.trim()
    val content: String get() = html()
    fun getCharactersCount(): Int = allViews.filterIsInstance<KoalaEditTextView>().sumOf { it.content.length }

    fun html(): String = allViews.filterIsInstance<KBaseView>().joinToString("") { it.html() }

    fun getViewAt(index: Int): View? = if (index in 0 until editorContainer.childCount) editorContainer.getChildAt(index) else null
    fun findItem(index: Int): View? = getViewAt(index)
    fun getBlock(index: Int): View? = getViewAt(index)
    fun getExtView(index: Int): View? = getViewAt(index)

    fun hasTooManyLinks(): Boolean = getLinkCardCount() >= 10
    fun isGoodsLimitReached(): Boolean = getGoodsCount() >= 1

    fun setOnImageClickListener(l: Any) { listeners[EditorCallbacks.ImageCallback::class.java] = l }
    fun setOnVideoClickListener(l: Any) { listeners[EditorCallbacks.VideoCallback::class.java] = l }
    fun setOnHtmlVideoClickListener(l: Any) { listeners[EditorCallbacks.HtmlVideoCallback::class.java] = l }
    fun setOnAudioClickListener(l: Any) { listeners[EditorCallbacks.AudioCallback::class.java] = l }
    fun setOnFileClickListener(l: Any) { listeners[EditorCallbacks.FileCallback::class.java] = l }
    fun setOnLinkClickListener(l: Any) { listeners[EditorCallbacks.LinkCallback::class.java] = l }
    fun setOnVoteClickListener(l: Any) { listeners[KoalaVoteView::class.java] = l }
    fun setOnGoodsClickListener(l: Any) { listeners[KoalaGoodsView::class.java] = l }

    private fun onBlockClick(v: View) {
        if (sorting) return
        val i = editorContainer.indexOfChild(v)
        when (v) {
            is KoalaImageView -> listeners[EditorCallbacks.ImageCallback::class.java].let {
                (it as? EditorCallbacks.ImageCallback)?.onImageClick(i); (it as? Callbacks.OnImageClickListener)?.showImageDialog(i)
            }
            is KoalaVideoView -> listeners[EditorCallbacks.VideoCallback::class.java].let {
                (it as? EditorCallbacks.VideoCallback)?.onVideoClick(i); (it as? Callbacks.OnVideoClickListener)?.showVideoDialog(i)
            }
            is KoalaAudioView -> listeners[EditorCallbacks.AudioCallback::class.java].let {
                (it as? EditorCallbacks.AudioCallback)?.onAudioClick(i); (it as? Callbacks.OnAudioClickListener)?.showAudioDialog(i)
            }
            is KoalaFileView -> listeners[EditorCallbacks.FileCallback::class.java].let {
                (it as? EditorCallbacks.FileCallback)?.onFileClick(i); (it as? Callbacks.OnFileClickListener)?.showFileDialog(i)
            }
            is KoalaHtmlVideoView -> listeners[EditorCallbacks.HtmlVideoCallback::class.java].let {
                (it as? EditorCallbacks.HtmlVideoCallback)?.onHtmlVideoClick(i); (it as? Callbacks.OnHtmlVideoClickListener)?.showHtmlVideoDialog(i)
            }
            is KoalaLinkView -> listeners[EditorCallbacks.LinkCallback::class.java].let {
                (it as? EditorCallbacks.LinkCallback)?.onLinkClick(i); (it as? Callbacks.OnLinkClickListener)?.showLinkDialog(i)
            }
            is KoalaVoteView, is KoalaGoodsView ->
                (listeners[v.javaClass] as? EditorCallbacks.ClickCallback)?.onContentClick(v as KBaseView)
        }
    }

    private var textListener: EditorCallbacks.OnEditTextChangedListener? = null
    private var newContentListener: EditorCallbacks.OnNewContentListener? = null

    fun setOnEditTextChangedListener(l: EditorCallbacks.OnEditTextChangedListener?) { textListener = l }
    fun setOnNewContentListener(l: EditorCallbacks.OnNewContentListener?) { newContentListener = l }

    private fun watch(edit: KoalaEditTextView) {
        fun data() = TextWatcherData(editorContainer.indexOfChild(edit))
        edit.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                textListener?.beforeTextChanged(s.toString(), start, count, after, data())
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textListener?.onTextChanged(s.toString(), start, before, count, data())
            }
            override fun afterTextChanged(s: android.text.Editable?) {
                textListener?.afterTextChanged(s.toString(), data())
                textListener?.onContentChanged(s.toString(), data())
            }
        })
        edit.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_DEL && event.action == android.view.KeyEvent.ACTION_DOWN && edit.length() == 0)
                textListener?.onKeyback(edit.content, data())
            false
        }
        edit.onSelection = { start, end ->
            val t = edit.text?.toString() ?: ""
            textListener?.onSelectionChange(start, end, edit.html(), if (start in 0..end && end <= t.length) t.substring(start, end) else "")
        }
    }

    private fun addParagraph(at: Int, text: CharSequence): KoalaEditTextView {
        val edit = KoalaEditTextView(context).apply {
            setText(text)
            background = null
            isEnabled = editable
            if (at == 0) this@KoalaRichEditorView.hint?.let { setHint(it) }
            setOnFocusChangeListener { v, has -> if (has) currentFocusView = v }
        }
        editorContainer.addView(edit, at.coerceIn(0, editorContainer.childCount))
        watch(edit)
        return edit
    }

    /** In sort mode a block follows the finger up or down the column, to the place of the block under it (below a theme's title). */
    private val sortTouch = OnTouchListener { v, e ->
        if (!sorting) return@OnTouchListener false
        if (e.actionMasked == android.view.MotionEvent.ACTION_MOVE) {
            val y = v.top + e.y
            val to = (allViews.indexOfFirst { y < it.bottom }.takeIf { it >= 0 } ?: (editorContainer.childCount - 1))
                .coerceAtLeast(if (extView != null) 1 else 0)
            if (to != editorContainer.indexOfChild(v)) {
                editorContainer.removeView(v)
                editorContainer.addView(v, to)
            }
        }
        true
    }

    /** Puts a block after the focused block (or at the end) and a paragraph after it. */
    private fun insertBlock(block: View) {
        val focus = currentFocusView
        val at = if (focus != null && focus.parent === editorContainer) editorContainer.indexOfChild(focus) + 1 else editorContainer.childCount
        block.setOnClickListener { onBlockClick(it) }
        block.setOnTouchListener(sortTouch)
        editorContainer.addView(block, at)
        if (editorContainer.getChildAt(at + 1) !is KoalaEditTextView) addParagraph(at + 1, "")
    }

    fun insertImage(fileData: FileData, vararg flags: Boolean) = insertBlock(KoalaImageView(context, fileData))
    fun insertImages(list: List<FileData>, vararg flags: Boolean) =
        (if (currentFocusView?.parent === editorContainer) list.asReversed() else list).forEach { insertImage(it) }
    fun insertVideo(fileData: FileData, vararg flags: Boolean) = insertBlock(KoalaVideoView(context, fileData))
    fun insertAudio(fileData: FileData, vararg flags: Boolean) = insertBlock(KoalaAudioView(context, fileData))
    fun insertFile(fileData: FileData, vararg flags: Boolean) = insertBlock(KoalaFileView(context, fileData))
    fun insertLink(linkData: LinkData, vararg flags: Boolean) = insertBlock(KoalaLinkView(context, linkData))
    fun insertVideoLink(linkData: LinkData, vararg flags: Boolean) = insertBlock(KoalaHtmlVideoView(context, linkData))
    fun insertVote(vote: Vote) = insertBlock(KoalaVoteView(context, vote))
    fun insertGoods(goods: GoodsInfo) = insertBlock(KoalaGoodsView(context, goods))
    fun addImage(fileData: FileData, vararg flags: Boolean) = insertImage(fileData)
    fun addImages(list: List<FileData>, vararg flags: Boolean) = insertImages(list)
    fun appendImage(fileData: FileData, vararg flags: Boolean) = insertImage(fileData)
    fun addVideo(fileData: FileData, vararg flags: Boolean) = insertVideo(fileData)
    fun addAudio(fileData: FileData, vararg flags: Boolean) = insertAudio(fileData)
    fun addFile(fileData: FileData, vararg flags: Boolean) = insertFile(fileData)
    fun addLink(linkData: LinkData, vararg flags: Boolean) = insertLink(linkData)
    fun addParsedLink(linkData: LinkData, vararg flags: Boolean) = insertVideoLink(linkData)

    /** Types text at the cursor of the focused paragraph. */
    fun insertText(text: String) {
        val edit = recentFocusEdit ?: addParagraph(editorContainer.childCount, "")
        val e = edit.text ?: return
        val at = edit.selectionStart.takeIf { it >= 0 } ?: e.length
        e.insert(at, text)
    }

    fun insertMention(mention: MentionSpan) = insertText("@" + mention.text)

    /** Puts a paragraph holding the html's text at index. */
    fun insertHtml(html: String, index: Int) {
        addParagraph(index, android.text.Html.fromHtml(html))
    }

    /** Styles of the focused paragraph: the list goes none, ordered, bulleted; the heading none, 1, 2. */
    fun onListClick() {
        recentFocusEdit?.let { it.setList((it.listStyle() + 1) % 3) }
    }

    fun onHeadingClick() {
        recentFocusEdit?.let { it.setHeading((it.headingLevel() + 1) % 3) }
    }

    /** Bold, italic, underline and strike-through style the selected text; a second tap takes the style off. */
    fun toggleBold() = toggleSpan({ it is android.text.style.StyleSpan && it.style == android.graphics.Typeface.BOLD }) {
        android.text.style.StyleSpan(android.graphics.Typeface.BOLD)
    }

    fun toggleItalic() = toggleSpan({ it is android.text.style.StyleSpan && it.style == android.graphics.Typeface.ITALIC }) {
        android.text.style.StyleSpan(android.graphics.Typeface.ITALIC)
    }

    fun onUnderlineClick() = toggleSpan({ it is android.text.style.UnderlineSpan }) { android.text.style.UnderlineSpan() }

    fun toggleStrikethrough() = toggleSpan({ it is android.text.style.StrikethroughSpan }) { android.text.style.StrikethroughSpan() }

    /** Makes the focused paragraph a quote, or a plain paragraph again. */
    fun toggleQuote() {
        recentFocusEdit?.let { it.setQuote(!it.isQuote()) }
    }

    private fun toggleSpan(isStyle: (Any) -> Boolean, make: () -> Any) {
        val edit = recentFocusEdit ?: return
        val e = edit.text ?: return
        val start = edit.selectionStart
        val end = edit.selectionEnd
        if (start < 0 || end <= start) return
        val spans = e.getSpans(start, end, Any::class.java).filter(isStyle)
        if (spans.isNotEmpty()) spans.forEach { e.removeSpan(it) }
        else e.setSpan(make(), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** While blocks are being put in order, their text can't be edited and a tap opens no block's menu; setSortMode() is back to writing. */
    fun setSortMode(on: Boolean = false) {
        sorting = on
        setEditable(!on)
    }

    /** Removes the block at index; the paragraphs around it are joined. */
    fun deleteView(index: Int) {
        val v = getViewAt(index) ?: return
        if (v is KoalaEditTextView) return
        editorContainer.removeViewAt(index)
        val before = getViewAt(index - 1) as? KoalaEditTextView
        val after = getViewAt(index) as? KoalaEditTextView
        if (before != null && after != null) {
            if (after.content.isNotEmpty()) before.text?.append("\n")?.append(after.text)
            editorContainer.removeView(after)
            if (currentFocusView === after) currentFocusView = before
        }
    }

    fun deleteView(view: View) = deleteView(editorContainer.indexOfChild(view))
    fun removeImage(index: Int) = deleteView(index)
    fun removeVideo(index: Int) = deleteView(index)
    fun removeHtmlVideo(index: Int) = deleteView(index)
    fun removeAudio(index: Int) = deleteView(index)
    fun removeFile(index: Int) = deleteView(index)
    fun removeLink(index: Int) = deleteView(index)
    fun removeVote(index: Int) = deleteView(index)
    fun removeGoods(index: Int) = deleteView(index)

    /** Empties the editor down to one blank paragraph; the block above the paragraphs (a theme's title, a note's stars) stays. */
    fun clearContent() {
        val ext = extView
        editorContainer.removeAllViews()
        ext?.let { editorContainer.addView(it) }
        currentFocusView = null
        addParagraph(editorContainer.childCount, "")
    }

    fun clear() = clearContent()
    fun reset() = clearContent()

    /** Loads plain text (one paragraph a line) into an empty editor. */
    fun setContent(text: String, replaceTag: Boolean = false) {
        clearContent()
        allViews.filterIsInstance<KoalaEditTextView>().first().setText(
            if (replaceTag) android.text.Html.fromHtml(text).toString().trim() else text
        )
    }

    fun setHint(text: CharSequence?) {
        hint = text
        (getViewAt(0) as? KoalaEditTextView)?.hint = text
    }

    fun hideHint() = setHint(null)

    /** Lays the blocks out and draws them again. */
    fun refresh() {
        requestLayout()
        invalidate()
    }

    /** Whether the paragraphs take typing; a tap on any other block opens its menu either way. */
    fun setEditable(on: Boolean = true) {
        editable = on
        allViews.filterIsInstance<KoalaEditTextView>().forEach { it.isEnabled = on }
    }

    fun requestEditorFocus() {
        recentFocusEdit?.requestFocus()
    }

    /** Drops the blocks, so the view holds nothing once its screen is gone. */
    fun release() {
        editorContainer.removeAllViews()
        listeners.clear()
        currentFocusView = null
    }

    fun setEditorTitle(title: String?) {
        titleView.setText(title)
        titleView.visibility = VISIBLE
    }

    /** The block above the paragraphs, once a punch screen has set one. */
    val extView: KoalaExtView? get() = editorContainer.getChildAt(0) as? KoalaExtView

    private fun ensureExtView(): KoalaExtView = extView ?: KoalaExtView(context).also { editorContainer.addView(it, 0) }

    /** A punch theme: its title above the paragraphs, the callback told of each change. */
    fun setExtData(extData: String?, callback: KoalaExtView.Listeners.ExtViewCallback, focusListener: OnFocusChangeListener?) =
        ensureExtView().showTitle(extData, callback, focusListener)

    /** The title being edited: a punch theme's, else the post's title box. */
    fun getEditThemeTitle(): String = extView?.title ?: titleView.text.toString()

    /** A note being scored: it shows above the paragraphs with the stars for its score. */
    fun bindTopic(identifier: String, topic: Topic?, open: OnClickListener?, listener: KoalaExtView.EditorCallbacks.SizeListener) =
        ensureExtView().showTopic(topic, open, listener)

    /** The stars given in a scoring editor, null in any other. */
    val editScore: String? get() = extView?.score

    /** The hint of the first paragraph while the editor is empty. */
    var editorHint: CharSequence?
        get() = hint
        set(value) = setHint(value)

    private var placeholder: CharSequence? = null

    fun setPlaceholder(text: CharSequence?) {
        placeholder = text
        showPlaceholder()
    }

    fun showPlaceholder(show: Boolean = true) {
        allViews.filterIsInstance<KoalaEditTextView>().firstOrNull()?.hint = if (show) placeholder ?: hint else null
    }

    fun hidePlaceholder() = showPlaceholder(false)
    fun updateFormat() = showPlaceholder()
    fun checkAttachment() = hidePlaceholder()

    /** Blank vote, goods, file and link blocks at the cursor, each filled in through its block's tap. */
    fun injectVote() = insertVote(Vote())
    fun injectGoods() = insertGoods(GoodsInfo())
    fun injectFile() = insertFile(FileData())
    fun injectLink() = insertLink(LinkData())
    /** The topic as a link block; nothing when no topic is picked. */
    fun injectTopic(topic: Topic?) {
        topic?.let { insertLink(LinkData(title = it.title)) }
    }
    /** The blocks shown again from the top, as after a change from outside. */
    fun recover() = refresh()
}
