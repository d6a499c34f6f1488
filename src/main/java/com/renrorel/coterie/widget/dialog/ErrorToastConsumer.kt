/*
 * Shows a server error's message as a toast, and does nothing for other throwables or when no
 * message is present.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.functions.Consumer

class ErrorToastConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        // Any throwable that is not a ServerThrowable becomes null here, so the whole chain below
        // is skipped.
        val c = (t as? ServerThrowable)?.getError()
        c?.error?.also {
            it.message?.also {
                ToastUtils.show(it)
            }
        }
    }

}
