package com.renrorel.coterie.ui.home.coterie.feed

import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.utils.AppBarStateChangeListener

/** Keeps the space home's app bar state (expanded, collapsed, between), which the home tab's refresh reads. */
class AppBarStateListener(private val fragment: CoterieFragment) : AppBarStateChangeListener() {
    override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
        fragment.appBarState = state
    }
}
