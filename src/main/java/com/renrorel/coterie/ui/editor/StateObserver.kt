/*
 * Observer of nullable Boolean updates whose onChanged body is empty.
 */
package com.renrorel.coterie.ui.editor

import androidx.lifecycle.Observer

private object StateObserver : Observer<Boolean?> {
    override fun onChanged(t: Boolean?) {

    }
}
