/*
 * Holds a list of labels and a flag for whether they can be checked; the list can be read from
 * outside but only replaced inside the class.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import com.renrorel.coterie.model.Label

/**
 * 标签
 */
class LabelConfig(private val context: Context,
                  datas: List<Label>,
                  check: Boolean = false) {
    var labels: List<Label> = datas
        private set
    val isCheckable: Boolean = check
}
