/*
 * Lets a listener receive the Label that was clicked.
 */
package com.renrorel.coterie.ui.home.coterie.label

import com.renrorel.coterie.model.Label

interface LabelClickListener {
    fun onLabelClick(label: Label)
}
