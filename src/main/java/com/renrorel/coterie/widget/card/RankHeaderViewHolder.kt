/*
 * Fills a rank header card from a RankHeader with the current user's avatar, a shadow image, a
 * rank line, a role badge, the nickname, dakaCount and score. The rank line's text and color are
 * set in steps that overwrite each other: first by data.type, then by whether rankNum is 0, and
 * last by whether the cached coterie for coterieId has no me, so the last step that matches wins.
 * The coterieId field is filled through the Inject annotation, and each coterie lookup reads
 * CoterieDetailCache again. The context field is taken from the container view in init, before any
 * binding runs.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore as CoterieDetailCache
import com.renrorel.coterie.extension.stringOf as getAppString
import com.renrorel.coterie.extension.colorOf as getColorInt
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.RankHeader
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.utils.createShadowBitmap
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2
import kotlinx.android.synthetic.main.rank_header.*

@com.werb.library.link.LayoutID(R.layout.rank_header)
class RankHeaderViewHolder(containerView: View) : c_2<RankHeader>(containerView) {

    // Taken from the container view in init, so binding code can resolve strings, colors and
    // drawables without going through itemView each time.
    private val context: Context
    @com.werb.library.inject.Inject("identifier")
    private var coterieId: String = ""

    override fun a(data: RankHeader, payloads: List<Any>) {

        // The avatar is loaded only when me, its avatar and its url are all non-null; otherwise
        // the avatar view is not touched here.
        data.itemMap.me?.avatar?.url?.let {
            GlideLoader.load(avatar)
                .load(it)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(com.werb.a.b(2f, context.getColorInt(R.color.color_FFFFFF)))
                .into(avatar)
        }

        // The shadow bitmap is built off the main thread and applied on the main thread
        val thread = Thread(Runnable {
            val bitmap = itemView.context.createShadowBitmap()
            Handler(Looper.getMainLooper()).post {
                // The safe call skips the update when the synthetic shadow lookup yields null.
                shadow?.setImageBitmap(bitmap)
            }
        })
        thread.start()

        // A type other than week, month or total leaves the text unchanged in this step; for
        // example type "week" with rankNum 3 formats the week_rank string with 3.
        when {
            data.type == "week" -> {
                mine_rank.text = context.getStringRes(R.string.week_rank).format(data.itemMap.rankNum)
            }
            data.type == "month" -> {
                mine_rank.text = context.getStringRes(R.string.month_rank).format(data.itemMap.rankNum)
            }
            data.type == "total" -> {
                mine_rank.text = context.getStringRes(R.string.total_rank).format(data.itemMap.rankNum)
            }
        }

        // A rankNum of 0 replaces the formatted rank with a grey rule message whose wording
        // depends on the cached coterie having isOpenArea true. Any other rankNum keeps the text
        // and uses the space's theme color when one is cached.
        if (data.itemMap.rankNum == 0) {
            mine_rank.setTextColor(context.getColorInt(R.color.color_C3C3C3))
            val rules = if (CoterieDetailCache.getCoterie(coterieId)?.isOpenArea == true) {
                context.getStringRes(R.string.admin_rank_false)
            } else {
                getAppString(R.string.admin_rank_false2)
            }
            mine_rank.text = rules
        } else {
            CoterieDetailCache.getCoterie(coterieId)?.space?.theme_color?.color()?.let {
                mine_rank.setTextColor(it)
            }
        }
        // This runs after the rank checks, so a coterie with no me, or no cached coterie at all,
        // ends with the grey no_rank_score text whatever the type or rankNum.
        if (CoterieDetailCache.getCoterie(coterieId)?.me == null) {
            mine_rank.setTextColor(context.getColorInt(R.color.color_C3C3C3))
            mine_rank.text = context.getStringRes(R.string.no_rank_score)
        }

        // Only admin and co_admin show the badge; any other role or a null me sets GONE, so the
        // badge takes no layout space.
        when (data.itemMap.me?.role) {
            UserRole.admin -> {
                badge.visibility = View.VISIBLE
                badge.setBackgroundDrawable(context.getDrawableRes(R.drawable.svg_admin))
            }
            UserRole.co_admin -> {
                badge.visibility = View.VISIBLE
                badge.setBackgroundDrawable(context.getDrawableRes(R.drawable.svg_co_admin))
            }
            else -> {
                badge.visibility = View.GONE
            }
        }

        mine_name.text = data.itemMap.me?.nickname
        mine_punch_count.text = data.itemMap.dakaCount.toString()
        // The score always gets a leading plus sign, so 12 becomes "+12".
        mine_score.text = "+${data.itemMap.score}"
    }


    init {
        context = containerView.context

    }
}
