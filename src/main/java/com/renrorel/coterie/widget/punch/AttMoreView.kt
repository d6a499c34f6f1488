package com.renrorel.coterie.widget.punch

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.model.AttachmentMore

/**
 * The line under a check-in theme's attachments that tells how many more pictures, videos and
 * files the theme holds than are shown.
 */
class AttMoreView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        textSize = 12f
        setTextColor(context.colorOf(R.color.colorAssistText))
    }

    fun bind(more: AttachmentMore) {
        text = listOf(
            more.imageCount to R.string.att_more_images,
            more.videoCount to R.string.att_more_videos,
            more.fileCount to R.string.att_more_files
        ).filter { it.first > 0 }
            .joinToString(" · ") { context.getString(it.second, it.first) }
    }
}
