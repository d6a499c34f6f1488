/*
 * Supplies a ListDialog by calling ListDialog.newInstance() each time it is invoked.
 */
package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.widget.dialog.ListDialog

private object MenuDialogInitializer:()->ListDialog{
    override fun invoke(): ListDialog {
        return ListDialog.newInstance()
    }
}
