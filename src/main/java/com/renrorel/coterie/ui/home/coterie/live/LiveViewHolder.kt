/*
 * Fills one row of a list of live sessions from a Public item. The bind method reads the viewer's
 * member id, role and theme colour from CoterieStore, using the injected coterieId as the key. It
 * first resets the shared action and pay views, then branches on status to set the icon, label,
 * button text, counter and time. Afterwards it loads the host avatar and cover through
 * GlideLoader, tags the views with the item and hands them to b. View lookups go through
 * findItemView, which keeps found views in a per-holder map.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.dpToPxFloat as dpF
import com.renrorel.coterie.extension.formatPrice
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.extension.drawableOf as getCompatDrawable
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.extension.roundedDrawable as roundedBackground
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.roundedDrawable as strokeBackground
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.home.coterie.live.data.Public
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_live_list)
class LiveViewHolder(containerView: View) : c_2<Public>(containerView) {
    private val context = containerView.context
    /**
     * Filled in through the Inject annotation under the key "identifier", and used as the key for
     * every CoterieStore lookup in a.
     */
    @com.werb.library.inject.Inject("identifier")
    private var coterieId = ""
    /**
     * Filled in through the Inject annotation under "show_minimize". Even when true, the minimize
     * icon stays hidden for statuses 2 and 4.
     */
    @com.werb.library.inject.Inject("show_minimize")
    private var minimizeEnabled = false

    /**
     * Runs once per bind with the item's fields in scope through apply. The payloads list is not
     * read, so every bind redraws the whole row.
     */
    override fun a(data: Public, payloads: List<Any>) {
        data.apply {
            val myId = CoterieStore.getCoterie(coterieId)?.me?.id ?: ""
            // The store is queried three times. If the coterie or its member is missing, myRole is
            // null, so isAdmin is false.
            val myRole = CoterieStore.getCoterie(coterieId)?.me?.role
            val isAdmin = myRole == UserRole.admin || myRole == UserRole.co_admin
            val me = myId == guestId
            // Uses the space theme colour when present and falls back to the colorAccent resource
            // colour otherwise.
            val color = CoterieStore.getCoterie(coterieId)?.space?.theme_color?.color() ?: R.color.colorAccent.getColor()
            // The replay cover shows only when both replayStatus is 2 and status is 3.
            findItemView<FrameLayout>(R.id.replayCover).setVisible(replayStatus == 2 && status == 3)
            // These defaults are reapplied on every bind because the branches below change them.
            // For example, status 3 hides the action view, and a recycled row would otherwise keep
            // it hidden for a later upcoming item.
            findItemView<AppCompatTextView>(R.id.action).setVisible(true)
            findItemView<AppCompatTextView>(R.id.payStatus).setVisible(false)
            findItemView<AppCompatTextView>(R.id.payFree).setVisible(false)
            findItemView<AppCompatTextView>(R.id.action).background = context.strokeBackground(16f.dp, 1.5f.dpF, color)
            findItemView<AppCompatTextView>(R.id.action).setTextColor(color)
            // status: 1 upcoming, 2 live, 4 paused, 3 ended with replay
            when (status) {
                1 -> {
                    findItemView<AppCompatImageView>(R.id.liveStatusIcon).setImageDrawable(context.getCompatDrawable(R.drawable.svg_live_icon_prepare))
                    findItemView<AppCompatTextView>(R.id.liveStatus).text = R.string.live_predict.getString()
                    // Example: an ordinary viewer who has already signed up sees the
                    // already-signed-up text. The guest or an admin or co-admin always sees the
                    // enter-live text, whatever signedUp holds.
                    findItemView<AppCompatTextView>(R.id.action).text = if (!me && !isAdmin) (if (signedUp) R.string.live_already_sign_up else R.string.live_sign_up_now).getString() else R.string.enter_live.getString()
                    // The grey colorAssistText stroke and text colour apply only to that same
                    // signed-up ordinary viewer. Every other case keeps the theme colour.
                    findItemView<AppCompatTextView>(R.id.action).background = context.strokeBackground(16f.dp, 1.5f.dpF, if (!me && !isAdmin && signedUp) R.color.colorAssistText.getColor() else color)
                    findItemView<AppCompatTextView>(R.id.action).setTextColor(if (!me && !isAdmin && signedUp) R.color.colorAssistText.getColor() else color)
                    findItemView<AppCompatTextView>(R.id.livePeople).text = String.format(R.string.live_sign_up_count.getString(), userCount)
                    findItemView<AppCompatTextView>(R.id.liveTime).text = DateUtils.formatTime(startTime)
                }
                2 -> {
                    findItemView<AppCompatImageView>(R.id.liveStatusIcon).setImageDrawable(context.getCompatDrawable(R.drawable.svg_live_icon_living))
                    findItemView<AppCompatTextView>(R.id.liveStatus).text = R.string.living.getString()
                    // Status 4 below differs from this branch only in its icon and status label.
                    findItemView<AppCompatTextView>(R.id.action).text = if (!me && !isAdmin) R.string.live_play_now.getString() else R.string.enter_live.getString()
                    findItemView<AppCompatTextView>(R.id.livePeople).text = String.format(R.string.live_show_count.getString(), onlineCount)
                    findItemView<AppCompatTextView>(R.id.liveTime).text = R.string.living2.getString()
                }
                4 -> {
                    findItemView<AppCompatImageView>(R.id.liveStatusIcon).setImageDrawable(context.getCompatDrawable(R.drawable.svg_live_icon_pause))
                    findItemView<AppCompatTextView>(R.id.liveStatus).text = R.string.living_paused.getString()
                    findItemView<AppCompatTextView>(R.id.action).text = if (!me && !isAdmin) R.string.live_play_now.getString() else R.string.enter_live.getString()
                    findItemView<AppCompatTextView>(R.id.livePeople).text = String.format(R.string.live_show_count.getString(), onlineCount)
                    findItemView<AppCompatTextView>(R.id.liveTime).text = R.string.living2.getString()
                }
                3 -> {
                    findItemView<AppCompatImageView>(R.id.liveStatusIcon).setImageDrawable(context.getCompatDrawable(R.drawable.svg_live_icon_replay))
                    findItemView<AppCompatTextView>(R.id.liveStatus).text = R.string.live_playback.getString()
                    findItemView<AppCompatTextView>(R.id.action).setVisible(false)
                    // A payType of 2 shows the formatted price and 1 shows the free label. Any
                    // other value leaves both hidden, as reset above.
                    findItemView<AppCompatTextView>(R.id.payStatus).setVisible(payType == 2)
                    findItemView<AppCompatTextView>(R.id.payFree).setVisible(payType == 1)
                    findItemView<AppCompatTextView>(R.id.payStatus).text = price.formatPrice()
                    // Ended sessions show userCount here, while live and paused sessions show
                    // onlineCount.
                    findItemView<AppCompatTextView>(R.id.livePeople).text = String.format(R.string.live_show_count.getString(), userCount)
                    findItemView<AppCompatTextView>(R.id.liveTime).text = DateUtils.formatDuration(duration)
                }
            }
            findItemView<AppCompatTextView>(R.id.liveTitle).text = title
            // The request URL is the avatar plus a suffix built from the target ImageView. The
            // same default head image serves as both placeholder and error drawable.
            GlideLoader.with(context).load(guestAvatar + CoterieTextUtils.buildOssSizeSuffix(findItemView<AppCompatImageView>(R.id.guestIcon))).transform(com.werb.a.e()).placeholder(R.drawable.svg_select_user_head_img_default_img).error(R.drawable.svg_select_user_head_img_default_img).into(findItemView<AppCompatImageView>(R.id.guestIcon))
            // CenterCrop is applied before the second transform. A failed load shows
            // live_image_cover, and no placeholder is set.
            GlideLoader.with(context).load(cover + CoterieTextUtils.buildOssSizeSuffix(findItemView<AppCompatImageView>(R.id.liveImage))).error(R.drawable.live_image_cover).transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(2f.dpF)).into(findItemView<AppCompatImageView>(R.id.liveImage))
            findItemView<AppCompatTextView>(R.id.guestName).text = guestName
            a().background = context.roundedBackground(8f.dp, R.color.colorCardBgLevel1.getColor())
            findItemView<AppCompatImageView>(R.id.liveMinimize).setVisible(minimizeEnabled && status != 2 && status != 4)
            // All three views are tagged with the item before being passed to b.
            findItemView<AppCompatImageView>(R.id.liveMinimize).tag = data
            findItemView<AppCompatTextView>(R.id.action).tag = data
            a().tag = data
            b(findItemView(R.id.liveMinimize))
            b(findItemView(R.id.action))
            b(a())
        }
    }

    /**
     * Created on first use and kept for the holder's lifetime. It is keyed by view id and filled
     * only through findItemView.
     */
    private val viewCache by lazy { HashMap<Int, View?>() }

    @Suppress("UNCHECKED_CAST")
    private fun <V : View> findItemView(id: Int): V {
        // A stored null counts as missing, so an id that findViewById cannot resolve is searched
        // again on every call.
        if (viewCache[id] == null) {
            viewCache[id] = a().findViewById<View>(id)
        }
        // The cast to V is unchecked. A wrong type argument is not caught here and fails only
        // where the result is used as that type.
        return viewCache[id] as V
    }
}
