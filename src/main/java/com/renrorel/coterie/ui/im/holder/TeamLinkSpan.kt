/*
 * Styles a user name in chat text as a colored, bold link; on tap it opens that user's profile
 * only if the current user still belongs to the session's team, and otherwise shows a not-in-team
 * toast.
 */
package com.renrorel.coterie.ui.im.holder

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.im.presentation.business.SessionListener
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.utils.ToastUtils
import java.lang.ref.SoftReference

class TeamLinkSpan(
    private val sessionId: String,
    val userId: String,
    act: ImChatActivity,
    from: Boolean = true,
    color: Int? = null
) : ClickableSpan() {

    /**
     * An explicit color wins; otherwise from picks the default, so from = false with no color
     * gives color_297A61.
     */
    private val color: Int = if (from) {
        color ?: MyApp.instance.getColorCompat(R.color.color_00C48E)
    } else {
        color ?: MyApp.instance.getColorCompat(R.color.color_297A61)
    }

    /**
     * Held softly so the span does not keep the activity strongly reachable; once the reference is
     * cleared, taps do nothing.
     */
    private val activity = SoftReference(act)

    override fun onClick(widget: View?) {
        val activity = this.activity.get() ?: return
        TeamSessionManager.instance.fetchSelfMember(sessionId, object : SessionListener {
            override fun dispatch(member: ChatMember?) {
                if (member != null) {
                    if (member.isInTeam()) {
                        activity.showUserProfile(userId)
                    } else {
                        ToastUtils.show(activity, MyApp.instance.getStringCompat(R.string.im_not_in_team))
                    }
                }
            }
        })
    }

    /**
     * Skips super, so ClickableSpan's default underline is not drawn; the text gets this span's
     * color in fake bold instead.
     */
    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = this.color
        ds?.isFakeBoldText = true
    }

}
