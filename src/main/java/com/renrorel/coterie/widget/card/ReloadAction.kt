package com.renrorel.coterie.widget.card

/**
 * Callback that calls cancelCoAdmin on the menu's card holder when invoked.
 */
internal class ReloadAction(private val menu: CardMenuClickListener) : Function0<Unit> {
    override fun invoke() {
        menu.holder.cancelCoAdmin()
    }
}
