/*
 * Closing the floating audio bar clears the shared showing flag and stops playback through
 * AudioController2.
 */
package com.renrorel.coterie.widget.audio

import android.view.View
import com.renrorel.coterie.ui.media.audio.AudioController2

internal object CloseClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        FloatAudioView.showing = false
        AudioController2.stop()
    }
}
