package com.renrorel.coterie.ui.editor

import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import java.util.Date
import kotlinx.android.synthetic.main.activity_subject_editor.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.kodein.di.KodeinAware

class NewEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.EditorCallbacks.ContentCallback,
    KoalaRichEditorView.EditorCallbacks.FocusCallback,
    KoalaRichEditorView.EditorCallbacks.SelectionCallback,
    KoalaRichEditorView.EditorCallbacks.ImageCallback,
    KoalaRichEditorView.EditorCallbacks.VideoCallback,
    KoalaRichEditorView.EditorCallbacks.LinkCallback,
    KoalaRichEditorView.EditorCallbacks.FileCallback,
    KoalaRichEditorView.EditorCallbacks.AudioCallback,
    KodeinAware {

    private var selectionRange: Pair<Int, Int> = -1 to -1

    private var goodsIndex = -1
    private var editorStateIndexO = -1
    private var linkIndex = -1
    private var draftDate: Date? = null

    /**
     * Holds whether editor.getDesc() was empty at the last check; the click handlers read it to
     * choose save or publish.
     */
    private var enabled: Boolean = true

    private var hasPendingChanges = false

    private lateinit var mEditorOptionImpl: EditorOptions

    private lateinit var dropShareDialog: AskDialog

    private var hasChanges = false

    private lateinit var dropDraftDialog: AskDialog

    private var dirty = false


    private fun resetTopicTitleStatus() {
        // While dirty, publish stays disabled and no content checks run.
        if (dirty) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.setTextColor(colorOf(R.color.colorAssistText))
            }
            return
        }

        lifecycleScope.launch {
            // The check runs 500 ms later in lifecycleScope, so it is dropped if the activity is
            // destroyed first.
            delay(500)
            enabled = editor.getDesc().isEmpty()

            if (enabled) {
                editor.setEditable()
                if (publish.isEnabled) {
                    publish.isEnabled = false
                    publish.setTextColor(colorOf(R.color.colorAssistText))
                }
                return@launch
            } else {
                editor.refresh()
            }
            val coterie: CoterieDetailResponse? = CoterieStore.getCoterie(mEditorOptionImpl.richEditorCallbackB()?.value?.identifier
                    ?: "")
            // True only when an id exists and is empty; a null date or null id gives false.
            val hasDraft = mEditorOptionImpl.lastEditedDate()?.value?.id?.isEmpty() == true

             when {
                // Publish is enabled on both paths; only the text colour differs.
                coterie?.isOpenArea == true && hasDraft -> {
                    publish.isEnabled = true
                    publish.setTextColor(colorOf(R.color.colorAssistText))
                }
                else -> {
                    publish.isEnabled = true
                    publish.setTextColor(colorOf(R.color.colorTitleTextLevel1))
                }
            }
        }
    }


     private fun updateCharCount() {
        val charactersCount = editor.getCharactersCount()
        LogUtils.log("textCount = $charactersCount")
        textCount.text = charactersCount.toString()
        // Falls back to 8000 when no limit is set; reaching it (e.g. 8000 of 8000 characters)
        // shows the toast.
        val maxChars = mEditorOptionImpl.indexVotesLazy()?.value ?: 8000

        if (charactersCount >= maxChars) {
            // Nothing here clears this flag, so the limit toast shows at most once for this
            // activity.
            if (hasPendingChanges.not()) {
                ToastUtils.show(String.format(stringOf(R.string.max_text_size), maxChars))
                hasPendingChanges = true
            }
        }

        // Runs later on the UI thread, after this call has returned, so the description is read
        // afterwards.
        editor.post {
            enabled = editor.getDesc().isEmpty()
            if (enabled) {
                editor.setEditable()
                // 编辑分大于0
                if ((editor.getEditScore()?.compareTo("0") ?: -1) > 0) {
                    // The score is compared as text against "0"; a null score counts as -1 and
                    // falls through.
                    publish.isEnabled = true
                    publish.setTextColor(colorOf(R.color.colorTitleTextLevel1))
                    return@post
                }

                if (publish.isEnabled && mEditorOptionImpl.hasUnsavedChanges()?.value != true) {
                    publish.isEnabled = false
                    publish.setTextColor(colorOf(R.color.colorAssistText))
                }

                return@post
            }

            editor.refresh()

            if (publish.isEnabled.not()) {
                publish.isEnabled = true
                publish.setTextColor(colorOf(R.color.colorTitleTextLevel1))
            }
        }
    }


    private fun onPublishClick() {

        // Clicks are ignored while hasChanges is set.
        if (hasChanges) {
            return
        }

        //可以保存草稿
        val needSaveDraft = if (enabled) mEditorOptionImpl.titleLiveData()?.value.isNullOrEmpty() else false
        // A draft is saved only when the description and the title are both empty.
        if (needSaveDraft) {
            mEditorOptionImpl.saveDraft()
            return
        }

        if (mEditorOptionImpl.isShareLiveData()?.value == true) {
            // 分享的需要确认
            dropShareDialog.show(supportFragmentManager, "dropShareDialog")
        } else {
            // With no topic chosen, the keyboard is adjusted before the source dialog opens.
            if (mEditorOptionImpl.topicLiveData()?.value == null) {
                adjustKeyboard()
                sourceDialog.show(supportFragmentManager, "draftDialog")
                return
            } else {
                dropDraftDialog.show(supportFragmentManager, "dropDraftDialog")
                return
            }
        }
    }

    private fun updatePublishButton() {

        // While dirty, publish stays disabled and no content checks run.
        if (dirty) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.setTextColor(colorOf(R.color.colorAssistText))
            }
            return
        }

        editor.post {
            enabled = editor.getDesc().isEmpty()
            // 活动设置了分区要求但当前没有选择分区
            val isArticle = mEditorOptionImpl.spaceActivityLiveData()?.value?.requiredPartition() != null && mEditorOptionImpl.lastEditedDate()?.value == null

            if (enabled) {
                // Requirements are compared as text, so a missing activity or a null requirement
                // renders as "null" and keeps publish disabled.
                editor.setEditable()

                // 内容为空时，只有各项要求都为 0 才能发布
                if (("${mEditorOptionImpl.spaceActivityLiveData()?.value?.imageRequirement()}" == "0"
                                && "${mEditorOptionImpl.spaceActivityLiveData()?.value?.videoRequirement()}" == "0"
                                && "${mEditorOptionImpl.spaceActivityLiveData()?.value?.audioRequirement()}" == "0"
                                && "${mEditorOptionImpl.spaceActivityLiveData()?.value?.fileRequirement()}" == "0")
                        && isArticle.not()) {
                    publish.isEnabled = true
                    publish.setTextColor(colorOf(R.color.colorTitleTextLevel1))
                    return@post
                }

                publish.isEnabled = false
                publish.setTextColor(colorOf(R.color.colorAssistText))

                return@post
            }

            editor.refresh()

            if (isArticle.not()) {
                publish.isEnabled = true
                publish.setTextColor(colorOf(R.color.colorTitleTextLevel1))
            } else {
                publish.isEnabled = false
                publish.setTextColor(colorOf(R.color.colorAssistText))
            }
        }
    }

    private fun onCloseClick() {
        // Clicks are ignored while hasChanges is set.
        if (hasChanges) {
            return
        }
        // With content present, closing asks through a dialog; otherwise the draft is saved
        // directly.
        if (enabled.not()) {
            if (mEditorOptionImpl.topicLiveData()?.value == null) {
                adjustKeyboard()
                sourceDialog.show(supportFragmentManager, "draftDialog")
                return
            } else {
                dropDraftDialog.show(supportFragmentManager, "dropDraftDialog")
                return
            }
        }

        mEditorOptionImpl.saveDraft()
    }

}
