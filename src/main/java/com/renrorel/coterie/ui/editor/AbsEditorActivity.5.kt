package com.renrorel.coterie.ui.editor

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.toLinkText
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.ui.editor.main.KoalaLinkView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.widget.card.ActionTextHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.a.a_2
import com.werb.library.d.e
import kotlinx.coroutines.CoroutineScope

/**
 * Base for editor screens. It handles taps on audio, file, HTML, image, link and video blocks, and
 * the activity is itself the CoroutineScope.
 */
abstract class AbsEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.EditorCallbacks.OnAudioClickListener,
    KoalaRichEditorView.EditorCallbacks.OnFileClickListener,
    KoalaRichEditorView.EditorCallbacks.OnHtmlClickListener,
    KoalaRichEditorView.EditorCallbacks.OnImageClickListener,
    KoalaRichEditorView.EditorCallbacks.OnLinkClickListener,
    KoalaRichEditorView.EditorCallbacks.OnVideoClickListener,
    CoroutineScope {


    /**
     * All three are assigned only in initDialog, so reading any of them before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var autoReplaceDialog: AskDialog
    protected lateinit var confirmDialog: AskDialog
    private lateinit var askDialog: AskDialog

    // Builds the block action menus and the confirmation dialogs.
    open fun initDialog() {
        // Every menu below has the same layout, and a listener's position is the row index. The
        // action rows come first, and the Line and cancel rows sit at the end, where no branch
        // matches them.
        val itemsImage = mutableListOf<Any>(
            resString(R.string.take_photo),
            resString(R.string.album),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val adapterImage = ImageSourceMenuListener(this).let { listener ->
            photoSourceDialog.adapter.apply {
                a(e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listener))
                c()
            }
        }
        // separator placed before the trailing line and cancel entries
        itemsImage.add(itemsImage.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterImage.b(itemsImage)

        val itemsFile = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.delete_file),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        // Any tap dismisses the menu before acting. Cancel, the Line and the Division therefore
        // only close it.
        val listenerFile = object : a_2() {
            override fun a(view: View, position: Int) {
                fileDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        // Every block menu uses the same modify-order steps: apply the
                        // orientation, enter edit mode, then relabel and recolour the publish
                        // button so it reads as a confirm action.
                        maxCount = 8
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        maxCount = 0
                        // The file removed is whatever fileBlockIndex holds at the moment the row
                        // is tapped.
                        findViewById<KoalaRichEditorView>(R.id.editor).removeFile(fileBlockIndex)
                    }
                }
            }
        }
        val adapterFile = fileDialog.adapter.apply {
            a(e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerFile))
            c()
        }
        // Worked example: the list has four rows, so size - 2 = 2. The Division lands at index 2,
        // giving text, text, Division, Line, cancel, and action positions 0 and 1 stay unchanged.
        itemsFile.add(itemsFile.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterFile.b(itemsFile)

        val itemsLink = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.modify_link_change_text),
            resString(R.string.edit),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerLink = object : a_2() {
            override fun a(view: View, position: Int) {
                linkDialogPlainText.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        maxCount = 8
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        // The same toolbar_height value goes to getBlock, removeLink and
                        // insertHtml, so the plain anchor takes the link card's place. The removal
                        // has to come before the insert.
                        val index = findViewById<KoalaRichEditorView>(R.id.editor).getBlock(toolbar_height)
                        // Only a KoalaLinkView block is converted; any other block at that
                        // position is left as it is.
                        if (index != null && index is KoalaLinkView) {
                            findViewById<KoalaRichEditorView>(R.id.editor).removeLink(toolbar_height)
                            findViewById<KoalaRichEditorView>(R.id.editor).insertHtml(
                                "<a href=\"" + index.linkData.url + "\">" + (index.linkData
                                    .title ?: index.linkData.url.toLinkText()) + "</a>",
                                toolbar_height
                            )
                        }
                    }
                    2 -> {
                        val index = findViewById<KoalaRichEditorView>(R.id.editor).getBlock(toolbar_height)
                        if (index != null) {
                            // A block that is not a View reaches onClick as null.
                            editorCallback.onClick(index as? View)
                        }
                    }

                    3 -> {
                        maxCount = 0
                        findViewById<KoalaRichEditorView>(R.id.editor).removeLink(toolbar_height)
                    }
                }
            }
        }
        val adapterLink = linkDialogPlainText.adapter.apply {
            a(e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerLink))
            c()
        }
        // Worked example: with six rows, the Division goes in at index 4, right after delete, so
        // delete keeps position 3 in the when below.
        itemsLink.add(itemsLink.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterLink.b(itemsLink)
        val itemsHtml = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.edit_link),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerHtml = object : a_2() {
            override fun a(view: View, position: Int) {
                htmlVideoDialog2.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        maxCount = 8
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        // Each menu targets its own field. HTML uses pendingIndex, image uses
                        // blockStart, video and failed video use blockEnd, and audio uses
                        // scrollOffset. The block affected is whatever that field holds when the
                        // row is tapped.
                        val index = findViewById<KoalaRichEditorView>(R.id.editor).getBlock(pendingIndex)
                        if (index != null) {
                            toolbarClickListener.onClick(index as? View?)
                        }
                    }
                    2 -> {
                        maxCount = 0
                        findViewById<KoalaRichEditorView>(R.id.editor).removeHtmlVideo(pendingIndex)
                    }
                }
            }
        }
        val adapterHtml = htmlVideoDialog2.adapter.apply {
            a(e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerHtml))
            c()
        }
        itemsHtml.add(itemsHtml.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterHtml.b(itemsHtml)
        val itemsImage2 = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerImage2 = object : a_2() {
            override fun a(view: View, position: Int) {
                imageDialog2.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        maxCount = 8
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        maxCount = 0
                        findViewById<KoalaRichEditorView>(R.id.editor).removeImage(blockStart)
                    }
                }
            }
        }
        val adapterImage2 = imageDialog2.adapter.apply {
            a(e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerImage2))
            c()
        }
        itemsImage2.add(itemsImage2.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterImage2.b(itemsImage2)

        val itemsVideo = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerVideo = object : a_2() {
            override fun a(view: View, position: Int) {
                videoDialog2.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        maxCount = 8
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        maxCount = 0
                        // The failed-upload menu below removes by this same blockEnd field.
                        findViewById<KoalaRichEditorView>(R.id.editor).removeVideo(blockEnd)
                    }
                }
            }
        }
        val adapterVideo = videoDialog2.adapter.apply {
            a(e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerVideo))
            c()
        }
        itemsVideo.add(itemsVideo.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterVideo.b(itemsVideo)
        val itemsFailed = mutableListOf<Any>(
            resString(R.string.new_upload),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerFailed = object : a_2() {
            override fun a(view: View, position: Int) {
                videoFailedDialog2.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        // Position 0 retries the upload through refreshAttachments; this menu has
                        // no modify-order entry.
                        refreshAttachments()
                    }
                    1 -> {
                        findViewById<KoalaRichEditorView>(R.id.editor).removeVideo(blockEnd)
                    }
                }
            }
        }
        val adapterFailed = videoFailedDialog2.adapter.apply {
            a(e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerFailed))
            c()
        }
        itemsFailed.add(itemsFailed.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterFailed.b(itemsFailed)

        val itemsAudio = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerAudio = object : a_2() {
            override fun a(view: View, position: Int) {
                audioDialog2.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        maxCount = 8
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        maxCount = 0
                        findViewById<KoalaRichEditorView>(R.id.editor).removeAudio(scrollOffset)
                    }
                }
            }
        }
        val adapterAudio = audioDialog2.adapter.apply {
            a(e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerAudio))
            c()
        }
        itemsAudio.add(itemsAudio.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterAudio.b(itemsAudio)


        // Confirming restores the orientation before finishing, so the previous screen gets it
        // back.
        confirmDialog = AskDialog.newInstance().apply {
            message(resString(R.string.drop_changes))
            sure {
                applyOrientation()
                finish()
            }
        }

        val itemsDraft = mutableListOf<Any>(
            resString(R.string.draft_save),
            resString(R.string.draft_delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        // In the draft menu, save goes through beforeSave and delete through deleteDraft. Cancel
        // only dismisses.
        val listenerDraft = object : a_2() {
            override fun a(view: View, position: Int) {
                draftDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        beforeSave()
                    }

                    1 -> {
                        deleteDraft()
                    }
                }
            }
        }
        val adapterDraft = draftDialog.adapter.apply {
            a(e(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerDraft))
            c()
        }
        itemsDraft.add(itemsDraft.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterDraft.b(itemsDraft)

        // Both answers go on to insertItemsDelayed; only the flag passed differs.
        autoReplaceDialog = AskDialog.newInstance().apply {
            message(resString(R.string.need_auto_replace_empty_line))
            sure(resString(R.string.need)) {
                insertItemsDelayed(true)
            }
            nope(resString(R.string.no_need)) {
                insertItemsDelayed(false)
            }
        }

        askDialog = AskDialog.newInstance().apply {
            message(resString(R.string.upload_error))
            notify(true)
        }
    }

}
