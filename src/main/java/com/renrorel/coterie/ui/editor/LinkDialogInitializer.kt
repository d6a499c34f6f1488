/*
 * Function object whose every invocation returns the result of ListDialog.newInstance().
 */
package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.widget.dialog.ListDialog

private object LinkDialogInitializer:()->ListDialog{
    override fun invoke(): ListDialog {
        return ListDialog.newInstance()
    }

}
