/*
 * Shows the state of a topic upload as either an in-progress row with a progress bar or a failed
 * row with a retry hint. Partial updates arrive as payloads and are written back into the
 * UploadProgress. That way a later bind without payloads still shows the latest state.
 */
package com.renrorel.coterie.widget.card

import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPxFloat as dp2px
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.UploadProgress
import com.werb.library.c_2

class UploadProgressHolder(
        containerView: View
) : c_2<UploadProgress>(containerView) {

    private val context = containerView.context

    override fun a(data: UploadProgress, payloads: List<Any>) {
        // A payload is either a new progress value or the upload state
        if (payloads.isNotEmpty()) {
            // Payloads are applied in order, so the last one wins. For example, [40, false] first
            // sets progress to 40 and uploading to true. The false then sets uploading to false,
            // so the failed row is drawn.
            payloads.forEach {
                if (it is Int) {
                    // An Int payload means the upload is still running, so uploading is forced
                    // back to true, even after a prior failure.
                    data.uploading = true
                    data.progress = it
                } else if (it is Boolean) {
                    data.uploading = it
                }
            }
        }
        // Both branches set the same icon, text, color, size and progress-bar views. That way
        // neither state leaves behind anything the other one drew. The text size is 14dp converted
        // to pixels and applied in pixel units.
        if (data.uploading) {
            (a(ViewIds.ivUploadShowImg) as AppCompatImageView)
                    .background = context.resDrawable(R.drawable.svg_upload_tag)
            (a(ViewIds.tvUploadShowTips) as AppCompatTextView)
                    .text = context.resString(R.string.publish_topic_now)
            (a(ViewIds.tvUploadShowTips) as AppCompatTextView)
                    .setTextColor(context.resColor(R.color.color_4A4A4A))
            (a(ViewIds.tvUploadShowTips) as AppCompatTextView)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dp2px(14f))
            (a(ViewIds.pbUploadProgress) as ProgressBar)
                    .visibility = View.VISIBLE
            (a(ViewIds.pbUploadProgress) as ProgressBar) .progress = data.progress
        } else {
            (a(ViewIds.ivUploadShowImg) as AppCompatImageView)
                    .background = context.resDrawable(R.drawable.svg_upload_failed)
            (a(ViewIds.tvUploadShowTips) as AppCompatTextView)
                    .text = context.resString(R.string.publish_topic_failed_and_retry)
            (a(ViewIds.tvUploadShowTips) as AppCompatTextView)
                    .setTextColor(context.resColor(R.color.color_FFC105))
            (a(ViewIds.tvUploadShowTips) as AppCompatTextView)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, context.dp2px(14f))
            (a(ViewIds.pbUploadProgress) as ProgressBar)
                    .visibility = View.GONE
            // Only the failed state passes the tips text to b.
            b(a(ViewIds.tvUploadShowTips) as AppCompatTextView)
        }

        // The delete icon is passed to b in both states.
        b(a(ViewIds.ivUploadDelete) as AppCompatImageView)
    }

}
