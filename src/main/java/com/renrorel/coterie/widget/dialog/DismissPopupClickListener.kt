/*
 * Click handler that closes the label popup by dismissing the dialog of the observer's owning
 * MoreTopicDialog.
 */
package com.renrorel.coterie.widget.dialog

import android.view.View

class DismissPopupClickListener(private val observer: LabelPopupObserver) : View.OnClickListener {
    override fun onClick(p0: View?) {
        observer.outer.dialog.dismiss()
    }
}
