/*
 * Binds a notification row that shows the interacting user's avatar and an attached image. The
 * avatar loads from the interact URL plus a size suffix built from the avatar view, or falls back
 * to the default head drawable. The attachment is sized from its width and height through
 * scaleSize and then loaded at that width. The image URL and the whole notification are stored as
 * tags on the image before b(image) is called.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.Glide
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.NewNotify
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.extension.scaleSize
import com.werb.a.e
import com.werb.a.h
import com.werb.library.MoreViewHolder

class NotifyImageHolder constructor(view: View) :
    MoreViewHolder<NewNotify>(view) {

    override fun bindData(data: NewNotify, payloads: List<Any>) {
        val avatar = containerView.findViewById<AppCompatImageView>(ViewIds.avatar)
        val image = containerView.findViewById<AppCompatImageView>(ViewIds.image)

        data.interact?.avatar?.let {
            GlideLoader.load(avatar)
                .load(it + CoterieTextUtils.instance.buildOssSizeSuffix(avatar))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(e())
                .into(avatar)
        } ?: run {
            // Clearing the request first stops a load started for a previously bound row from
            // later landing in this recycled avatar.
            Glide.with(avatar).clear(avatar)
            avatar.setImageResource(R.drawable.svg_select_user_head_img_default_img)
        }
        data.attachment?.let {
            // scaleSize gives a pair with the width first and the height second. The width also
            // picks the OSS width suffix, so the requested image matches the width it is shown at.
            val size = it.width scaleSize it.height
            image.layoutParams.width = size.first
            image.layoutParams.height = size.second

            image.setTag(R.id.im_image_url, it.url)

            GlideLoader.load(image)
                .load(it.url + CoterieTextUtils.instance.buildOssWidthSuffix(size.first))
                .apply(
                    RequestOptions().transforms(g(), h(8f))
                        .placeholder(R.drawable.feed_image_placeholder)
                        .error(R.drawable.feed_image_placeholder)
                )
                .into(image)

            image.setTag(R.id.image, data)

            b(image)

        } ?: let {
            // With no attachment the image collapses to zero size, so a recycled row does not keep
            // an earlier attachment's dimensions.
            image.layoutParams.width = 0
            image.layoutParams.height = 0

        }
    }
}
