/*
 * Factory that builds a new TopicEditorRepository on every invocation, never reusing one.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository

object TopicEditorRepositoryFactory : Function0<TopicEditorRepository> {
    override fun invoke(): TopicEditorRepository {
        return TopicEditorRepository()
    }
}
