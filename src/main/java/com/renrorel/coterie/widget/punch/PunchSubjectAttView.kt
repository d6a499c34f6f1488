/*
 * Turns a mixed list of theme attachments into up to three square tiles. Pictures and video covers
 * load through Glide, and audios and files become text tiles. Each tile and the row itself send
 * taps to the one ParentCallback set by setParentCallback. Each bind clears the old tiles first.
 */
package com.renrorel.coterie.widget.punch

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.widget.glide.GlideLoader

/**
 * The attachments of a check-in theme in a row of small tiles: pictures and video covers as
 * thumbnails, audios and files as labelled tiles. A tap anywhere goes to the parent callback.
 */
class PunchSubjectAttView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Taps anywhere on the row go through this callback.
     */
    object Callbacks {
        interface ParentCallback {
            fun onParentClick()
        }
    }

    /**
     * Null until setParentCallback, so taps before then do nothing.
     */
    private var parentCallback: Callbacks.ParentCallback? = null
    /**
     * Each tile is 72 dp square, with a 6 dp gap after it.
     */
    private val tile = dpToPx(context, 72f)

    init {
        orientation = HORIZONTAL
        setOnClickListener { parentCallback?.onParentClick() }
    }

    fun setParentCallback(callback: Callbacks.ParentCallback) {
        parentCallback = callback
    }

    /** Shows up to [MAX_TILES] attachments of [list]; other items (the "more" entry) are skipped. */
    fun bind(list: List<Any>) {
        // Cleared first so that rebinding in a list does not stack tiles.
        removeAllViews()
        // Unknown items are dropped before take, so they use no slot. From [more, image, file,
        // audio, video] the tiles are image, file and audio.
        list.mapNotNull { tileFor(it) }.take(MAX_TILES).forEach { view ->
            addView(view, LayoutParams(tile, tile).apply { marginEnd = dpToPx(context, 6f) })
            // A tile with a listener takes the tap itself, so it is sent to the same callback as
            // the row.
            view.setOnClickListener { parentCallback?.onParentClick() }
        }
    }

    /**
     * Anything that is not one of these four attachment types gets no tile.
     */
    private fun tileFor(item: Any): View? = when (item) {
        is AttachmentImage -> thumbnail(item.url)
        is AttachmentVideo -> thumbnail(item.thumbUrl)
        is AttachmentAudio -> label(context.getString(R.string.att_tile_audio))
        is AttachmentFile -> label(item.name)
        else -> null
    }

    /**
     * The line colour shows while the image loads, or when its url is null.
     */
    private fun thumbnail(url: String?): View = AppCompatImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(context.colorOf(R.color.colorLineBg))
        GlideLoader.with(context).load(url).into(this)
    }

    /**
     * File names longer than two lines are cut.
     */
    private fun label(text: String): View = AppCompatTextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        textSize = 12f
        maxLines = 2
        setTextColor(context.colorOf(R.color.colorContentText))
        setBackgroundColor(context.colorOf(R.color.colorLineBg))
    }

    /**
     * Set to 3: a fourth supported attachment is never shown.
     */
    companion object {
        private const val MAX_TILES = 3
    }
}
