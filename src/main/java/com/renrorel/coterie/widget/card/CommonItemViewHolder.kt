/*
 * Lays out a row according to CommonItem1.type. Types 0 and 1 set heights of dimen_44 and
 * dimen_35, restore the original background and show key and value texts. Type 2 sets dimen_50 and
 * loads a level icon with GlideLoader. It shows the item title as a level label only when the
 * coterie from CoterieStore enables custom titles, and it alternates the row color by
 * adapterPosition. Each branch sets the visibility of icon, key and titleLevel itself, since
 * earlier binds may have changed them. Any other type leaves the views as they were.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dimenOf
import com.renrorel.coterie.extension.applyLevelStyle as setLevelText
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.CommonItem1
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_item_common1)
class CommonItemViewHolder(containerView: View): c_2<CommonItem1>(containerView) {

    /**
     * Key used to look up the coterie whose space decides whether level titles are shown.
     */
    @com.werb.library.inject.Inject("identifier")
    private var identifier = ""

    private val context = containerView.context

    /**
     * Captured once at construction, so types 0 and 1 can put a fresh copy of the original
     * background back after type 2 replaced it with a solid color. If the view had no background,
     * null is set.
     */
    private val defaultBackground = containerView.background?.constantState

    override fun a(data: CommonItem1, payloads: List<Any>) {
        when(data.type) {
            // key and value
            0 -> {
                val params = a().layoutParams
                params.height = dimenOf(context, R.dimen.dimen_44)
                a().background = defaultBackground?.newDrawable()
                bindKeyValue(data)
            }

            // compact key and value
            1 -> {
                val params = a().layoutParams
                params.height = dimenOf(context, R.dimen.dimen_35)
                a().background = defaultBackground?.newDrawable()
                bindKeyValueCompact(data)
            }

            // level icon, alternating row background
            2 -> {
                val params = a().layoutParams
                params.height = dimenOf(context, R.dimen.dimen_50)
                bindWithIcon(data)
                // Even positions get colorWindowBg and odd ones colorWindowGreyBg, so positions 0,
                // 1 and 2 read plain, grey, plain.
                a().setBackgroundColor(colorOf(if (adapterPosition % 2 == 0) R.color.colorWindowBg else R.color.colorWindowGreyBg))
            }
        }
    }

    private fun bindKeyValue(item: CommonItem1) {
        a().findViewById<AppCompatImageView>(ViewIds.icon).visibility = View.GONE
        a().findViewById<AppCompatTextView>(ViewIds.titleLevel).visibility = View.GONE
        a().findViewById<AppCompatTextView>(ViewIds.key).visibility = View.VISIBLE
        a().findViewById<AppCompatTextView>(ViewIds.key).text = item.key
        a().findViewById<AppCompatTextView>(ViewIds.value).text = item.value
    }

    private fun bindKeyValueCompact(item: CommonItem1) {
        a().findViewById<AppCompatImageView>(ViewIds.icon).visibility = View.GONE
        a().findViewById<AppCompatTextView>(ViewIds.key).visibility = View.VISIBLE
        a().findViewById<AppCompatTextView>(ViewIds.titleLevel).visibility = View.GONE
        a().findViewById<AppCompatTextView>(ViewIds.key).text = item.key
        a().findViewById<AppCompatTextView>(ViewIds.value).text = item.value
    }

    private fun bindWithIcon(item: CommonItem1) {
        a().findViewById<AppCompatImageView>(ViewIds.icon).visibility = View.VISIBLE
        a().findViewById<AppCompatTextView>(ViewIds.key).visibility = View.GONE

        val response = CoterieStore.getCoterie(identifier)
        // A missing coterie or space counts as false, and a null title also hides titleLevel.
        when (response?.space?.custom_title == true && item.title != null) {
            true -> {
                a().findViewById<AppCompatTextView>(ViewIds.titleLevel).visibility = View.VISIBLE
                // Positions start at 0, so the first row is styled as level 1 and the fourth as
                // level 4.
                a().findViewById<AppCompatTextView>(ViewIds.titleLevel).setLevelText(adapterPosition + 1)
                a().findViewById<AppCompatTextView>(ViewIds.titleLevel).text = item.title
            }
            else -> a().findViewById<AppCompatTextView>(ViewIds.titleLevel).visibility = View.GONE
        }
        GlideLoader.with(context)
                .load(LogUtils.levelIcon(item.iconCode.toInt()))
                .into(a().findViewById<AppCompatImageView>(ViewIds.icon))

        // Unlike the key-value branches, this one only hides the key and never rewrites its text.
        a().findViewById<AppCompatTextView>(ViewIds.value).text = item.value
    }

}
