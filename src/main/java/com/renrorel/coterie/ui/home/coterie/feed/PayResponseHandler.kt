/*
 * Handles a pay result by refreshing the activity's coterie at once, then closing the pay dialog
 * after 500 ms on the main thread.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.ui.base.BaseResponse
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PayResponseHandler<T>(
  private val activity: NewCoteriePreviewActivity,
) : Consumer<T> {
  override fun accept(t: T) {
    // An emission that is not a BaseResponse throws ClassCastException here, before any refresh
    // runs.
    onResponse(t as BaseResponse)
  }

  fun onResponse(
    response: BaseResponse
  ) {
    NewCoteriePreviewActivity.refreshCoterie(activity)
    // Close the pay dialog shortly after the result arrives
    GlobalScope
      .launch(Dispatchers.Main) {
        delay(500)
        // When getPayDialog returns null, nothing is dismissed.
        NewCoteriePreviewActivity.getPayDialog(activity)
          ?.dismiss()
      }
  }
}
