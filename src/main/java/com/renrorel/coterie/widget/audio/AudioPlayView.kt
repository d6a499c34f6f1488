package com.renrorel.coterie.widget.audio

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPxFloat
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.ui.media.audio.AudioController2
import com.renrorel.coterie.ui.media.audio.AudioState
import com.renrorel.coterie.ui.media.audio.AudioStateEvent

/**
 * The audios of a topic or remark, one row each: a play/pause mark, the title and the time played
 * of the duration. A tap plays the row's audio through AudioController2 from where it stopped, or
 * pauses it when it is the one playing. The owner passes the player's state events on through
 * [updateState] and redraws with [refresh].
 */
class AudioPlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var audios: List<AttachmentAudio> = emptyList()
    private var state: AudioState = AudioState.NORMAL

    init {
        orientation = VERTICAL
    }

    /** Shows [map]'s audios in key order; null or empty shows nothing. */
    fun bindAudios(map: Map<String, AttachmentAudio>?) {
        audios = map.orEmpty().entries.sortedBy { it.key.toIntOrNull() ?: Int.MAX_VALUE }.map { it.value }
        removeAllViews()
        audios.forEach { audio ->
            addView(AppCompatTextView(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                textSize = 14f
                setTextColor(context.colorOf(R.color.colorContentText))
                val pad = dpToPx(context, 10f)
                setPadding(pad, pad, pad, pad)
                background = GradientDrawable().apply {
                    cornerRadius = dpToPxFloat(context, 6f)
                    setColor(context.colorOf(R.color.colorLineBg))
                }
                setOnClickListener { toggle(audio) }
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(context, 6f)
            })
        }
        refresh()
    }

    /** Takes the player's latest state; the progress (ms) belongs to the audio it is playing. */
    fun updateState(event: AudioStateEvent) {
        state = event.state
        val current = AudioController2.getCurrentOperation() ?: return
        audios.firstOrNull { it.audioId == current.audioId }?.let {
            when (event.state) {
                AudioState.PLAYING -> it.progress = event.progress
                AudioState.NORMAL, AudioState.CLEAR -> it.progress = 0.0
                else -> {}
            }
        }
    }

    fun refresh() {
        audios.forEachIndexed { index, audio ->
            val row = getChildAt(index) as? AppCompatTextView ?: return@forEachIndexed
            val mark = if (isPlaying(audio)) "❚❚" else "▶"
            val title = audio.title ?: audio.fileName ?: context.getString(R.string.att_tile_audio)
            val time = DateUtils.formatDuration(audio.progress / 1000) + " / " + DateUtils.formatDuration(audio.duration)
            row.text = "$mark  $title  $time"
        }
    }

    private fun isPlaying(audio: AttachmentAudio): Boolean =
        AudioController2.getCurrentOperation()?.audioId == audio.audioId &&
            (state == AudioState.PLAY || state == AudioState.PLAYING)

    private fun toggle(audio: AttachmentAudio) {
        if (isPlaying(audio)) {
            AudioController2.pause()
        } else {
            AudioController2.play(audio, audio.progress.toLong())
        }
        refresh()
    }
}
