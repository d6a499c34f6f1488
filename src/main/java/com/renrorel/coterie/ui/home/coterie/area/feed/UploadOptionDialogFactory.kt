/*
 * Supplies a ListDialog through the () -> ListDialog function type, and each invoke returns what
 * ListDialog.create() yields.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import com.renrorel.coterie.widget.dialog.ListDialog

internal object UploadOptionDialogFactory : () -> ListDialog {
    fun createDialog(): ListDialog {
        return ListDialog.create()
    }

    override fun invoke(): ListDialog {
        return createDialog()
    }
}
