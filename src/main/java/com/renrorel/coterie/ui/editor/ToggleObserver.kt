/*
 * Observer of nullable Boolean values; its onChanged does nothing with them.
 */
package com.renrorel.coterie.ui.editor

import androidx.lifecycle.Observer

private object ToggleObserver : Observer<Boolean?> {
    override fun onChanged(t: Boolean?) {

    }

}
