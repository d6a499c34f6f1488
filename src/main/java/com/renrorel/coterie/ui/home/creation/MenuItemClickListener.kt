/*
 * Toolbar menu listener that reports every item click as handled, doing nothing.
 */
package com.renrorel.coterie.ui.home.creation

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

internal object MenuItemClickListener: Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean = true
}
