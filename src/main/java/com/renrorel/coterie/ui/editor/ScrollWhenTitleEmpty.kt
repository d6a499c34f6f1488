package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.whenReady
import com.renrorel.coterie.ui.editor.NewEditorActivity.EditorScrollCallback as OnScrollViewReady
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView

// Only waits for the editor's scroll view while no title has been entered yet.
private fun scrollWhenTitleEmpty(activity: NewEditorActivity) {
    // A missing title LiveData and a null value both count as empty here, the same as an empty
    // string.
    NewEditorActivity.viewModelOf(activity).title()?.value.isNullOrEmpty().let {
        if (it) activity.findViewById<KoalaRichEditorView>(R.id.editor).scrollView.whenReady(OnScrollViewReady(activity))
    }
}
