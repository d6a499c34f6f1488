package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.widget.dialog.ListDialog

/** The editor's goods panel: a list dialog of the goods that can be put into the post. */
typealias GoodsPanelDialogFragment = ListDialog
