/*
 * Binds one image URL in a goods-info image list. A full bind loads the image through Glide, using
 * a size suffix built from the target view, a placeholder, center-crop and a further transform. It
 * shows the main-image mark when the URL equals the injected mainImage text. A bind with payloads
 * only refreshes that mark.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_edit_goods_info_image)
class ImageEditViewHolder(containerView: View) : c_2<String>(containerView) {
    @com.werb.library.inject.Inject("mainImage")
    lateinit var mainImage: StringBuilder

    override fun a(data: String, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            GlideLoader.with(a().context)
                .load(data + CoterieTextUtils.buildOssSizeSuffix(a(ViewIds.id.ivGoodsImage) as AppCompatImageView)).placeholder(
                    R.drawable.picloading
                ).transforms(
                    com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                    com.werb.a.h(4f)
                ).into(a(ViewIds.id.ivGoodsImage) as AppCompatImageView)
            setVisible(
                a(ViewIds.id.tvMainImage) as AppCompatTextView,
                mainImage.toString() == data
            )
        } else {
            // Each String payload is taken as the new main-image URL; when there are several, the
            // last one decides whether the mark is visible.
            payloads.filterIsInstance<String>().forEach {
                setVisible(
                    a(ViewIds.id.tvMainImage) as AppCompatTextView,
                    data == it
                )
            }
        }

        b(a())
    }
}
