/*
 * Turns an app bar's vertical offsets into three states. Every offset goes to both hooks, but the
 * state is reported only when it changes. Subclasses override just the hooks they need.
 */
package com.renrorel.coterie.utils

import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

/** Tells when an app bar comes to be fully expanded, fully collapsed or in between, and each offset. */
abstract class AppBarStateChangeListener : AppBarLayout.OnOffsetChangedListener {

    enum class State { EXPANDED, COLLAPSED, IDLE }

    private var currentState = State.IDLE

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        onOffsetChanged(verticalOffset)
        onScrollOffset(verticalOffset)
        val state = when {
            verticalOffset == 0 -> State.EXPANDED
            // With a totalScrollRange of 300, offset -300 is COLLAPSED and -120 is IDLE. Offset 0
            // is tested first, so a bar that cannot scroll reads EXPANDED.
            abs(verticalOffset) >= appBarLayout.totalScrollRange -> State.COLLAPSED
            else -> State.IDLE
        }
        if (state != currentState) {
            currentState = state
            onStateChanged(appBarLayout, state)
        }
    }

    open fun onStateChanged(appBarLayout: AppBarLayout, state: State) {}

    open fun onOffsetChanged(offset: Int) {}

    open fun onScrollOffset(i: Int) {}
}
