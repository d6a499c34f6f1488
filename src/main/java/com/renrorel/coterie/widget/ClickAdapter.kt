/*
 * Adapts a lambda into a View.OnClickListener that receives each clicked view.
 */
package com.renrorel.coterie.widget

import android.view.View

internal class ClickAdapter(private val action: (View) -> Unit) :
    View.OnClickListener {
    override fun onClick(v: View) {
        this.action(v)
    }
}
