package com.renrorel.coterie.ui.editor

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.extension.spToPx as getTextSizePx
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.coroutines.launch
import org.kodein.di.KodeinAware

/**
 * An open activity that serves as the rich editor's click callbacks for files, images, video,
 * audio, links, HTML video, goods and votes. It also binds mode-specific actions to the toolbar
 * views.
 */
open class NewEditorActivity : AbsKeyBoardActivity(),
        KoalaRichEditorView.EditorCallbacks.OnFileClickListener,
        KoalaRichEditorView.EditorCallbacks.OnImageClickListener,
        KoalaRichEditorView.EditorCallbacks.OnVideoClickListener,
        KoalaRichEditorView.EditorCallbacks.OnAudioClickListener,
        KoalaRichEditorView.EditorCallbacks.OnLinkClickListener,
        KoalaRichEditorView.EditorCallbacks.OnHtmlVideoClickListener,
        KoalaRichEditorView.EditorCallbacks.OnGoodsClickListener,
        KoalaRichEditorView.EditorCallbacks.OnVoteClickListener,
        KodeinAware {

    /**
     * Becomes true on the first text-change callback, including one that empties the content.
     */
    private var hasUnsavedChanges = false
    private var askDialog: AskDialog? = null
    private var confirmAskDialog: AskDialog? = null
    private var startIndex = -1
    private var endIndex = -1

    /**
     * The Lazy handle is kept alongside the delegate so isInitialized() can be checked without
     * creating the instance.
     */
    private val draftDialogLazy: Lazy<AskDialog> = lazy { AskDialog(this) }
    val draftDialog by draftDialogLazy

    private val labelAdapterLazy: Lazy<LabelAdapter> = lazy { LabelAdapter() }
    val labelAdapter by labelAdapterLazy

    private val indexFilesLazy: Lazy<HashMap<Int, FileRes>> = lazy { HashMap<Int, FileRes>() }
    val indexFiles by indexFilesLazy

    private val toolbarClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.menu_cover,
            R.id.publish -> {
                // Only the COTERIE and EDIT_COTERIE editor types act on this click; any other type
                // ignores it.
                if (currentEditorType() == EditorTypes.COTERIE) {
                    showPublishDialog()
                } else if (currentEditorType() == EditorTypes.EDIT_COTERIE) {
                    // Assigning LiveData.value must happen on the main thread, and click listeners
                    // already run there.
                    mEditorOptionImpl.getSaveLiveData()?.value = findViewById<EditorView>(R.id.editor)
                }
            }
        }
    }

    /**
     * Every call marks the content as changed, even a call that empties it. Text starting with "#"
     * goes to tag detection, and text starting with "@" goes to mention detection. An empty string
     * clears tag detection with "" but leaves mention detection as it was. Any other text touches
     * neither LiveData. The length update always runs.
     */
    private val textChangeCallback: (text: String) -> Unit = { str ->
        hasUnsavedChanges = true
        if (str.startsWith("#")) {
            mEditorOptionImpl.getDetectTagLiveData()?.value = str
        } else if (str.startsWith("@")) {
            mEditorOptionImpl.getDetectAtLiveData()?.value = str
        } else if (str.isNullOrEmpty()) {
            mEditorOptionImpl.getDetectTagLiveData()?.value = ""
        }
        updateContentLength(str)
    }

    private val addAtClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).injectAt()
    }

    private val addPunchClickListener = View.OnClickListener {
        // The topic value is passed as-is and may be null when no topic is selected.
        findViewById<EditorView>(R.id.editor).injectTopic(
                mEditorOptionImpl.getTopicLiveData()?.value
        )
    }

    private val addVoteClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).injectVote()
    }

    private val addGoodsClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).injectGoods()
    }

    private val addFileClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).injectFile()
    }

    private val addLinkClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).injectLink()
    }

    /**
     * The checks run in order: a topic must be set, then the content must be publishable. When it
     * isn't publishable, content shorter than the minimum gets the minimum-length toast, and
     * anything else gets the maximum-length toast. Only publishable content reaches the publish
     * LiveData.
     */
    private val addMenuClickListener = View.OnClickListener {
        if (mEditorOptionImpl.getTopicLiveData()?.value == null) {
            toast("请先选择圈子")
            return@OnClickListener
        }
        if (!mEditorOptionImpl.isPublishable()) {
            if (findViewById<EditorView>(R.id.editor).getContent().length < mEditorOptionImpl.getMinContentLength()) {
                toast(R.string.editor_notes_limit)
                return@OnClickListener
            }
            if (!mEditorOptionImpl.isPublishable()) {
                toast("内容不超过${mEditorOptionImpl.getMaxContentLength()}字")
                return@OnClickListener
            }
            return@OnClickListener
        }
        mEditorOptionImpl.getPublishLiveData()?.value = findViewById<EditorView>(R.id.editor)
    }

    private val addAudioClickListener = View.OnClickListener {
        // Only a null title is rejected; an empty title passes through.
        if (mEditorOptionImpl.getTitleLiveData()?.value == null) {
            toast("标题不能为空")
            return@OnClickListener
        }
        mEditorOptionImpl.getPublishLiveData()?.value = findViewById<EditorView>(R.id.editor)
    }

    private val addVideoClickListener = View.OnClickListener {
        // In this mode the publish LiveData receives the punch theme value rather than the editor
        // view, so its observers see a different payload here.
        mEditorOptionImpl.getPublishLiveData()?.value = mEditorOptionImpl.getPunchThemeLiveData()?.value
    }

    private val addHtmlVideoClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).showCover()
    }

    private val addDraftClickListener = View.OnClickListener {
    }

    private val closeClickListener = View.OnClickListener {
        finish()
    }

    private val saveClickListener = View.OnClickListener {
        mEditorOptionImpl.getSaveLiveData()?.value = findViewById<EditorView>(R.id.editor)
    }

    private val publishClickListener = View.OnClickListener {
        applyH1()
    }

    private val undoClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).undo()
    }

    private val redoClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).redo()
    }

    private val boldClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).setBold()
    }

    private val italicClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).setItalic()
    }

    private val underlineClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).setUnderline()
    }

    private val alignClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).setAlign()
    }

    private val quoteClickListener = View.OnClickListener {
        applyQuote()
    }

    private val codeClickListener = View.OnClickListener {
        findViewById<EditorView>(R.id.editor).applyCode()
    }

    private val headingClickListener = View.OnClickListener {
        applyHeading()
    }

    private val textWatcher = EditTextChangeListener()
    private val keyboardListener = NewContentListener()

    /**
     * setup requires a focus listener; this one ignores every focus change.
     */
    private val focusChangeListener = View.OnFocusChangeListener { _, _, -> }

    /**
     * This must be assigned before any listener or setup method runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mEditorOptionImpl: EditorOptions

    /**
     * Each setup method rebinds the publish and cancel views. A view holds a single
     * OnClickListener, so whichever mode runs last decides what those views do.
     */
    private fun setupPublishMode() {
        findViewById<AppCompatTextView>(R.id.publish).text = getStringCompat(this, R.string.finish)
        findViewById<AppCompatTextView>(R.id.editor_title).text = mEditorOptionImpl.getTitleLiveData()?.value
        // The size is converted to pixels first and passed as COMPLEX_UNIT_PX, so the TextView
        // applies it without scaling it again.
        findViewById<AppCompatTextView>(R.id.editor_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizePx(this, 17f))
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(addMenuClickListener)
        findViewById<RelativeLayout>(R.id.cancel).setOnClickListener(addPunchClickListener)
    }

    private fun setupEditPostMode() {
        findViewById<AppCompatTextView>(R.id.editor_title).text = getStringCompat(this, R.string.edit_post)
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.GONE

        // A null coterie or name sets the text to null, which the TextView shows as empty.
        findViewById<EmojiAppCompatTextView>(R.id.identifier).text = mEditorOptionImpl.getCoterieLiveData()?.value?.name
        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(addLinkClickListener)
        findViewById<RelativeLayout>(R.id.cancel).setOnClickListener(addFileClickListener)
    }

    private fun setupPunchMode() {
        findViewById<AppCompatTextView>(R.id.publish).text = getStringCompat(this, R.string.punch)
        findViewById<AppCompatTextView>(R.id.editor_title).text = getStringCompat(this, R.string.editor_punch_note)
        findViewById<AppCompatTextView>(R.id.editor_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizePx(this, 17f))
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvPunchThemeDate).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvPunchThemeText).text = getStringCompat(this, R.string.punch_today_theme)
        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(addAudioClickListener)
        findViewById<RelativeLayout>(R.id.cancel).setOnClickListener(addVoteClickListener)
        findViewById<RelativeLayout>(R.id.editorTitlePunch).setOnClickListener(toolbarClickListener)
    }

    /**
     * This matches the edit-post setup, except that the cancel view inserts a mention instead of a
     * file.
     */
    private fun setupEditCoterieMode() {
        findViewById<AppCompatTextView>(R.id.editor_title).text = getStringCompat(this, R.string.edit_post)
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.GONE

        findViewById<EmojiAppCompatTextView>(R.id.identifier).text = mEditorOptionImpl.getCoterieLiveData()?.value?.name
        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(addLinkClickListener)
        findViewById<RelativeLayout>(R.id.cancel).setOnClickListener(addAtClickListener)
    }

    private fun setupPunchThemeMode() {
        findViewById<AppCompatTextView>(R.id.publish).text = getStringCompat(this, R.string.photo_save)
        findViewById<AppCompatTextView>(R.id.editor_title).text = getStringCompat(this, R.string.editor_punch_theme_add)
        findViewById<AppCompatTextView>(R.id.editor_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizePx(this, 17f))
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.VISIBLE

        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(addVideoClickListener)
        findViewById<RelativeLayout>(R.id.cancel).setOnClickListener(addGoodsClickListener)
    }

    private fun initTopicFontMenu() {

        findViewById<AppCompatImageView>(R.id.image).background = getDrawableCompat(this, R.drawable.svg_font_image)
        findViewById<AppCompatImageView>(R.id.video).background = getDrawableCompat(this, R.drawable.svg_font_video)
        findViewById<AppCompatImageView>(R.id.audio).background = getDrawableCompat(this, R.drawable.svg_font_audio)
        findViewById<AppCompatImageView>(R.id.file).background = getDrawableCompat(this, R.drawable.svg_file)
        findViewById<AppCompatImageView>(R.id.link).background = getDrawableCompat(this, R.drawable.svg_editor_link)

        findViewById<AppCompatImageView>(R.id.font_menu_more_icon).setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_more))
        findViewById<AppCompatTextView>(R.id.font_menu_more_text).text = getStringCompat(this, R.string.more)
        
        findViewById<View>(R.id.menu_cover).setOnClickListener(codeClickListener)

        findViewById<View>(R.id.font_icon_container).setOnClickListener(headingClickListener)
        // Shifts the font menu horizontally by the navigation inset returned from
        // LogUtils.getNavigationInset.
        findViewById<View>(R.id.font_menu).translationX = LogUtils.getNavigationInset(this)
        findViewById<View>(R.id.image_container).setOnClickListener(addDraftClickListener)
        findViewById<View>(R.id.video_contain).setOnClickListener(closeClickListener)
        findViewById<View>(R.id.audio_contain).setOnClickListener(saveClickListener)
        findViewById<View>(R.id.file_container).setOnClickListener(addHtmlVideoClickListener)
        findViewById<View>(R.id.link_container).setOnClickListener(alignClickListener)
        findViewById<View>(R.id.more_container).setOnClickListener(quoteClickListener)
        findViewById<View>(R.id.h1_container).setOnClickListener(publishClickListener)
        findViewById<View>(R.id.h2_container).setOnClickListener(undoClickListener)
        findViewById<View>(R.id.gravity_container).setOnClickListener(redoClickListener)
        findViewById<View>(R.id.bold_container).setOnClickListener(boldClickListener)
        findViewById<View>(R.id.block_quote_container).setOnClickListener(italicClickListener)
        findViewById<View>(R.id.paragraph_container).setOnClickListener(underlineClickListener)

        // The text and content listeners are attached before setup and resetContent, so any
        // callback those calls fire is already delivered.
        val editor = findViewById<KoalaRichEditorView>(R.id.editor)

        editor.setOnEditTextChangedListener(this.textWatcher)
        editor.setOnNewContentListener(this.keyboardListener)

        editor.setOnImageClickListener(this)
        editor.setOnVideoClickListener(this)
        editor.setOnAudioClickListener(this)
        editor.setOnFileClickListener(this)
        editor.setOnLinkClickListener(this)
        editor.setOnHtmlVideoClickListener(this)
        editor.setOnVoteClickListener(this)
        editor.setOnGoodsClickListener(this)

        // The editor starts from an empty string, and its content is then reset.
        editor.setup("", textChangeCallback, focusChangeListener)
        editor.resetContent()
        // lifecycleScope cancels this coroutine when the activity is destroyed, so the load never
        // outlives it.
        lifecycleScope.launch {
            loadTopicFontMenu()
        }
    }

    /**
     * 编辑文本监听
     */
    private inner class EditTextChangeListener : KoalaRichEditorView.EditorCallbacks.OnEditTextChangedListener {
        /**
         * Only selection changes are handled; the other text callbacks do nothing.
         */
        override fun afterTextChanged(text: String, textWatcherData: TextWatcherData) = Unit
        override fun onKeyback(text: CharSequence, textWatcherData: TextWatcherData) = Unit
        override fun beforeTextChanged(text: String, start: Int, count: Int, after: Int, textWatcherData: TextWatcherData) = Unit
        override fun onTextChanged(text: String, start: Int, before: Int, count: Int, textWatcherData: TextWatcherData) = Unit

        /**
         * Editor 中选中的文字
         */
        override fun onSelectionChange(start: Int, end: Int, html: String, text: String) {
            with(this@NewEditorActivity) {
                // A negative start or a collapsed selection (start == end) hides the format panel.
                // Only a real range shows the panel and refreshes the icons below.
                if (start < 0 || start == end) {
                    mMenuPlaneView.toggle(false)
                } else {
                    showFont()
                    // Each state check first strips the selected plain text out of the HTML, so
                    // only the surrounding markup is tested. For example, html "<h1>Hi</h1>" with
                    // text "Hi" becomes "<h1></h1>", which contains "<h1>". The match is literal,
                    // so a tag with attributes such as "<h1 class=x>" does not light the icon.
                    mMenuPlaneView.findViewById<ImageView>(R.id.h1).setImageDrawable(
                        if (html.replace(text, "").contains("<h1>")) getDrawableCompat(this, R.drawable.svg_font_h1_active) else
                            getDrawableCompat(this, R.drawable.svg_font_h1)
                    )

                    mMenuPlaneView.findViewById<ImageView>(R.id.h2).setImageDrawable(
                        if (html.replace(text, "").contains("<h2>")) getDrawableCompat(this, R.drawable.svg_font_h2_active) else
                            getDrawableCompat(this, R.drawable.svg_font_h2)
                    )

                    // Bold counts as active for either "<strong>" or "<b>".
                    mMenuPlaneView.findViewById<ImageView>(R.id.bold).setImageDrawable(
                        if (html.replace(text, "").run {
                                contains("<strong>") || contains("<b>")
                            }) getDrawableCompat(this, R.drawable.svg_font_bold_active) else
                            getDrawableCompat(this, R.drawable.svg_font_bold)
                    )

                    mMenuPlaneView.findViewById<ImageView>(R.id.italic).setImageDrawable(
                        if (html.replace(text, "").run {
                                contains("<em>")
                            }) getDrawableCompat(this, R.drawable.svg_font_italic_active) else
                            getDrawableCompat(this, R.drawable.svg_font_italic)
                    )

                    mMenuPlaneView.findViewById<ImageView>(R.id.underline).setImageDrawable(
                        if (html.replace(text, "").contains("<u>")
                        ) getDrawableCompat(this, R.drawable.svg_font_underline_active) else
                            getDrawableCompat(this, R.drawable.svg_font_underline)
                    )

                    // 选择文字时，更多按钮弹窗处理
                    when {
                        // Branches are tried in order and the first match wins, so blockquote
                        // outranks alignment, alignment outranks fav, fav outranks code, and code
                        // outranks del. A theme value other than 1, 2 or 3 leaves the more icon
                        // unchanged.
                        html.replace(text, "").run { contains("<blockquote>") } ->
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_quote_light_active))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_quote_greenish_active))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_quote_dark_active))
                                }
                            }
                        // Left and center alignment both map to the same align icon.
                        html.replace(text, "").run { contains("<left>") } ->
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_light_active))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_greenish_active))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_dark_active))
                                }
                            }
                        html.replace(text, "").run { contains("<center>") } ->
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_light_active))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_greenish_active))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_dark_active))
                                }
                            }
                        html.replace(text, "").run { contains("<fav>") } ->
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_fav_active))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_fav_greenish_active))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_fav_dark_active))
                                }
                            }
                        html.replace(text, "").run { contains("<code>") }
                        -> when (editorBackgroundTheme) {
                            1 -> {
                                moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_code_active))
                            }
                            2 -> {
                                moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_code_greenish_active))
                            }
                            3 -> {
                                moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_code_dark_active))
                            }
                        }

                        // Strikethrough has no icon of its own, so it shows the generic active
                        // "more" icon.
                        html.replace(text, "").run { contains("<del>") } ->
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_active))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_greenish_active))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_dark_active))
                                }
                            }
                        else -> {
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_light))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_greenish))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_dark))
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun onContentChanged(text: String, textWatcherData: TextWatcherData) {
        }
    }

    private inner class NewContentListener : KoalaRichEditorView.EditorCallbacks.OnNewContentListener {
        /**
         * Returns Int.MAX_VALUE, the largest possible Int.
         */
        override fun atMax(): Int {
            return Int.MAX_VALUE
        }

        override fun addVoteInsertClickListener(editor: EditorView) = editor.injectVote()
        override fun addGoodsInsertClickListener(editor: EditorView) = editor.injectGoods()
        override fun addFilesInsertClickListener(editor: EditorView) = editor.injectFile()
        override fun addLinkInsertClickListener(editor: EditorView) = editor.injectLink()
        /**
         * The current topic is passed as-is and is null when none has been selected.
         */
        override fun addTopicInsertClickListener(editor: EditorView) {
            editor.injectTopic(mEditorOptionImpl.getTopicLiveData()?.value)
        }
    }

}
