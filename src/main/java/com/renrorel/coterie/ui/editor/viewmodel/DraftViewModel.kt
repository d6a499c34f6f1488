package com.renrorel.coterie.ui.editor.viewmodel

import com.renrorel.coterie.db.DraftNote
import com.renrorel.coterie.network.BaseViewModel2 as BaseViewModel
import io.reactivex.Single

/** The punch editor's note drafts, kept in the editor's Room database. */
class DraftViewModel : BaseViewModel() {

    private val repository = TopicEditorRepository()

    fun insertDraftNote(draftNote: DraftNote): Single<DraftNote> = repository.insertDraftNote(draftNote)

    fun updateDraftNote(draftNote: DraftNote): Single<DraftNote> = repository.updateDraftNote(draftNote)

    /** The id the punch's draft is stored under; fails when there is none. */
    fun queryDraft(activityId: String?): Single<Int> = repository.queryDraft(activityId)

    fun deleteDraftNote(draftNote: DraftNote) = repository.deleteDraft(draftNote.activityId)
}
