/*
 * Defines a file-private RxJava error Consumer whose accept forwards each error to an empty
 * onError.
 */
package com.renrorel.coterie.ui.editor.info

import io.reactivex.functions.Consumer

private object ErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable?) {
        onError(error)
    }

    fun onError(error: Throwable?) {
    }
}
