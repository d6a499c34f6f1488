/*
 * Shows an audio attachment as a fixed square tile sized to CardSizes.size in init; the data
 * method is empty, so nothing on the tile depends on the attachment's contents.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.model.AttachmentAudio
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_punch_sub_audio)
class AudioAttachmentHolder(containerView: View) : c_2<AttachmentAudio>(containerView) {

    init {
        containerView.layoutParams.width = CardSizes.size
        containerView.layoutParams.height = CardSizes.size
    }

    override fun a(data: AttachmentAudio, payloads: List<Any>) {
        // 这个处理只有展示
    }

}
