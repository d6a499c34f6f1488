/*
 * Opens the space of a fetched community detail on the home activity and forwards the intent's
 * extras. A response without a space does nothing.
 */
package com.renrorel.coterie

import android.app.Activity
import android.content.Intent
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.im.presentation.event.NewNoticeType

class NewHomeActivityOpenSpaceLambda(private val activity: Activity, private val intent: Intent?, private val jumpOwnNotify: Boolean?) : kotlin.jvm.functions.Function1<CoterieDetailResponse, Unit> {

    override operator fun invoke(it: CoterieDetailResponse) {
        it.space?.let {
            // Only an explicit true for jumpOwnNotify selects the mine notice type; false and null
            // both pass null.
            NewHomeActivity.openSpace(
                    activity, it, noticeType = if (jumpOwnNotify == true) NewNoticeType.mine else null, isRequest = true, extra = intent?.extras
            )
        }
    }
}
