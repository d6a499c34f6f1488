package com.renrorel.coterie.ui.editor

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.displayUrl
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf as textRes
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaGoodsView
import com.renrorel.coterie.ui.editor.main.KoalaLinkView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.KoalaVoteView
import com.renrorel.coterie.utils.LogUtils.log as logD
import com.renrorel.coterie.widget.card.ActionTextHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.MenuDialog
import java.util.Date

/**
 * Editor screen that receives selection, format and item-click callbacks from KoalaRichEditorView.
 * It offers per-item menus to reorder, edit or delete, plus draft and discard dialogs.
 */
open class NewEditorActivity: AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.OnSelectionChanged,
    KoalaRichEditorView.EditorCallbacks.OnFormatChanged,
    KoalaRichEditorView.EditorCallbacks.OnLinkClick,
    KoalaRichEditorView.EditorCallbacks.OnImageClick,
    KoalaRichEditorView.EditorCallbacks.OnVideoClick,
    KoalaRichEditorView.EditorCallbacks.OnFileClick,
    KoalaRichEditorView.EditorCallbacks.OnAudioClick,
    KoalaRichEditorView.EditorCallbacks.OnVoteClick,
    org.kodein.di.g {

    /**
     * Each dialog is created on first access. initDialog touches all three, so they exist once it
     * has run.
     */
    private val fileDialog by lazy { MenuDialog() }
    private val linkDialog by lazy { MenuDialog() }
    private val menuDialog by lazy { MenuDialog() }

    /**
     * This is lateinit, so reading it before initDialog assigns it throws
     * UninitializedPropertyAccessException. The same applies to uploadErrorDialog.
     */
    private lateinit var dropDraftDialog: AskDialog

    /**
     * This is lateinit. The vote, goods and draft listeners read it, so it must be assigned before
     * any of those rows is tapped.
     */
    private lateinit var editorOption: EditorOptions

    private lateinit var uploadErrorDialog: AskDialog

    private var hasChanges = false

    private var draftText = ""

    private var draftDate: Date? = null

    private var selectionStart = -1
    private var selectionEnd = -1
    private var editorStateIndex = -1
    private var selectionRange: Pair<Int, Int> = -1 to -1

    /** Builds the menu dialogs for each kind of editor item and the ask dialogs. */
    private fun initDialog() {

        run { // Menu dialog for picking a photo source
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.take_photo))
            items.add(textRes(R.string.album))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val sourceListener = object : com.werb.library.a.a_2() {
                override fun a(view: View, pos: Int) {
                    menuDialog.dismissAllowingStateLoss()
                }
            }

            val holder =
                com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, sourceListener)

            val adapter = menuDialog.adapter
            adapter.a(holder)
            adapter.c()
            // Spacing placed before the separator line and the cancel item
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for file item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.delete_file))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val fileListener = object : com.werb.library.a.a_2() {
                override fun a(view: View, pos: Int) {
                    // The dialog is dismissed before any branch runs. This way the dialog closes
                    // for every row, including the spacing, line and cancel rows that have no
                    // branch.
                    fileDialog.dismissAllowingStateLoss()

                    // Positions follow the order the items were added: 0 is modify order and 1 is
                    // delete file. The Division, Line and cancel rows at 2 to 4 match no branch
                    // and only close the dialog. Adding a row above them shifts these numbers.
                    when (pos) {
                        0 -> {
                            // Reorder mode hides the menu, leaves edit mode, and turns the publish
                            // button into a confirm action with the level-1 title colour. The
                            // delete branches set the menu back to VISIBLE.
                            setMenuVisibility(View.GONE)
                            clearEditMode()
                            setPublishConfirmMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        1 -> { // Delete file
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeFile(fileIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, fileListener)

            val adapter = fileDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for link item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.modify_link_change_text))
            items.add(textRes(R.string.edit))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val linkListener = object : com.werb.library.a.a_2() {
                override fun a(view: View, pos: Int) {
                    linkDialog.dismissAllowingStateLoss()

                    // Positions: 0 reorder, 1 convert to text link, 2 edit, 3 delete. Rows 4 to 6
                    // are the Division, Line and cancel entries, which only close the dialog.
                    when (pos) {
                        0 -> {
                            setMenuVisibility(View.GONE)
                            clearEditMode()
                            setPublishConfirmMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        1 -> { // Turn the link card into an inline text link
                            // The item is read before removeLink, so its url and title are still
                            // available. The anchor is then inserted at the same linkIndex the
                            // card occupied, which keeps the content order.
                            val item = findViewById<KoalaRichEditorView>(R.id.editor).findItem(linkIndex)
                            if (item != null && item is KoalaLinkView) {
                                findViewById<KoalaRichEditorView>(R.id.editor).removeLink(linkIndex)

                                // A null title falls back to displayUrl of the url as the anchor
                                // text.
                                findViewById<KoalaRichEditorView>(R.id.editor).insertHtml(
                                    "<a href=\"${item.linkData.url}\">${item.linkData.title ?: displayUrl(
                                        item.linkData.url
                                    )}</a>",
                                    linkIndex
                                )
                            }
                        }

                        // Edit menu
                        2 -> {
                            val item = findViewById<KoalaRichEditorView>(R.id.editor).findItem(linkIndex)
                            if (item != null) {
                                // `as? View` hands null to onClick when the found item is not a
                                // View.
                                fileClickListener.onClick(item as? View)
                            }
                        }

                        3 -> { // Delete link
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeLink(linkIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, linkListener)

            val adapter = linkDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for html video item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.edit_link))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val htmlVideoListener = object : com.werb.library.a.a_2() {
                override fun a(view: View, pos: Int) {
                    htmlVideoDialog.dismissAllowingStateLoss()

                    // Positions: 0 reorder, 1 edit link, 2 delete. Rows 3 to 5 are the spacing,
                    // line and cancel entries.
                    when (pos) {
                        0 -> {
                            setMenuVisibility(View.GONE)
                            clearEditMode()
                            setPublishConfirmMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        1 -> {
                            val item = findViewById<KoalaRichEditorView>(R.id.editor).findItem(htmlVideoIndex)
                            if (item != null) {
                                // `as? View` passes null to onClick when the item at
                                // htmlVideoIndex is not a View.
                                moreClickListener.onClick(item as? View)
                            }
                        }

                        2 -> { // Delete html video
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeHtmlVideo(htmlVideoIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, htmlVideoListener)

            val adapter = htmlVideoDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for image item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val imageListener = object : com.werb.library.a.a_2() {
                override fun a(view: View, pos: Int) {
                    imageDialog.dismissAllowingStateLoss()

                    when (pos) {
                        0 -> {
                            setMenuVisibility(View.GONE)
                            clearEditMode()
                            setPublishConfirmMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        // Positions: 0 reorder, 1 delete. Rows 2 to 4 are spacing, line and
                        // cancel.
                        1 -> { // Delete image
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeImage(imageIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, imageListener)

            val adapter = imageDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for video item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val videoListener = object : com.werb.library.a.a_2() {
                override fun a(view: View, pos: Int) {
                    videoDialog.dismissAllowingStateLoss()

                    when (pos) {
                        0 -> {
                            setMenuVisibility(View.GONE)
                            clearEditMode()
                            setPublishConfirmMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        // Positions: 0 reorder, 1 delete. Rows 2 to 4 are spacing, line and
                        // cancel.
                        1 -> { // Delete video
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeVideo(videoIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, videoListener)

            val adapter = videoDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for vote item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.edit))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val voteListener = object : com.werb.library.a.a_2() {
                override fun a(view: View, pos: Int) {
                    voteDialog.dismissAllowingStateLoss()

                    // This menu dispatches on the tapped row's tag, not on its position, so
                    // reordering its items needs no change here. The tag must be a String, because
                    // a null tag or another type makes the cast throw.
                    val tag = view.tag as String
                    if (tag == textRes(R.string.modify_order)) {
                        setMenuVisibility(View.GONE)
                        clearEditMode()
                        setPublishConfirmMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish)
                            .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                    } else { // Edit or delete
                        if (tag == textRes(R.string.edit)) {
                            val v = findViewById<KoalaRichEditorView>(R.id.editor).findItem(voteIndex) as? KoalaVoteView
                            val voteData = v?.mData

                            logD("编辑进入edit = $voteData ")
                            // The !! throws a NullPointerException when the coterie live data or
                            // its value is null. voteData is null when the item at voteIndex is
                            // not a KoalaVoteView, and it is passed on as null.
                            AddVoteActivity.start(
                                this@NewEditorActivity,
                                editorOption.coterieLiveData()?.value?.identifier!!,
                                voteData
                            )
                        } else if (tag == textRes(R.string.delete)) { // Delete
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeVote(voteIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, voteListener)

            val adapter = voteDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for goods item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.goods_edit_title))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val goodsListener = object : com.werb.library.a.a_2() {
                override fun a(view: View, pos: Int) {
                    super.a(view, pos)

                    goodsDialog.dismissAllowingStateLoss()

                    // This menu matches on the tag string rather than the position, like the vote
                    // menu. A tag that is not a String makes the cast throw.
                    val tag = view.tag as String
                    if (tag == textRes(R.string.modify_order)) {
                        setMenuVisibility(View.GONE)
                        clearEditMode()
                        setPublishConfirmMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish)
                            .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                    } else { // Edit or delete
                        if (tag == textRes(R.string.goods_edit_title)) {
                            val v = findViewById<KoalaRichEditorView>(R.id.editor).findItem(goodsIndex) as? KoalaGoodsView
                            val goodsData = v?.mData

                            // When the item is not a KoalaGoodsView, goodsData is null and this
                            // block is skipped, so the goods editor does not open. Otherwise
                            // partitionId is overwritten with the current partition's id, which
                            // may be null, before the data is handed over.
                            goodsData?.apply {
                                partitionId = editorOption.partitionLiveData()?.value?.id
                                CourseNavigator.openGoodsEdit(this@NewEditorActivity, 0, this)
                            }
                        } else if (tag == textRes(R.string.delete)) { // Delete
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeGoods(goodsIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, goodsListener)

            val adapter = goodsDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for audio item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val audioListener = object : com.werb.library.a.a_2() {
                override fun a(view: View, pos: Int) {
                    audioDialog.dismissAllowingStateLoss()

                    when (pos) {
                        0 -> {
                            setMenuVisibility(View.GONE)
                            clearEditMode()
                            setPublishConfirmMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        // Positions: 0 reorder, 1 delete. Rows 2 to 4 are spacing, line and
                        // cancel.
                        1 -> { // Delete audio
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeAudio(audioIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, audioListener)

            val adapter = audioDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        // Menu Dialog for drop changes
        dropDraftDialog = AskDialog.newInstance().apply {
            content(textRes(R.string.drop_changes))
            positive {
                // Confirming discards the changes: edit mode is cleared first and then the
                // activity finishes. No draft is saved on this path.
                clearEditMode()
                finish()
            }
        }

        run { // Menu dialog for draft
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.draft_save))
            items.add(textRes(R.string.draft_delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val draftListener = object : com.werb.library.a.a_2() {
                override fun a(view: View, pos: Int) {
                    draftDialog.dismissAllowingStateLoss()

                    when (pos) {
                        0 -> {

                            // Position 0 saves the current content from getSaveTripleObservable
                            // together with getDraftDate. Position 1 clears the stored draft. Rows
                            // 2 to 4 only close the dialog.
                            editorOption.saveDraft(
                                getSaveTripleObservable(), getDraftDate()
                            )
                        }

                        1 -> {
                            editorOption.clearDraft()
                        }
                    }
                }
            }

            val holder =
                com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, draftListener)

            val adapter = draftDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }
        uploadErrorDialog = AskDialog.newInstance().apply {
            content(textRes(R.string.upload_error))
            // With a single button the upload error can only be acknowledged, not answered with a
            // choice.
            setSingleButton(true)
        }
    }
}
