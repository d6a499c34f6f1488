/*
 * Callback that calls unbanUser on the menu's card holder when invoked.
 */
package com.renrorel.coterie.widget.card

internal class RefreshAction(private val menu: CardMenuClickListener) : Function0<Unit> {
    override fun invoke() {
        menu.holder.unbanUser()
    }
}
