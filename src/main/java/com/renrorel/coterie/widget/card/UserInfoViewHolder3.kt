/*
 * Binds a UserInfo into a user row. The avatar loads through GlideApp with a size suffix, and the
 * nickname is shown with VIP styling alongside role and level icons and a colored role label.
 * Tapping the row opens ProfileActivity. The injected identifier adjusts the role label text,
 * styles the name and is passed to the profile screen, and binding uses whatever value it holds at
 * that moment.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.replaceIdentifier as customizedFor
import com.renrorel.coterie.extension.truncate as fold
import com.renrorel.coterie.extension.setLevelIcon as setLevelIconOf
import com.renrorel.coterie.extension.setVipName as setTextWithVip
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils as ImageUrlUtils
import com.renrorel.coterie.utils.showBadge as setRoleIcon
import com.renrorel.coterie.widget.EndImageTextView
import com.renrorel.coterie.widget.glide.GlideApp
import com.werb.a.e
import com.werb.library.c_2

class UserInfoViewHolder3(containerView: View) : c_2<UserInfo>(containerView) {

    /**
     * Taken from the container view and used for the role label's colors and strings.
     */
    private val context = containerView.context

    @field:com.werb.library.inject.Inject("identifier")
    var identifier: String = ""
        /**
         * The setter is private, so only this class can assign it; the Inject annotation targets
         * the backing field.
         */
        private set

    /**
     * Before setVipName, the nickname goes through truncate with 10 for VIP users and 11
     * otherwise.
     */
    override fun a(data: UserInfo, payloads: List<Any>) {
        // The URL is the avatar URL followed by a suffix built for the avatar view. A null avatar
        // or url puts the literal text "null" into the template.
        GlideApp.with(a().context)
            .load("${data.avatar?.url}${ImageUrlUtils.buildOssSizeSuffix(a(R.id.avatar) as AppCompatImageView)}")
            .transform(e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(a(R.id.avatar) as AppCompatImageView)

        // name
        (a(R.id.name) as EndImageTextView).setTextWithVip(data.is_vip, data.nickname.fold(if (data.is_vip) 10 else 11), identifier)

        // badge
        data.role.setRoleIcon(a(R.id.badge) as AppCompatImageView, 40)

        (a(R.id.levelIcon) as AppCompatImageView).setLevelIconOf(data)

        // Only admin, co_admin and partition_admin show the label, each with its own color and its
        // resource string passed through replaceIdentifier. Any other role sets GONE, which also
        // hides a label an earlier bind made visible.
        when (data.role) {
            UserRole.admin -> {
                (a(R.id.userBadge) as EmojiAppCompatTextView).apply {
                    visibility = View.VISIBLE
                    setTextColor(this@UserInfoViewHolder3.context.colorOf(R.color.colorAdmin))
                    // The qualified this is needed because inside apply a bare context would
                    // resolve to the TextView's own context.
                    text = this@UserInfoViewHolder3.context.stringOf(R.string.admin).customizedFor(identifier)
                }

            }
            UserRole.co_admin -> {
                (a(R.id.userBadge) as EmojiAppCompatTextView).apply {
                    visibility = View.VISIBLE
                    setTextColor(this@UserInfoViewHolder3.context.colorOf(R.color.colorCoAdmin))
                    text = this@UserInfoViewHolder3.context.stringOf(R.string.co_admin).customizedFor(identifier)
                }
            }
            UserRole.partition_admin -> {
                (a(R.id.userBadge) as EmojiAppCompatTextView).apply {
                    visibility = View.VISIBLE
                    setTextColor(this@UserInfoViewHolder3.context.colorOf(R.color.colorPartitionAdmin))
                    text = this@UserInfoViewHolder3.context.stringOf(R.string.area_manager).customizedFor(identifier)
                }
            }
            else -> {
                (a(R.id.userBadge) as EmojiAppCompatTextView).apply {
                    visibility = View.GONE
                }
            }
        }

        // The click listener is set again on every bind and captures this bind's data. identifier
        // is read when the tap happens. The context must be an Activity, or the cast throws.
        a().setOnClickListener {
            ProfileActivity.start(a().context as Activity, identifier, data)
        }
    }
}
