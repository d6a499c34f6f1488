/*
 * Error handler that, for any Throwable, returns without logging, rethrowing or publishing
 * anything.
 */
package com.renrorel.coterie.ui.editor.info

import androidx.room.EmptyResultSetException
import io.reactivex.functions.Consumer

/**
 * 空结果忽略消费者
 */
internal object EmptyResultIgnorer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        val z = e is EmptyResultSetException
    }
}
