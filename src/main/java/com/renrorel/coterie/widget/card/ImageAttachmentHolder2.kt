/*
 * Shows an image attachment as a square thumbnail loaded through GlideLoader. The url is extended
 * with a resize parameter built from the view's layout width and the image's own width and height.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.R
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideDefaults
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.h
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_punch_sub_image)
class ImageAttachmentHolder2(containerView: View) : c_2<AttachmentImage>(containerView) {

    init {
        containerView.layoutParams.width = CardSizes.size
        containerView.layoutParams.height = CardSizes.size
    }

    override fun a(data: AttachmentImage, payloads: List<Any>) {
        val url = data.url
        val width = a().layoutParams.width
        // The parameter string is appended to the url as it is, with no separator added here.
        val param = CoterieTextUtils.instance.buildOssResizeParam(width, data.width, data.height)
        GlideLoader.with(a().context)
            .load(url + param)
            .transform(g(), h(2f))
            .thumbnail(0.3f)
            .apply(GlideDefaults.options())
            .into(a().findViewById<AppCompatImageView>(ViewIds.thumb))
    }

}
