/*
 * Asks the dialog's punch view model to delete this topic's punch in the coterie, passing a
 * callback that runs the follow-up steps.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Topic

class DeleteTopicAction(val outer: MoreTopicDialog, val coterie: Coterie, val topic: Topic) : () -> Unit {
    override fun invoke() {
        // activity_id must be set; if it is null, the !! throws before any delete request starts.
        outer.punchViewModel.deletePunch(coterie.identifier, topic.activity_id!!, topic.id, DeleteTopicCallback(this))
    }
}
