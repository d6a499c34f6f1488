/*
 * Binds an AttachmentFile into a square grid cell that shows a file-type label, the formatted size
 * and a file icon tinted per type. The cell size is fixed once in init from the screen width. The
 * bind override a then chooses between the type text and a default icon, formats the size, tints
 * the icon and stores the item in the cell's tag before handing the container to b.
 */
package com.renrorel.coterie.widget.card

import android.graphics.PorterDuff
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.mutableDrawableOf as getMutableDrawable
import com.renrorel.coterie.extension.screenWidth as getScreenWidth
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.ui.editor.EditorFileUtils
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.utils.FileTypeColors
import com.werb.library.c_2

class FileAttachmentHolder(containerView: View) : c_2<AttachmentFile>(containerView) {
    private val context = containerView.context
    /**
     * Screen width minus 40dp, the horizontal space that the three cells and their two gaps share.
     */
    private val itemWidth =
        containerView.context.getScreenWidth() - dpToPx(containerView.context, 40f)

    init {
        // Square cells, three per row with two gaps
        val iWidth = (itemWidth - (dpToPx(context, 8f) * 2)) / 3
        // For example, a 1080px screen at 3x density gives itemWidth = 1080 - 120 = 960 and gaps
        // of 2 x 24 = 48, so each cell is (960 - 48) / 3 = 304px. Integer division drops any
        // remainder.
        containerView.layoutParams.width = iWidth
        containerView.layoutParams.height = iWidth
    }

    override fun a(data: AttachmentFile, payloads: List<Any>) {
        val fileType = FileData.getFileType(data.filename)
        // The string "?" is treated as no known type. In that case the default file image is shown
        // and the type text is hidden; otherwise the type text is shown and the image is hidden.
        // Both branches set both visibilities, so a recycled cell carries nothing over.
        if (fileType == "?") {
            containerView.findViewById<AppCompatImageView>(ViewIds.defaultFile).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.fileType).visibility =
                View.GONE
        } else {
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.fileType).visibility =
                View.VISIBLE
            containerView.findViewById<AppCompatImageView>(ViewIds.defaultFile).visibility = View.GONE
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.fileType).text = fileType
        }
        containerView.findViewById<EmojiAppCompatTextView>(ViewIds.fileSize).text =
            EditorFileUtils.formatSize(data.size)
        val drawable =
            getMutableDrawable(context, R.drawable.widget_view_feed_file)
        // The icon is tinted with SRC_IN using the colour resource that FileTypeColors maps from
        // the file type, so the drawable keeps its shape but takes that single colour. getFileType
        // is called a second time here with the same filename.
        drawable.setColorFilter(getColorCompat(context,
            FileTypeColors.getColorRes(FileData.getFileType(
            data
            .filename))),
            PorterDuff.Mode.SRC_IN)
        containerView.findViewById<AppCompatImageView>(ViewIds.file).setBackgroundDrawable(drawable)
        // The item is kept on the cell's tag, so code holding only the view can recover which
        // attachment it shows.
        containerView.tag = data


        b(containerView)
    }
}
