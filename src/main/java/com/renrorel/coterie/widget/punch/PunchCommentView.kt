/*
 * Builds a vertical stack of top divider, header, text, audio player and bottom divider once in
 * init. bind only fills and hides those views. The header colour comes from CoterieStore for this
 * view's identifier on every bind. Audio state events and refresh go to the embedded
 * AudioPlayView.
 */
package com.renrorel.coterie.widget.punch

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.RemarkModel
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.widget.audio.AudioPlayView

/**
 * One remark (a reviewer's comment with its score) under a check-in note: the reviewer's name in
 * the space colour, the score, the text, and the remark's audio when it has one. Dividers are
 * drawn above and below as the caller asks, so a list of remarks reads as one block.
 */
class PunchCommentView(context: Context, private val identifier: String) : LinearLayout(context) {

    /**
     * Fields run in the order that init adds them, so the dividers stay at the top and bottom.
     */
    private val topDivider = divider()
    private val header = AppCompatTextView(context)
    private val content = AppCompatTextView(context)
    private val audioView = AudioPlayView(context)
    private val bottomDivider = divider()

    /**
     * Kept so that the holder of this view can find which remark it shows.
     */
    var topic: Topic? = null
        private set
    var remark: RemarkModel? = null
        private set

    init {
        orientation = VERTICAL
        val pad = dpToPx(context, 8f)
        header.textSize = 13f
        header.setPadding(0, pad, 0, 0)
        content.textSize = 14f
        content.setTextColor(context.colorOf(R.color.colorContentText))
        // With pad at 8 dp in pixels, the text gets half of it above and all of it below.
        content.setPadding(0, pad / 2, 0, pad)
        addView(topDivider)
        addView(header)
        addView(content)
        addView(audioView)
        addView(bottomDivider)
    }

    fun bind(topic: Topic, remark: RemarkModel, showBottomDivider: Boolean, showTopDivider: Boolean) {
        this.topic = topic
        this.remark = remark
        // Looked up on each bind, so a change to the space's theme colour shows on the next bind.
        // With no colour stored, it falls back to the accent colour.
        header.setTextColor(
            CoterieStore.getCoterie(identifier)?.space?.theme_color?.color() ?: context.colorOf(R.color.colorAccent)
        )
        val name = remark.user?.nickname.orEmpty()
        // A score of 0 or less shows only the name. A missing user gives an empty name.
        header.text = if (remark.score > 0) {
            context.getString(R.string.punch_remark_header_score, name, remark.score)
        } else {
            name
        }
        content.text = remark.content
        // Null or empty text hides the line, so an audio-only remark has no gap.
        content.setVisible(!remark.content.isNullOrEmpty())
        val audio = remark.audio
        audioView.setVisible(audio != null)
        if (audio != null) {
            // This sets the topic id on the remark's own audio object before it is passed to the
            // player.
            audio.topicId = topic.id
            // The player takes a map, and the one audio goes under key "0".
            audioView.bindAudios(mutableMapOf("0" to audio))
        }
        topDivider.setVisible(showTopDivider)
        bottomDivider.setVisible(showBottomDivider)
    }

    fun updateAudioState(event: AudioStateEvent) = audioView.updateState(event)

    fun refresh() = audioView.refresh()

    /**
     * One pixel high across the full width.
     */
    private fun divider(): View = View(context).apply {
        setBackgroundColor(context.colorOf(R.color.colorLineBg))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 1)
    }
}
