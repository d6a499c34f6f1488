/*
 * Shows a video attachment's thumbnail in a square card whose sides are set to CardSizes.size. A
 * video that is not ready shows a placeholder cover from AgreementUrls with the video view hidden.
 * A ready video loads its url plus the resize parameter that CoterieTextUtils builds from the card
 * width and the video's own width and height. Both paths use the same crop and transform chain and
 * ask Glide for a thumbnail at 0.3 of the full size first.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.utils.AppEnvironment.AgreementUrls
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_view_punch_sub_video.*

@com.werb.library.link.LayoutID(R.layout.layout_view_punch_sub_video)
class VideoAttachmentViewHolder(containerView: View) : c_2<AttachmentVideo>(containerView) {

    override fun a(data: AttachmentVideo, payloads: List<Any>) {
        // A video that is not ready yet shows a placeholder cover without the play icon
        if (data.ready == false) {
            video.setVisible(false)
            GlideLoader
                .load(containerView.context)
                .load(AgreementUrls.videoPlaceholderUrl())
                .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(2F))
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions())
                .thumbnail(0.3f)
                .centerCrop()
                .into(v_thumb)
        } else {
            video.setVisible(true)
            // This reads the width set in init, so it is CardSizes.size and is known before the
            // view has been measured.
            val imgWidth = containerView.layoutParams.width
            GlideLoader
                .load(containerView.context)
                .load(data.url + CoterieTextUtils.buildOssResizeParam(imgWidth, data.width, data.height))
                .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(2F))
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions())
                .thumbnail(0.3f)
                .centerCrop()
                .into(v_thumb)
        }
    }

    init {
        // Setting both sides to CardSizes.size makes the card square and gives the binding code a
        // fixed width for the resize parameter.
        containerView.layoutParams.width = CardSizes.size
        containerView.layoutParams.height = CardSizes.size
    }
}
