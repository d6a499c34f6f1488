/*
 * Click handler that resets the owning dialog's left panel through the observer.
 */
package com.renrorel.coterie.widget.dialog

import android.view.View

class LeftPanelClickListener(private val observer: LabelPopupObserver) : View.OnClickListener {
    override fun onClick(p0: View?) {
        observer.outer.resetLeftPanel()
    }
}
