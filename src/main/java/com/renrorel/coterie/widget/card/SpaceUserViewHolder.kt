/*
 * Binds the member row of a space's settings: the avatar strip, title, member-count line and a red
 * dot for pending applications. A click opens a member list or an area manager list. The injected
 * identifier and partition id select the coterie and partition. The inArea flag chooses between
 * the item's own users and the cached coterie's latest members, and between the two screens.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.base.ui.activity.BaseActivity
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.replaceIdentifier as replacePlaceholder
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.subListSafe as takeRange
import com.renrorel.coterie.model.SettingItemUser
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.home.coterie.area.setting.AreaManagerListActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.show
import com.renrorel.coterie.widget.AvatarsSettingView
import com.werb.library.c_2

class SpaceUserViewHolder(containerView: View) :
        c_2<SettingItemUser>(containerView) {
    @com.werb.library.inject.Inject("identifier") var identifier = ""
    @com.werb.library.inject.Inject("partition_id") var partitionId = ""

    /**
     * Lazy, so the lookup runs on first use in bind or click, not at construction. A null result
     * is kept as well, so a coterie stored later is never seen by this holder.
     */
    private val coterieDetailResponse by lazy {
        CoterieStore.getCoterie(identifier)
    }

    override fun a(data: SettingItemUser, payloads: List<Any>) {

        data.backgroundColor?.let { a().setBackgroundColor(it) }

        a().isEnabled = data.isEnable

        // Area rows pass the range 0 to 5 of a copy of the item's users. Other rows use the cached
        // coterie's latest members and leave the avatars untouched when it is absent.
        if (data.inArea) {
            (a(R.id.usersLayout) as AvatarsSettingView).setUsers(identifier, data.users.toMutableList().takeRange(0, 5), true)
        } else {
            coterieDetailResponse?.latest_members?.let {
                (a(R.id.usersLayout) as AvatarsSettingView).setUsers(identifier, it)
            }
        }
        (a(R.id.space_user) as EmojiAppCompatTextView).text = data.title
                ?: getStringRes(R.string.space_user).replacePlaceholder(identifier)
        // With a subtitle, that format string receives userCount. Otherwise the count resource is
        // used, and the subtitle layout shows only outside debug builds.
        data.subTitle?.also {
            (a(R.id.userCount) as EmojiAppCompatTextView).text = String.format(it, data.userCount)
        } ?: run {
            (a(R.id.userCount) as EmojiAppCompatTextView).text = a().context.getString(R.string.space_user_count, data.userCount).replacePlaceholder(identifier)
            (a(R.id.subTitleLayout) as RelativeLayout).setVisible(!LogUtils.isDebug())
        }

        (a(R.id.red_point) as AppCompatImageView).visibility = if (data.applyCount > 0) View.VISIBLE else View.GONE

        // A blocked space, checked first, or an expired membership stops the click with a toast
        // before any screen opens.
        a().setOnClickListener {
            coterieDetailResponse?.space?.run {
                if (blocked) {
                    a().context.show(a().context.getStringRes(R.string.try_after_unblocked))
                    return@setOnClickListener
                }
            }
            coterieDetailResponse?.me?.run {
                if (expired) {
                    MyApp.instance.show(MyApp.instance.getStringRes(R.string.not_pay_watch_limit))
                    return@setOnClickListener
                }
            }

            if (data.inArea) {
                AreaManagerListActivity.start(a().context as BaseActivity, identifier, partitionId)
            } else {
                CoterieUserListActivity.start(a().context as Activity, identifier, canReviewJoinRequests = true)
            }
        }
    }
}
