/*
 * Binds a UserInfo to a member row. It loads the avatar and writes the VIP-aware nickname, then
 * tints the remove label with the coterie's theme color when one can be found. Last, it sets the
 * badge icon, badge text, badge color and remove visibility from the user's role. The injected
 * identifier is read twice, once for setVipName and once to look up the coterie in CoterieStore.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.*
import com.renrorel.coterie.extension.truncate as limitLength
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_co_admin)
class CoAdminViewHolder2(containerView: View) : c_2<UserInfo>(containerView) {
    /**
     * Taken once from the container view and reused for every drawable, color and string lookup in
     * the role branches.
     */
    private val context = containerView.context

    /**
     * Not passed in the constructor; it is marked for injection under the key "identifier".
     */
    @com.werb.library.inject.Inject("identifier")
    private val identifier: String = ""

    override fun a(data: UserInfo, payloads: List<Any>) {
        // The size suffix is computed from the avatar view itself, so the requested image follows
        // that view's size.
        GlideLoader.withView(a().findViewById<AppCompatImageView>(R.id.avatar))
            .load("${data.avatar?.url}${CoterieTextUtils.buildOssSizeSuffix(a().findViewById<AppCompatImageView>(R.id.avatar))}")
            .transform(e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(a().findViewById<AppCompatImageView>(R.id.avatar))
        // limitLength is the truncate extension imported under another name, called here with 6.
        // The 15dp height is converted to pixels before the call.
        a().findViewById<EmojiAppCompatTextView>(R.id.name).setVipName(
            data.is_vip,
            data.nickname.limitLength(6),
            identifier,
            heightPx = 15f.dpToPx()
        )
        // The tint is applied only when the coterie, its space, its theme_color and the color()
        // result are all non-null. Otherwise the remove label keeps its current color.
        CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()?.let {
            a().findViewById<EmojiAppCompatTextView>(R.id.remove).setTextColor(
                it
            )
        }
        // A null role, or a role that is neither admin nor co_admin, changes none of the badge,
        // userBadge or remove views.
        data.role?.let {
            when(it) {
                UserRole.admin -> {
                    val drawable = context.drawableOf(R.drawable.svg_admin)
                    a().findViewById<AppCompatImageView>(R.id.badge).background = drawable
                    a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).setTextColor(context.colorOf(R.color.colorAdmin))
                    a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).text = context.stringOf(R.string.admin)
                    // For admins, remove is only hidden. It gets no tag and is not passed to b.
                    a().findViewById<EmojiAppCompatTextView>(R.id.remove).visibility = View.GONE
                }
                UserRole.co_admin -> {
                    val drawable = context.drawableOf(R.drawable.svg_co_admin)
                    a().findViewById<AppCompatImageView>(R.id.badge).background = drawable
                    a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).text = context.stringOf(R.string.co_admin)
                    a().findViewById<EmojiAppCompatTextView>(R.id.userBadge).setTextColor(context.colorOf(R.color.colorCoAdmin))
                    a().findViewById<EmojiAppCompatTextView>(R.id.remove).visibility = View.VISIBLE
                    // For co-admins, the tag is set to this row's UserInfo before the remove view
                    // is passed to b.
                    a().findViewById<EmojiAppCompatTextView>(R.id.remove).tag = data
                    b(a().findViewById<EmojiAppCompatTextView>(R.id.remove))
                }
                else -> {

                }
            }
        }
    }
}
