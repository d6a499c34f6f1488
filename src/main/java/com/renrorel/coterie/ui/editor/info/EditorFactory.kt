/*
 * Turns an editor type string into the matching EditorOptions presenter, passing the same activity
 * to whichever constructor is chosen.
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.ui.base.AppBaseActivity

object EditorFactory {

    /**
     * 提供 EditorOptions 的实体，<code>editorType</code> 用于指定生产何种类型的 EditorOptions 实例，
     * 如果出现错误则提供 DefaultEditor
     */
    fun create(activity: AppBaseActivity, editorType: String): EditorOptions {
        // Matching is exact and case-sensitive, so "topic_editor" matches no branch and yields
        // DefaultEditor.
        return when (editorType) {
            "SUBJECT_EDITOR" -> {
                EditorPresenter(activity)
            }

            "TOPIC_EDITOR" -> {
                // TOPIC_EDITOR and IM_2_TOPIC_EDITOR build two different topic presenter classes.
                TopicEditorPresenter2(activity)
            }

            "IM_2_TOPIC_EDITOR" -> {
                TopicEditorPresenter(activity)
            }

            "PUNCH_EDITOR" -> {
                PunchEditorPresenter(activity)
            }

            "LIVE_EDITOR" -> {
                FileUploadPresenter(activity)
            }

            else -> {
                DefaultEditor(activity)
            }
        }
    }
}
