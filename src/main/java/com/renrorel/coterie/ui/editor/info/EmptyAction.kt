/*
 * Defines a file-private RxJava Action whose run does nothing.
 */
package com.renrorel.coterie.ui.editor.info

import io.reactivex.functions.Action

private object EmptyAction : Action {
    override fun run() {
    }
}
