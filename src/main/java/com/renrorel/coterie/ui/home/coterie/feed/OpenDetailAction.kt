/*
 * Callback that opens CoterieDetailActivity for the fragment's identifier and the given topic's
 * id.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.widget.dialog.AreaUpdateDialog

class OpenDetailAction(val dialog: AreaUpdateDialog, val topic: Topic, val fragment: CoterieFragment) : () -> Unit {
    override fun invoke() {
        openDetail()
    }

    private fun openDetail() {
        // The dialog's activity is the launch context, and requireActivity throws if the dialog is
        // not attached.
        dialog.requireActivity().let {
            CoterieDetailActivity.start(it, fragment.identifier, topic.id)
        }
    }
}
