/*
 * Shared click callback that takes a View and does nothing.
 */
package com.renrorel.coterie

import android.view.View

object ViewClickIgnoreLambda : Function1<View, kotlin.Unit> {
    override operator fun invoke(it: View) {}
}
