/*
 * Click listener whose onClick is empty, so clicks are handled without any action.
 */
package com.renrorel.coterie.widget.card

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View) {
    }
}
