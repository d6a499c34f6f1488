/*
 * Fills one user row from a UserInfo. It loads the avatar, shows either a role badge or a level
 * icon, shows the nickname with optional keyword highlighting, and shows at most one counter
 * (check-in days, topic count or experience). Every view is looked up again through a() on each
 * bind. The injected keyword is shared by the badge text, the name highlighting and the score
 * label. The role branches and the counter else-branch each set visibility for the views they
 * touch, so the views they cover do not keep badges or counters from earlier data.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import android.widget.LinearLayout
import android.widget.TextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as appColor
import com.renrorel.coterie.extension.stringOf as appString
import com.renrorel.coterie.extension.replaceIdentifier as applyIdentifier
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.setLevelIcon as resetIcon
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.EndImageTextView
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.inject.Inject
import com.werb.library.c_2

class UserCardViewHolder(containerView: View) :
    c_2<UserInfo>(containerView) {

    @Inject("identifier")
    private var keyword: String = ""
    /**
     * Taken once from the container view and reused for drawables, colors and strings in the role
     * branches.
     */
    private val context: Context = containerView.context

    override fun a(data: UserInfo, payloads: List<Any>) {
        // The placeholder shows while data.avatar.url loads, and the e() transform is applied
        // before the image goes into the same avatar view the request was built from.
        GlideLoader.with(a().findViewById<AppCompatImageView>(R.id.avatar))
                .load(data.avatar.url)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(e())
                .into(a().findViewById<AppCompatImageView>(R.id.avatar))

        // The three admin roles each show the badge image and text with their own drawable, color
        // and string, and hide the level icon; any other role does the reverse. For example, a
        // co_admin gets svg_co_admin, colorCoAdmin and the co_admin string.
        when (data.role) {
            UserRole.admin -> {
                a().findViewById<AppCompatImageView>(R.id.badge).visibility = View.VISIBLE
                a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility = View.VISIBLE

                val drawable = this.context.drawable(R.drawable.svg_admin)
                a().findViewById<AppCompatImageView>(R.id.badge).background = drawable
                a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).setTextColor(
                        context.color(R.color.colorAdmin)
                )
                a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).text = context.string(R.string.admin)
                        .applyIdentifier(keyword)
                a().findViewById<AppCompatImageView>(R.id.levelIcon).visible(false)
            }

            UserRole.co_admin -> {

                a().findViewById<AppCompatImageView>(R.id.badge).visibility = View.VISIBLE
                a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility = View.VISIBLE

                a().findViewById<AppCompatImageView>(R.id.badge).background =
                        this.context.drawable(R.drawable.svg_co_admin)
                a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).setTextColor(
                        context.color(R.color.colorCoAdmin)
                )
                a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).text = context.string(R.string.co_admin)
                        .applyIdentifier(keyword)
                a().findViewById<AppCompatImageView>(R.id.levelIcon).visible(false)
            }

            UserRole.partition_admin -> {
                a().findViewById<AppCompatImageView>(R.id.badge).visibility = View.VISIBLE
                a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility = View.VISIBLE

                a().findViewById<AppCompatImageView>(R.id.badge).background =
                        this.context.drawable(R.drawable.svg_area_manager_icon)
                a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).setTextColor(
                        appColor(R.color.colorPartitionAdmin)
                )
                a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).text =
                        context.string(R.string.area_manager)
                                .applyIdentifier(keyword)
                a().findViewById<AppCompatImageView>(R.id.levelIcon).visible(false)
            }
            else -> {
                // For ordinary users, resetIcon picks the level icon from the whole UserInfo, and
                // both badge views are removed from layout with GONE.
                a().findViewById<AppCompatImageView>(R.id.levelIcon).visible(true)
                a().findViewById<AppCompatImageView>(R.id.levelIcon).resetIcon(data)
                a().findViewById<AppCompatImageView>(R.id.badge).visibility = View.GONE
                a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility = View.GONE
            }
        }
        // VIP names are wrapped unchanged, with no highlighting. Other names are highlighted by
        // highlightKeyword, using both the injected keyword and the item's own keyWard field.
        val name = if (data.is_vip) {
            SpannableStringBuilder(data.nickname)
        } else {
            CoterieTextUtils.instance.highlightKeyword(
                    keyword, data.keyWard, data.nickname
            )
        }
        // setContent receives the VIP flag, the prepared name, 12dp converted to pixels, and the
        // keyword.
        a().findViewById<EndImageTextView>(R.id.name).setContent(
                data.is_vip,
                name,
                dpToPx(12F),
                keyword
        )
        // Only the first true flag is used, checked in the order showCheckInDays, showTopicCount,
        // showExpRank. Any of them hides userBadge and overrides the role branch. So an admin with
        // showTopicCount shows the count instead of the badge text, while the badge image stays
        // visible.
        if (data.showCheckInDays) {
            a().findViewById<TextView>(R.id.checkInDaysNum).text = data.check_in_days.toString()
            a().findViewById<LinearLayout>(R.id.checkInDays).visibility = View.VISIBLE
            a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility = View.GONE
            a().findViewById<TextView>(R.id.count_name).text = MyApp.instance.string(R.string.day)
        } else if (data.showTopicCount) {
            a().findViewById<TextView>(R.id.checkInDaysNum).text = data.topics_count.toString()
            a().findViewById<TextView>(R.id.count_name).text = MyApp.instance.string(R.string.a)
            a().findViewById<LinearLayout>(R.id.checkInDays).visibility = View.VISIBLE
            a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility = View.GONE
        } else if (data.showExpRank) {
            a().findViewById<TextView>(R.id.checkInDaysNum).text = data.experiences.toString()
            // Unlike the day and topic labels, the score label is passed through applyIdentifier
            // with the keyword.
            a().findViewById<TextView>(R.id.count_name).text = appString(R.string.punch_score)
                    .applyIdentifier(keyword)
            a().findViewById<LinearLayout>(R.id.checkInDays).visibility = View.VISIBLE
            a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility = View.GONE
        } else {
            // With no counter flag, only the counter container is hidden. userBadge keeps the
            // visibility the role branch gave it, and count_name keeps its old text inside the
            // hidden container.
            a().findViewById<LinearLayout>(R.id.checkInDays).visibility = View.GONE
        }


        // Rows alternate between two background colors by index
        if (data.index % 2 == 0) {
            // For example, index 0, 2 and 4 get colorWindowBg, while 1 and 3 get
            // colorWindowGreyBg.
            a().setBackgroundColor(appColor(R.color.colorWindowBg))
        } else {
            a().setBackgroundColor(appColor(R.color.colorWindowGreyBg))
        }

        // The same UserInfo is stored as the tag on both the view from a() and the name view, and
        // both tags are set before the b() calls that follow.
        a().tag = data
        a().findViewById<EndImageTextView>(R.id.name).tag = data
        b(a())

        b(a().findViewById<EndImageTextView>(R.id.name))
    }
}
