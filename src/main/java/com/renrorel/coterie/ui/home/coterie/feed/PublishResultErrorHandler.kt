/*
 * Rx error consumer that shows the publish-success toast only for Room's EmptyResultSetException
 * and silently drops every other error.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import androidx.room.EmptyResultSetException
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.functions.Consumer

object PublishResultErrorHandler : Consumer<Throwable> {
  override fun accept(error: Throwable) {
    showPublishSuccessTip(error)
  }

  fun showPublishSuccessTip(error: Throwable) {
    // Room raises this when a Single query finds no row.
    if (error is EmptyResultSetException) {
      ToastUtils.show(stringOf(R.string.publish_success_tips))
    }
  }
}
