/*
 * Shows a ListDialog built from three MenuItem2 entries labelled alter, delete and cancel. Clicks
 * on its rows go to a JoinConditionItemClickListener, so position 0 edits, position 1 deletes and
 * position 2 only closes the dialog.
 */
package com.renrorel.coterie.ui.im.setting

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.link.RegisterItem

class JoinConditionMenu(
    private val fragment: ImSettingFragment,
    private val removeCondition: GroupNumberUpdater
) : Function0<Unit> {

    override fun invoke() {
        showMenu()
    }

    private fun showMenu() {
        val fragmentManager = fragment.childFragmentManager
        val dialog = ListDialog.newInstance()
        val listener = JoinConditionItemClickListener(dialog, fragment, removeCondition)
        // RegisterItem is passed to a() before any MenuItem2 goes to b(), pairing the menu layout
        // and MenuViewHolder with the one shared listener.
        dialog.menuAdapter().a(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, listener))
        with(dialog.menuAdapter()) {
            b(MenuItem2(resString(R.string.alter)))
            b(MenuItem2(resString(R.string.delete), resColor(R.color.colorAccent)))
            dialog.attachAdapter(this)
            b(MenuItem2(resString(R.string.cancel), resColor(R.color.color_758C94)))
        }

        dialog.show(fragmentManager, ListDialog::class.java.simpleName)

    }
}
