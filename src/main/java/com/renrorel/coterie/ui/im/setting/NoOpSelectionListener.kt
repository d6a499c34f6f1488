/*
 * Selection listener whose onOptionsSelected ignores every group, position and check value it
 * receives.
 */
package com.renrorel.coterie.ui.im.setting

import com.renrorel.coterie.widget.pickerview.listener.SelectionListener

object NoOpSelectionListener : SelectionListener {
    override fun onOptionsSelected(groupId: Int, position: Int, check: Int) {
    }
}
