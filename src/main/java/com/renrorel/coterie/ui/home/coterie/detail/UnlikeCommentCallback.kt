/*
 * Callback taking no arguments whose invoke does nothing and returns Unit.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import kotlin.jvm.internal.Lambda

internal object UnlikeCommentCallback : Lambda<Unit>(0),
    Function0<Unit> {

    override fun invoke() {
    }
}
