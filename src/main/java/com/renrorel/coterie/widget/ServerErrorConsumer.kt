/*
 * RxJava error consumer that shows the nested server error message as a toast for a
 * ServerThrowable and ignores any other throwable.
 */
package com.renrorel.coterie.widget

import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.functions.Consumer

internal object ServerErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        if (t is ServerThrowable) {
            ToastUtils.show(t.error.error.message)
        }
    }
}
