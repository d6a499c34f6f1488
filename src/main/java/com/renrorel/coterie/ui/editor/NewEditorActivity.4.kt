package com.renrorel.coterie.ui.editor

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KBaseView
import com.renrorel.coterie.ui.editor.main.KoalaGoodsView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.KoalaVoteView
import com.renrorel.coterie.ui.mall.model.isGoodGoods
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.picker.view.TimePickerView
import kotlinx.android.synthetic.main.activity_editor.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import java.util.Date

/**
 * 新建Post的编辑器
 * */
open class NewEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.ImageCallback,
    KoalaRichEditorView.EditorCallbacks.VideoCallback,
    KoalaRichEditorView.EditorCallbacks.HtmlVideoCallback,
    KoalaRichEditorView.EditorCallbacks.AudioCallback,
    KoalaRichEditorView.EditorCallbacks.FileCallback,
    KoalaRichEditorView.EditorCallbacks.LinkCallback,
    KoalaRichEditorView.EditorCallbacks.ContentCallback, KodeinAware,
    KoalaRichEditorView.EditorCallbacks.ClickCallback {

    /**
     * Lazy, so the application's container is only reached on first use; the application must
     * implement KodeinAware or the cast throws.
     */
    override val kodein: Kodein = Kodein.lazy {
        extend((application as KodeinAware).kodein)
    }

    private var isKeyboardVisible: Boolean = false
    private var isEditable: Boolean = true

    private var dirty: Boolean = false

    private var hasPendingChanges: Boolean = false
    private var timePicker: TimePickerView? = null
    /**
     * Each index below holds the position of the block a dialog was opened for, or -1 when no
     * block is chosen.
     */
    private var imageIndex: Int = -1

    private lateinit var mEditorOptionImpl: EditorOptions

    private var lastEditedDate: Date? = null
    private var selectionStart: Int = -1
    private var selectionEnd: Int = -1
    private var voteIndex: Int = -1
    private var goodsIndex: Int = -1
    private var audioIndex: Int = -1
    private var linkIndex: Int = -1
    private var editorStateIndexO: Int = -1
    private var selectionRange = Pair(-1, -1)

    override fun onKeyboardHidden() {
        isKeyboardVisible = false
    }

    override fun onKeyboardShown(height: Int) {
        isKeyboardVisible = true
        font_menu_more_icon.setImageDrawable(
            drawableOf(
                this, R.drawable.svg_editor_more
            )
        )
        // Runs in lifecycleScope, so the hide is dropped if the activity is destroyed within the
        // 400 ms.
        lifecycleScope.launch {
            delay(400)
            recycleMore.visibility = View.GONE
        }
    }

    /**
     * The index is stored before the dialog opens so the dialog's action can find the clicked
     * block.
     */
    override fun onImageClick(index: Int) {
        imageIndex = index
        adjustKeyboard()

        imageDialog.show(supportFragmentManager, "imageDialog")
    }

    override fun onVideoClick(index: Int) {
        selectionStart = index
        adjustKeyboard()

        videoDialog.show(supportFragmentManager, "videoDialog")
    }

    override fun onHtmlVideoClick(index: Int) {
        selectionEnd = index
        adjustKeyboard()
        htmlVideoDialog.show(supportFragmentManager, "html_videoDialog")
    }

    override fun onAudioClick(index: Int) {
        audioIndex = index
        adjustKeyboard()
        audioDialog.show(supportFragmentManager, "audioDialog")
    }

    override fun onFileClick(index: Int) {
        editorStateIndexO = index
        adjustKeyboard()
        fileDialog.show(supportFragmentManager, "file")
    }

    override fun onLinkClick(index: Int) {
        linkIndex = index
        adjustKeyboard()
        linkDialog.show(supportFragmentManager, "linkDialog")
    }

    override fun onContentClick(witch: KBaseView) {
        // Clicks that LogUtils.isFastClick(1000) reports as fast are dropped so the dialog is not
        // opened twice.
        if (LogUtils.isFastClick(1000)) {
            return
        }
        // Position of the clicked block among the editor's children, kept as voteIndex or
        // goodsIndex.
        val index = editor.editorContainer.indexOfChild(witch as View)
        when (witch) {
            is KoalaVoteView -> {
                // A non-empty topic id means an existing post is being edited; the delete entry is
                // then taken out of the vote dialog.
                val twiceEdit =
                    !mEditorOptionImpl.getTopicLiveData()?.value?.id.isNullOrEmpty()

                LogUtils.log("onContentClick twiceEdit = $twiceEdit")
                if (twiceEdit) {
                    val indexOf = voteDialog2.adapter.items.indexOf(stringOf(this, R.string.delete))
                    voteDialog2.adapter.removeAt(indexOf)
                }

                voteIndex = index
                voteDialog2.show(supportFragmentManager, "voteDialog")
            }
            is KoalaGoodsView -> {
                goodsIndex = index
                val findIndexWithTitle =
                    goodsDialog2.adapter.findIndexWithTitle(stringOf(this, R.string.goods_edit_title))


                // The edit entry is only added when missing and only removed when present, so
                // repeated clicks never duplicate it.
                if (isGoodGoods(witch.mData)) {
                    LogUtils.log("点击商品时候要不要展示删除条目 index = $findIndexWithTitle")
                    // Position 0 is never removed here; the edit entry sits at position 1 when
                    // added.
                    if (findIndexWithTitle > 0) {
                        goodsDialog2.adapter.items.removeAt(findIndexWithTitle)
                        goodsDialog2.adapter.notifyDataSetChanged()
                    }
                } else {
                    if (findIndexWithTitle < 0) {
                        goodsDialog2.adapter.items.add(
                            1,
                            stringOf(this, R.string.goods_edit_title)
                        )
                        goodsDialog2.adapter.notifyDataSetChanged()
                    }
                }

                goodsDialog2.show(supportFragmentManager, "goodsDialog")
            }
        }
        adjustKeyboard()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.log("NewEditorActivity", "onCreate")
        // The layout must be set first, because the keyboard listener and the option observers use
        // its views.
        setContentView(R.layout.activity_editor)
        setupKeyboardListener()
        observeEditorOptions(savedInstanceState)
    }

}
