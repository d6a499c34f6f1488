/*
 * Provider function object; invoking it delegates directly to ListDialog.newInstance() each time.
 */
package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.widget.dialog.ListDialog

private object VoteDialogInitializer:()->ListDialog{
    override fun invoke(): ListDialog {
        return ListDialog.newInstance()
    }
}
