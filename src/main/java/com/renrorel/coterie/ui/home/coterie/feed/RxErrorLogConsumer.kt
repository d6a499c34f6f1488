/*
 * Logs the message of each error it receives under the rxjava2.0 tag and returns normally, so the
 * error is not rethrown.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.utils.LogUtils.log as log
import io.reactivex.functions.Consumer

internal object RxErrorLogConsumer : Consumer<Any> {
  override fun accept(t: Any) {
    onRxError(t as Throwable)
  }

  fun onRxError(throwable: Throwable) {
    log("rxjava2.0", "${throwable.message}")
  }
}
