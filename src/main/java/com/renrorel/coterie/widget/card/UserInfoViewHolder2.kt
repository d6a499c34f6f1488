/*
 * Fills a topic's author header from a UserInfo: avatar, date line, level icon, status markers,
 * VIP icon, name color and role badge, and it also wires the click handling. The date line has two
 * formats. A note detail shows the date plus the check-in days through a string resource;
 * otherwise it shows only the formatted timestamp. Tapping the header opens the author's profile
 * unless the topic is a preview, the space is blocked or the current member has expired; in the
 * last two cases a toast is shown instead.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.setLevelIcon
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.showBadge as setRoleBadge
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

class UserInfoViewHolder2(
    containerView: View
) : c_2<UserInfo>(containerView) {

    @com.werb.library.inject.Inject("identifier")
    var identifier: String = ""
        /**
         * Public getter and private setter, so other code can read the identifier but cannot
         * assign it.
         */
        private set

    override fun a(data: UserInfo, payloads: List<Any>) {
        val headImg = a().findViewById<AppCompatImageView>(ViewIds.head_img)
        // The avatar URL gets a size suffix computed from the image view, and com.werb.a.b is
        // given 0.5f and the assist text color as its transform.
        GlideLoader.with(headImg)
            .load(data.avatar.url + CoterieTextUtils.buildOssSizeSuffix(headImg))
            .transform(
                com.werb.a.b(
                    0.5f,
                    colorOf(a().context, R.color.colorAssistText)
                )
            )
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(headImg)

        val date = a().findViewById<EmojiAppCompatTextView>(ViewIds.date)
        if (data.isNoteDetail) {
            val noteDetail = a().context.run { getString(R.string.punch_note_detail_count) }
            // Here topicTs is converted with toLong, while the branch below passes it directly;
            // the format string receives the date first, then check_in_days.
            date.text = String.format(noteDetail, DateUtils.formatTimestamp(data.topicTs.toLong()), data.check_in_days)
        } else {
            date.text = DateUtils.formatTimestamp(data.topicTs)
        }
        val levelIcon = a().findViewById<AppCompatImageView>(ViewIds.levelIcon)
        levelIcon.setLevelIcon(data)

        val topicHeaderTopic = a().findViewById<LinearLayout>(ViewIds.topicHeaderTopic)
        topicHeaderTopic.visibility = if (data.hasNoteTopic) View.VISIBLE else View.GONE

        val finishPunch = a().findViewById<AppCompatTextView>(ViewIds.finishPunch)
        finishPunch.setVisible(data.activityTopicEnd)

        val topTopicPin = a().findViewById<AppCompatImageView>(ViewIds.topTopicPin)
        topTopicPin.setVisible(data.topTopicPin)

        val vip = a().findViewById<AppCompatImageView>(ViewIds.vipIcon)
        vip.setVisible(data.is_vip)

        // The listener is attached even when the icon is hidden. It casts the context to
        // AppBaseActivity, so the view must be hosted in one.
        vip.setOnClickListener {
            MemberDetailActivity.start(a().context as AppBaseActivity, identifier)
        }
        val name = a().findViewById<AppCompatTextView>(ViewIds.name)
        if (data.is_vip) {
            name.setTextColor(colorOf(R.color.colorAccent))
        } else {
            name.setTextColor(colorOf(R.color.colorTitleTextLevel1))
        }
        name.text = data.nickname
        data.role.setRoleBadge(a().findViewById<AppCompatImageView>(ViewIds.badge), 32)

        // The checks run in order: blocked space first, then expired membership. Either one
        // returns early with a toast, so ProfileActivity starts only when both pass or when no
        // coterie is found for identifier.
        a().setOnClickListener {
            if (!data.isPreviewTopic) {
                CoterieStore.getCoterie(identifier)?.space?.let { space ->
                    if (space.blocked) {
                        a().context.showToast(stringOf(a().context, R.string.try_after_unblocked))
                        return@setOnClickListener
                    }
                }
                val coterie = CoterieStore.getCoterie(identifier)
                coterie?.me?.let {
                    if (it.expired) {
                        MyApp.instance.showToast(stringOf(MyApp.instance, R.string.not_pay_watch_limit))
                        return@setOnClickListener
                    }
                }

                ProfileActivity.start(a().context as Activity, identifier, data)
            }
        }


        b(a().findViewById<FrameLayout>(ViewIds.moreLayout))

        b(topicHeaderTopic)
    }

}
