/*
 * Binds an audio attachment by writing its duration, formatted by DateUtils.formatDuration, into
 * the audioTime text view; the payloads list is not read.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.model.AttachmentAudio
import com.werb.library.c_2

class AudioViewHolder(containerView: View) : c_2<AttachmentAudio>(containerView) {
    private val context = containerView.context

    /**
     * The view is looked up with findViewById again on every bind rather than being held in a
     * field.
     */
    override fun a(data: AttachmentAudio, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(ViewIds.audioTime).text = DateUtils.formatDuration(data.duration)
    }

}
