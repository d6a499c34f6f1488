/*
 * Immutable holder of one visibility flag, exposed read-only through isVisible.
 */
package com.renrorel.coterie.ui.im

class VisibilityState(private val visible: Boolean) {

    val isVisible: Boolean
        get() = this.visible
}
