/*
 * Creates its own TopicEditorRepository and keeps a private reference to that repository's topic
 * LiveData.
 */
package com.renrorel.coterie.ui.editor.viewmodel

import com.renrorel.coterie.network.BaseViewModel2 as BaseViewModel

class PunchEditorViewModel : BaseViewModel() {

    private val repository = TopicEditorRepository()
    private val topicLive = repository.topicLive
}
