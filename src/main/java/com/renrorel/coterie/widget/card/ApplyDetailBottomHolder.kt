/*
 * Builds the status line under a join-request card as one spannable string and shows it in the
 * ignore_button view. If another user handled the request, the line starts with that user's
 * nickname in the accent color, and tapping it opens their profile. If the signed-in account
 * handled it, the 'you' wording is used instead. The request state then picks the message that
 * follows, and some states clear the name entirely.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_bottom)
class ApplyDetailBottomHolder(containerView: View) : c_2<ApplyHolder2>(containerView) {

    override fun a(data: ApplyHolder2, payloads: List<Any>) {
        val ssb = SpannableStringBuilder()
        val ctx = itemView.context
        // A LinkMovementMethod is required for the ClickableSpan on the nickname to receive taps;
        // without it the name renders but does nothing.
        a().findViewById<EmojiAppCompatTextView>(ViewIds.ignore_button).movementMethod = LinkMovementMethod()

        // A null handler adds no prefix and keeps the non-'you' wording.
        val userInfo = data.apply.handler
        var isSelf = false
        userInfo?.let { info ->
            if(info.no != AccountStore.user?.no) {
                info.nickname?.let { nickname ->
                    ssb.append(info.nickname).append(" ")
                    // 姓名颜色
                    val spanstyle = ForegroundColorSpan(getColorRes(ctx, R.color.colorAccent))
                    // Offsets start at 0 because the builder is still empty before the nickname is
                    // appended, so 0..nickname.length covers exactly the name and not the trailing
                    // space.
                    ssb.setSpan(spanstyle, 0, nickname.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // 点击事件
                    val clickSpan = CallbackClickableSpan {
                        // The tap does nothing unless the context is an Activity and the request
                        // has a coterie identifier.
                        val ctx = a().context
                        if (ctx is Activity) {
                            val id = info.id
                            val identifier = data.apply.coterie?.identifier
                            identifier?.let {
                                val userInfo = UserInfo()
                                userInfo.id = id
                                ProfileActivity.start(ctx, identifier, userInfo)
                            }
                        }
                    }
                    ssb.setSpan(clickSpan, 0, nickname.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }else {
                isSelf = true
            }
        }
        // State is compared to enum names as strings; an unmatched state leaves only the name
        // prefix, if there is one.
        val state = data.apply.state
        if(state == Apply.State.approved.name){
            val title = if (isSelf) getStringRes(ctx, R.string.you_approved_join_request) else getStringRes(ctx, R.string.approved_join_request)
            ssb.append(title)
            val spanstyle = ForegroundColorSpan(getColorRes(ctx, R.color.colorAssistText))
            // The start is computed from the end, so the grey span covers only the appended title
            // and the nickname keeps its accent color; e.g. the prefix "Ann " (4 chars) plus a
            // 10-char title gives a span of 4..14.
            ssb.setSpan(spanstyle, ssb.length - title.length, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }else if(state == Apply.State.pending.name || state == Apply.State.replied.name) {
            // Clearing drops the nickname prefix, so pending or replied requests show only the
            // ignore text, with no color span.
            ssb.clear()
            ssb.append(getStringRes(ctx, R.string.ignore_join_request))
        }else if(state == Apply.State.rejected.name) {
            val title = if (isSelf) getStringRes(ctx, R.string.you_refused_join_request) else getStringRes(ctx, R.string.refused_join_request)
            ssb.append(title)
            val spanstyle = ForegroundColorSpan(getColorRes(ctx, R.color.colorAssistText))
            ssb.setSpan(spanstyle, ssb.length - title.length, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }else if(state == Apply.State.ignored.name) {
            val title = if (isSelf) getStringRes(ctx, R.string.you_ignored_join_request) else getStringRes(ctx, R.string.ignored_join_request)
            ssb.append(title)
            val spanstyle = ForegroundColorSpan(getColorRes(ctx, R.color.colorAssistText))
            ssb.setSpan(spanstyle, ssb.length - title.length, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }else if(state == Apply.State.closed.name){
            // Closed and overdued states ignore who handled the request and replace the whole line
            // with their own message.
            val title = getStringRes(ctx, R.string.has_new_apply)
            ssb.clear()
            ssb.append(title)
            val spanstyle = ForegroundColorSpan(getColorRes(ctx, R.color.colorAssistText))
            ssb.setSpan(spanstyle, ssb.length - title.length, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }else if(state == Apply.State.overdued.name){
            val title = getStringRes(ctx, R.string.has_overdued)
            ssb.clear()
            ssb.append(title)
            val spanstyle = ForegroundColorSpan(getColorRes(ctx, R.color.colorAssistText))
            ssb.setSpan(spanstyle, ssb.length - title.length, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        a().findViewById<EmojiAppCompatTextView>(ViewIds.ignore_button).text = ssb
        b(a().findViewById<EmojiAppCompatTextView>(ViewIds.ignore_button))
    }
}
