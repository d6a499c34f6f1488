/*
 * Observer of Label updates; onChanged has an empty body and ignores them.
 */
package com.renrorel.coterie.ui.editor

import androidx.lifecycle.Observer
import com.renrorel.coterie.model.Label

private object LabelChangeObserver : Observer<Label> {
    override fun onChanged(t: Label?) {
    }
}
