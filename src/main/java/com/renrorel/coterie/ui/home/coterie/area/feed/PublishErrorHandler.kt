/*
 * Error consumer for the upload-publish stream. It shows the publish-success toast only when the
 * error is Room's EmptyResultSetException, and every other error is dropped without any feedback.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import androidx.room.EmptyResultSetException
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.functions.Consumer

class PublishErrorHandler(val menu: UploadMenuItemClickListener): Consumer<Throwable> {
    override fun accept(t: Throwable) {
        if (t is EmptyResultSetException) {
            ToastUtils.show(menu.activity.string(R.string.publish_success_tips))
        }
    }
}
