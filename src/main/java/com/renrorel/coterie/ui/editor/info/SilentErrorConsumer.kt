/*
 * Discards errors from the subject request, so failures leave no trace.
 */
package com.renrorel.coterie.ui.editor.info

import io.reactivex.functions.Consumer

object SilentErrorConsumer : Consumer<Throwable> {

		override fun accept(it: Throwable) {

		}
}
