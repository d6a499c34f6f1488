/*
 * Binds a video attachment card with a center-cropped cover and a duration label. The cover comes
 * from a default URL when data.ready is false and from data.cover otherwise, and the label is
 * formatted from data.duration.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.formatDuration
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.h
import com.werb.library.c_2

class AttachmentVideoHolder(containerView: View) : c_2<AttachmentVideo>(containerView) {

    private val context: Context = containerView.context

    /**
     * The cover is chosen first; the duration label is set on every bind, whatever data.ready is.
     */
    override fun a(data: AttachmentVideo, payloads: List<Any>) {
        // Only an explicit false uses the default cover. Any other result loads the cover from
        // data.cover.
        if(data.ready == false){
            // Uses the same CenterCrop plus h(2f) chain as the cover branch, but without a
            // thumbnail request.
            GlideLoader.with(a().context)
                .load(AppEnvironment.AgreementUrls.defaultCoverUrl())
                .transform(g(), h(2f))
                .dontAnimate()
                .into(a(ViewIds.id.frameIcon) as AppCompatImageView)
        }else{
            // thumbnail(0.3f) shows a copy at 30% of the target size while the full cover loads,
            // and dontAnimate skips the transition.
            GlideLoader.with(a().context)
                .load(data.cover)
                .transform(g(), h(2f))
                .thumbnail(0.3f)
                .dontAnimate()
                .into(a(ViewIds.id.frameIcon) as AppCompatImageView)
        }

        (a(ViewIds.id.tvVideoDuration) as AppCompatTextView).text = data.duration.toDouble().formatDuration()

    }

}
