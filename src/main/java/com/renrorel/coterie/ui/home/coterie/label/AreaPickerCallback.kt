/*
 * Lets a listener receive the Partition area that was clicked.
 */
package com.renrorel.coterie.ui.home.coterie.label

import com.renrorel.coterie.model.Partition

interface AreaPickerCallback {
    fun onAreaClick(area: Partition)
}
