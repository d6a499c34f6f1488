package com.renrorel.coterie.ui.editor.info

import io.reactivex.functions.Consumer

/**
 * Error consumer that discards the throwable without logging it.
 */
object IgnoreErrorConsumer :
		Consumer<Throwable> {

		override fun accept(it: Throwable) {

		}
}
