/*
 * Wraps a MenuItemClickListener2 as a no-argument function; each invocation calls deleteSpaceOf on
 * that listener's fragment.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.ui.home.coterie.feed.CoterieSettingFragment.MenuItemClickListener2

class ExitCoterieCallback(private val listener: MenuItemClickListener2) : () -> Unit {
    override fun invoke() {
        exitCoterie()
    }

    private fun exitCoterie() {
        listener.fragment.deleteSpaceOf()
    }
}
