/*
 * Opens a live room from a shared live message once coterie detail has loaded. It starts
 * CreateLiveActivity with the message's circle identifier and live id. It also passes a callback
 * that opens the coterie preview with the loaded detail.
 */
package com.renrorel.coterie.ui.im.holder

import com.renrorel.coterie.ui.im.holder.ShareTopicHolder.JoinChatClickListener
import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.im.presentation.model.LiveMessage
import com.renrorel.coterie.ui.browser.CreateLiveActivity
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity

internal class LiveRoomOpener(
    private val act: Activity,
    private val identifier: String?,
    private val liveMessage: LiveMessage,
    private val joinChatClickListener: JoinChatClickListener
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        openLiveRoom(coterieDetail)
    }

    fun openLiveRoom(coterieDetail: CoterieDetailResponse) {
        // The holder's context must be an AppCompatActivity, or the cast throws.
        val context = ShareTopicHolder.getContext(joinChatClickListener.holder).let { it as AppCompatActivity }
        CreateLiveActivity.start(
            context,
            liveMessage.circleIdentifier,
            liveMessage.liveId
        ) {
            // The preview starts from act, the activity passed in, not from the holder's context.
            NewCoteriePreviewActivity.start(act, coterieDetail)
        }
    }
}
