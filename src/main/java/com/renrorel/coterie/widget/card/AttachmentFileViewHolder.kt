/*
 * Shows one file attachment as a card: its name, a type label or a generic icon when the type is
 * unknown, its formatted size, and a background tinted with the color for that file type. Width is
 * set once at construction, and data flagged fullWidth widens the card and adds side padding. At
 * the end the root view is tagged with the attachment and passed to b.
 */
package com.renrorel.coterie.widget.card

import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as loadDrawable
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.ui.editor.EditorFileUtils
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.utils.FileTypeColors
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_feed_one_file)
class AttachmentFileViewHolder(
        containerView: View
) : c_2<AttachmentFile>(containerView) {

    private val context = containerView.context
    /**
     * Screen width minus 40dp; if dp(40f) gives 120px, a 1080px screen yields 960px.
     */
    private val contentWidth: Int = context.screenWidth() - context.dp(40f)

    init {
        containerView.layoutParams.width = contentWidth
    }

    override fun a(data: AttachmentFile, payloads: List<Any>) {
        // 撑满宽度
        if (data.fullWidth) {
            // Full screen width with 20dp padding on each side keeps the content 40dp narrower
            // than the screen, the same as the default width.
            a().layoutParams.width = context.screenWidth()
            a().setPadding(context.dp(20f), 0, context.dp(20f), 0)
        }
        (a(ViewIds.Id.fileName) as AppCompatTextView).text = data.filename

        val fileType = FileData.getFileType(data.filename)
        // A type of "?" is taken as unknown, so the generic file icon shows instead of the type
        // label.
        if (fileType == "?") {
            (a(ViewIds.Id.defaultFile) as AppCompatImageView).visibility = View.VISIBLE
            (a(ViewIds.Id.fileType) as AppCompatTextView).visibility = View.GONE
        } else {
            (a(ViewIds.Id.fileType) as AppCompatTextView).visibility = View.VISIBLE
            (a(ViewIds.Id.defaultFile) as AppCompatImageView).visibility = View.GONE
            (a(ViewIds.Id.fileType) as AppCompatTextView).text = fileType
        }
        (a(ViewIds.Id.fileSize) as AppCompatTextView).text = EditorFileUtils.formatSize(data.size)

        // SRC_IN keeps the drawable's shape and alpha and fills it with the color FileTypeColors
        // picks for the type, which is looked up again from the filename.
        val fileBg = context.loadDrawable(R.drawable.widget_view_file_one)
        fileBg.setColorFilter(context.colorOf(FileTypeColors.colorFor(FileData.getFileType(data.filename))), PorterDuff.Mode.SRC_IN)
        (a(ViewIds.Id.filebg) as AppCompatImageView).background = fileBg
        // The tag carries the attachment on the root view before it is handed to b.
        a().tag = data
        b(a())
    }
}
