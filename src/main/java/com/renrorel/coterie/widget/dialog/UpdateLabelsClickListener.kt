/*
 * Confirm-button handler that asks the owning dialog to update the labels of its current topic.
 */
package com.renrorel.coterie.widget.dialog

import android.view.View

class UpdateLabelsClickListener(private val observer: LabelPopupObserver) : View.OnClickListener {
    override fun onClick(p0: View?) {
        observer.outer.updateTopicLabels(observer.outer.topic)
    }
}
