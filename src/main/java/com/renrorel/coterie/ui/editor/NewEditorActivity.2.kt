package com.renrorel.coterie.ui.editor

import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.RecycleGridItem
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import com.renrorel.coterie.ui.media.audio.AudioDialog
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.picker.view.TimePickerView
import com.werb.library.MoreAdapter
import java.util.Date
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance

/**
 * Implements each editor callback interface so the rich editor can pass image, video, audio, vote,
 * goods, file and link actions to this one activity.
 */
open class NewEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.ImageListener,
    KoalaRichEditorView.EditorCallbacks.VideoListener,
    KoalaRichEditorView.EditorCallbacks.HtmlVideoListener,
    KoalaRichEditorView.EditorCallbacks.AudioListener,
    KoalaRichEditorView.EditorCallbacks.VoteListener,
    KoalaRichEditorView.EditorCallbacks.GoodsListener,
    KoalaRichEditorView.EditorCallbacks.FileListener,
    KoalaRichEditorView.EditorCallbacks.LinkListener,
    KodeinAware {

    /**
     * The container is built when the activity is constructed and keeps a reference to it, so it
     * must not be kept alive beyond the activity.
     */
    override val kodein: Kodein = Kodein {
        // Inside the Kodein builder a plain this refers to the builder, so the labelled
        // this@NewEditorActivity is needed to bind the activity itself. Every lookup of
        // NewEditorActivity from this container returns this same instance.
        bind<NewEditorActivity>() with instance(this@NewEditorActivity)
    }

    private var dropDraftDialog: AskDialog? = null

    private var hasChanges = false

    private var enabled = true

    private var isKeyboardVisible = false

    /**
     * All position fields start at -1, a value no 0-based index can take, so the starting state
     * cannot be confused with a real position.
     */
    private var imageIndex = -1
    private var selectionStart = -1
    private var selectionEnd = -1
    private var voteIndex = -1
    private var goodsIndex = -1
    private var audioIndex = -1
    private var editorStateIndex = -1
    private var linkIndex = -1

    /**
     * Both ends of the range start at the same -1 as the single position fields.
     */
    private var selectionRange: Pair<Int, Int> = -1 to -1

    private var formatKind: KoalaEditTextView.Format.Kind? = null

    /**
     * Starts as an empty string rather than null, so it can be read without a null check.
     */
    private var draftText: String = ""

    /**
     * Each dialog is built on first access and the same instance is returned on every later
     * access, so showing it again reuses one object.
     */
    private val imageDialog: ListDialog by lazy { ListDialog() }

    private val videoDialog: ListDialog by lazy { ListDialog() }

    private val htmlVideoDialog: ListDialog by lazy { ListDialog() }

    private val audioDialog: ListDialog by lazy { ListDialog() }

    private val voteDialog: ListDialog by lazy { ListDialog() }

    private val goodsDialog: ListDialog by lazy { ListDialog() }

    private val fileDialog: ListDialog by lazy { ListDialog() }

    private val linkDialog: ListDialog by lazy { ListDialog() }

    private val menuDialog: ListDialog by lazy { ListDialog() }

    private val audioRecordDialog: AudioDialog by lazy { AudioDialog() }

    private var uploadErrorDialog: AskDialog? = null

    private val draftDialog: ListDialog by lazy { ListDialog() }

    private var confirmDialog: AskDialog? = null

    /**
     * The adapter is created on first access, one per activity.
     */
    private val labelAdapter: MoreAdapter by lazy { MoreAdapter() }

    private var banned: Boolean = false

    private val indexFiles: List<Int> by lazy { mutableListOf<Int>() }

    private val indexVotes: List<Int> by lazy { mutableListOf<Int>() }

    private val tempContentList: List<String> by lazy { mutableListOf<String>() }

    private val bannedWords: List<String> = emptyList()

    private var editorOption: EditorOptions? = null

    private val defaultClickListener: View.OnClickListener = View.OnClickListener { }

    private val htmlChangedCallback: (String) -> Unit = { }

    /**
     * Deferred with lazy because property initializers run while the activity is being
     * constructed, before it has a base context, so looking up the color then would fail. The
     * first read must come after the activity is attached.
     */
    private val themeColor: Int by lazy { ContextCompat.getColor(this, R.color.font_dark) }

    /**
     * These grid items are likewise created on first access and reused after that.
     */
    private val moreAtItem: RecycleGridItem by lazy { RecycleGridItem() }

    private val morePunchItem: RecycleGridItem by lazy { RecycleGridItem() }

    private val moreVoteItem: RecycleGridItem by lazy { RecycleGridItem() }

    private val moreGoodsItem: RecycleGridItem by lazy { RecycleGridItem() }

    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
        }
    }

    private val dataListener = object {
        fun callback(view: View, content: String) {
        }
    }

    private val createPunchThemeEvent: CreatePunchThemeEvent by lazy { CreatePunchThemeEvent() }

    private var draftDate: Date? = null

    private var timePicker: TimePickerView? = null

    private var floatEnabled: Boolean = false

    private val atClickListener: View.OnClickListener = View.OnClickListener { }

    private val addLabelClickListener: com.werb.library.a.a_2 = object : com.werb.library.a.a_2() {}

    private val labelClickListener: com.werb.library.a.a_2 = object : com.werb.library.a.a_2() {}

    private val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {}

    private val bottomDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {}

    private val cancelEditCoterieClick: View.OnClickListener = View.OnClickListener { }

    private val cancelNewPostClick: View.OnClickListener = View.OnClickListener { }

    private val cancelPunchClick: View.OnClickListener = View.OnClickListener { }

    private val cancelPunchThemeClick: View.OnClickListener = View.OnClickListener { }

    private val cancelEditPostClick: View.OnClickListener = View.OnClickListener { }

    private val fontIconClickListener: View.OnClickListener = View.OnClickListener { }

    private val coterieSubmitListener: View.OnClickListener = View.OnClickListener { }

    private val formatClickListener: View.OnClickListener = View.OnClickListener { }

    private val atUserClickListener: View.OnClickListener = View.OnClickListener { }

    private val fileClick: View.OnClickListener = View.OnClickListener { }

    private val imageClick: View.OnClickListener = View.OnClickListener { }

    private val leftClickListener: View.OnClickListener = View.OnClickListener { }

    private val audioClick: View.OnClickListener = View.OnClickListener { }

    private val h1Click: View.OnClickListener = View.OnClickListener { }

    private val h2Click: View.OnClickListener = View.OnClickListener { }

    private val boldListener: View.OnClickListener = View.OnClickListener { }

    private val boldClick: View.OnClickListener = View.OnClickListener { }

    private val alignListener: View.OnClickListener = View.OnClickListener { }

    private val clearFormatListener: View.OnClickListener = View.OnClickListener { }

    private val insertLinkListener: View.OnClickListener = View.OnClickListener { }

    private val insertVideoListener: View.OnClickListener = View.OnClickListener { }

    private val moreClick: View.OnClickListener = View.OnClickListener { }

    private val coverClick: View.OnClickListener = View.OnClickListener { }

    private val fontIconClick: View.OnClickListener = View.OnClickListener { }

    private val editTextChangeListener = object {
        fun callback(view: View?, content: String) {
        }
    }

    private val newContentListener = object {
        fun callback(it: Pair<HashMap<Int, HashMap<String, String?>>, String>) {
        }
    }

    private var isFinish: Boolean = false

    private val extViewCallback = object {
        fun callback(position: String, id: String) {
        }
    }

    private val focusChangeListener: View.OnFocusChangeListener = View.OnFocusChangeListener { _, _ -> }
}
