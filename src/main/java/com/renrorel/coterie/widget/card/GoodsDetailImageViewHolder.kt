/*
 * Loads a goods detail image URL into the row, which is itself the image view, and sends taps
 * outward with the URL attached to the row.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.coterie.R
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_goods_detail_image_item)
class GoodsDetailImageViewHolder(containerView: View) : MoreViewHolder<String>(containerView) {
    override fun bindData(data: String, payloads: List<Any>) {
        // The root view is cast to AppCompatImageView, so the layout's root must be one.
        GlideLoader.with(containerView.context)
                .load(data)
                .placeholder(R.drawable.feed_image_placeholder)
                .transforms(CenterCrop())
                .into(containerView as AppCompatImageView)
        // The URL is stored under R.id.image_data, so the click handler can tell which image was
        // tapped.
        containerView.setTag(R.id.image_data, data)
        addOnClickListener(containerView)
    }
}
