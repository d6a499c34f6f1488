/*
 * Binds one video cell of the picker grid. The constructor makes the thumbnail square from the
 * screen width, and each bind loads the frame from the file path and writes the length.
 */
package com.renrorel.coterie.ui.common.photopicker.adapter

import android.net.Uri
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.werb.library.c_2
import com.werb.library.link.LayoutID

/** A video of the picker's grid: its first frame and its length (m:ss). */
@LayoutID(R.layout.pick_item_video_layout)
class VideoItemType(itemView: View) : c_2<VideoBean>(itemView) {

    private val image = itemView.findViewById<AppCompatImageView>(R.id.image)

    init {
        GlobalData.videoModel?.let {
            val space = itemView.context.dp2px(PhotoPicker.gridSpacing.toFloat())
            // Example: a 1080 px screen, 4 columns and a 4 px gap give (1080 - 5*4)/4 = 265 px per
            // side. With no videoModel, the layout keeps its own size.
            val w = (itemView.context.screenWidth() - (it.spanCount + 1) * space) / it.spanCount
            image.layoutParams.width = w
            image.layoutParams.height = w
        }
    }

    override fun a(data: VideoBean, payloads: List<Any>) {
        // The MediaStore path is turned into a file URI for Glide.
        Glide.with(itemView.context).load(Uri.parse("file://" + data.path)).into(image)
        // Fractions of a second are dropped: 125.7 s shows as "2:05".
        val seconds = data.duration.toInt()
        itemView.findViewById<AppCompatTextView>(R.id.duration).text = String.format("%d:%02d", seconds / 60, seconds % 60)
        b(itemView)
    }
}
