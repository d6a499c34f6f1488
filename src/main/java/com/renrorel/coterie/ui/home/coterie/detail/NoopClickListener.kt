/*
 * Click listener whose onClick ignores every click and does nothing.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View

internal object NoopClickListener : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
