/*
 * Shows one AttachmentAudio in an AudioPlayView. A full bind gives the player a new map whose only
 * entry is the attachment under the key "0". Payload binds do not call bindAudios; they only push
 * state to the player that is already bound.
 */
package com.renrorel.coterie.widget.card

import android.view.View

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.widget.audio.AudioPlayView
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_topic_audio)
class TopicAudioHolder(containerView: View) : c_2<AttachmentAudio>(containerView) {

    /**
     * A non-empty payload list with no AttachmentAudio in it leaves the player unchanged.
     */
    override fun a(data: AttachmentAudio, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            // Payload updates only push the new state to the existing player. refresh() runs even
            // when audioState is null.
            payloads.filterIsInstance(AttachmentAudio::class.java)
                    .forEach {
                        it.audioState?.let { audio ->
                            a().findViewById<AudioPlayView>(ViewIds.audioPlayView)
                                    .updateState(audio)
                        }
                        a().findViewById<AudioPlayView>(ViewIds.audioPlayView).refresh()
                    }
        } else {
            a().findViewById<AudioPlayView>(ViewIds.audioPlayView)
                    .bindAudios(mutableMapOf("0" to data))
        }
    }
}
