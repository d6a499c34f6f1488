package com.renrorel.coterie.widget.loading

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Refreshes as if the user had pulled: the content is drawn down to the refresh height over a
 * short while (the pull indicators follow), then the refresh starts. Runs in [scope], so it stops
 * with the screen.
 */
fun AnnoyingRefresh.showRefreshLoading(scope: CoroutineScope) {
    if (isRefreshing()) return
    scope.launch {
        val height = pullHeight
        for (step in 1..PULL_STEPS) {
            pullTo(height * step / PULL_STEPS)
            delay(16)
        }
        startRefresh()
    }
}

private const val PULL_STEPS = 12
