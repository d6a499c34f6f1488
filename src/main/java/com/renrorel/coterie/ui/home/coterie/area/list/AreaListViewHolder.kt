/*
 * Binds one Partition to a list row, looking every view up again on each bind. It sets the name,
 * and shows the description only when it is non-empty. It loads the avatar with Glide, applying a
 * center crop plus one more transformation, with a placeholder while loading. It shows a tinted
 * mute icon only when the hide flag equals 1, and tapping that icon opens a dialog on the hosting
 * activity.
 */
package com.renrorel.coterie.ui.home.coterie.area.list

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.hidePartitionDialog
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.h
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_area_list)
class AreaListViewHolder(containerView: View) : c_2<Partition>(containerView) {

    init {
        b(containerView)
    }

    override fun a(data: Partition, payloads: List<Any>) {
        val areaName = containerView.findViewById<AppCompatTextView>(ViewIds.id.areaName)
        areaName.text = data.name

        val desc = data.desc
        val areaDesc = containerView.findViewById<AppCompatTextView>(ViewIds.id.areaDesc)
        // Visibility is set in both branches because rows are reused; without the else branch a
        // recycled row could stay hidden or keep stale text.
        if (desc.isNullOrEmpty()) {
            areaDesc.setVisible(false)
        } else {
            areaDesc.setVisible(true)
            areaDesc.text = data.desc
        }

        val areaImage = containerView.findViewById<AppCompatImageView>(ViewIds.id.areaImage)

        GlideLoader.with(areaImage)
            .load(data.avatar.url)
            .transform(*arrayOf<Transformation<Bitmap>>(g(), h(3F)))
            .placeholder(R.drawable.quanzi_placeholder)
            .into(areaImage)

        val mute = containerView.findViewById<AppCompatImageView>(ViewIds.id.mute)
        // Only a hide value of exactly 1 shows the icon; 0 or any other value hides it.
        mute.setVisible(data.hide == 1)
        val context = containerView.context
        val drawable = getDrawableRes(context, R.drawable.svg_partition_mute)
        // SRC_IN keeps the drawable's shape from its alpha but paints it entirely in the card
        // background colour.
        drawable.setColorFilter(getColorRes(R.color.colorCardBgLevel1), PorterDuff.Mode.SRC_IN)
        mute.background = drawable
        // The cast requires the row's context to be an AppCompatActivity; any other context throws
        // ClassCastException on click.
        mute.setOnClickListener {
            (containerView.context as AppCompatActivity).hidePartitionDialog()
        }
    }

}
