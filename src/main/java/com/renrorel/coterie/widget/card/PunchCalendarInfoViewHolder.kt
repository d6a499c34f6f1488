/*
 * Binds one row of a punch calendar's user list from a PunchCalendarInfoResponse: the nickname
 * with VIP styling, a transformed avatar, a role badge and a punch summary. Views come from a
 * lazily built id-to-view map. The last row in the list hides its divider and back layout, and
 * every other row shows them.
 */
package com.renrorel.coterie.widget.card

import android.text.Html
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.PunchCalendarInfoResponse
import com.renrorel.coterie.extension.dpToPx as dpToPxGlobal
import com.renrorel.coterie.extension.truncate as ellipsize
import com.renrorel.coterie.extension.setVipName
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.utils.showBadge as setRoleBadge
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

class PunchCalendarInfoViewHolder(containerView: View) : c_2<PunchCalendarInfoResponse>(containerView) {

    /**
     * Filled by the library's Inject annotation under the key "identifier" and passed on to
     * setVipName.
     */
    @field:com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    /**
     * The plain nickname set first is replaced by setVipName. It gets the nickname cut by
     * ellipsize(12) and a 15 dp height converted to pixels.
     */
    override fun a(data: PunchCalendarInfoResponse, payloads: List<Any>) {

        (a(ViewIds.calendarInfoName) as EmojiAppCompatTextView).text = data.userInfo.nickname

        (a(ViewIds.calendarInfoName) as EmojiAppCompatTextView).setVipName(data.userInfo.is_vip,
            data.userInfo?.nickname?.ellipsize(12) ?: "", identifier, heightPx = dpToPxGlobal(15f))

        // A placeholder drawable shows until the avatar URL loads. The description then fills the
        // punch_info string with punchCount first and days second, for example 5 and 7 as its two
        // arguments, and parses the result as HTML.
        GlideLoader.load(a(ViewIds.calendarInfoAvatar) as AppCompatImageView)
            .load(data.userInfo.avatar.url).transform(com.werb.a.e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into((a(ViewIds.calendarInfoAvatar) as AppCompatImageView))

        (a(ViewIds.calendarInfoDesc) as EmojiAppCompatTextView).text =
                Html.fromHtml(String.format(stringOf(MyApp.instance, R.string.punch_info),
                        data.punchCount, data.days))

        // The badge follows the role; a null role hides it.
        data.userInfo.role.setRoleBadge(a(ViewIds.calendarInfoAvatarBadge) as AppCompatImageView, 22)

        // Both views are set in each branch because a recycled holder keeps the visibility from
        // its last binding. calendarInfoBack is passed to b only when it is shown.
        if (data.isLastItem) {
            a(ViewIds.layoutViewLine)!!.visibility = View.GONE
            (a(ViewIds.calendarInfoBack) as LinearLayout).visibility = View.GONE
        } else {
            a(ViewIds.layoutViewLine)!!.visibility = View.VISIBLE
            (a(ViewIds.calendarInfoBack) as LinearLayout).visibility = View.VISIBLE
            b((a(ViewIds.calendarInfoBack) as LinearLayout))
        }

        b((a(ViewIds.calendarInfoAvatar) as AppCompatImageView))
        b((a(ViewIds.calendarInfo) as LinearLayout))
    }

    private var viewCache: HashMap<Int, View?>? = null

    override fun a(id: Int): View? {
        if(viewCache == null) viewCache = HashMap()
        val view =  viewCache!![id]
        return if (view == null) {
            val view2 = a()?.findViewById<View>(id)
            viewCache!![id] = view2
            view2
        } else view
    }

}
