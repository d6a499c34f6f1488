/*
 * Zero-argument function object returning ListDialog.newInstance() on every call, with nothing
 * cached.
 */
package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.widget.dialog.ListDialog

private object VideoDialogInitializer:()->ListDialog{
    override fun invoke(): ListDialog {
        return ListDialog.newInstance()
    }

}
