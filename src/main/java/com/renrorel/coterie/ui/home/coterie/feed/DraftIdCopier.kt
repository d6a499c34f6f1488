/*
 * Rx consumer that overwrites the held draft's id with the id of each DraftTopic it receives.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.db.DraftTopic
import io.reactivex.functions.Consumer

class DraftIdCopier(private val draft: DraftTopic) : Consumer<DraftTopic> {
  override fun accept(topic: DraftTopic) {
    copyDraftId(topic)
  }

  fun copyDraftId(topic: DraftTopic) {
    draft.id = topic.id
  }
}
