/*
 * Observer of TypeEditorExtModel updates whose onChanged body is empty, so updates do nothing.
 */
package com.renrorel.coterie.ui.editor

import androidx.lifecycle.Observer
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel

private object EditorModelObserver : Observer<TypeEditorExtModel?> {
    override fun onChanged(t: TypeEditorExtModel?) {

    }
}
