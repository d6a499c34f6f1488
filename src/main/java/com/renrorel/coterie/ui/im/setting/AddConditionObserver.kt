/*
 * Relays each Boolean change into the Condition2 found at element 3 of adapter.a(), then passes
 * that same object back to adapter.b at index 3.
 */
package com.renrorel.coterie.ui.im.setting

import androidx.lifecycle.Observer
import com.renrorel.coterie.widget.card.Condition2
import com.werb.library.MoreAdapter

class AddConditionObserver(
    private val adapter: MoreAdapter
) : Observer<Boolean> {

    override fun onChanged(t: Boolean) {
        onCheckedChanged(t)
    }

    private fun onCheckedChanged(checked: Boolean) {
        val tag = adapter.a()[3] as Condition2
        tag.updateCheck(checked)
        adapter.b(3, tag)
    }
}
