/*
 * Shows a file attachment as a square tile whose icon depends on the file's type. The type is
 * taken from the filename and mapped to a drawable resource, and that drawable becomes the
 * background of the tile's default_file image.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.fileIconRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.ui.editor.main.FileData
import com.werb.library.c_2
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_punch_sub_file)
class FileAttachmentHolder2(containerView: View) : c_2<AttachmentFile>(containerView) {

    private val context: Context = containerView.context

    /**
     * Both dimensions are set to the shared tile size so the tiles stay square.
     */
    init {
        containerView.layoutParams.width = CardSizes.size
        containerView.layoutParams.height = CardSizes.size
    }

    override fun a(data: AttachmentFile, payloads: List<Any>) {
        // Only the filename decides the icon; the attachment's other fields are not used here.
        val fileType = FileData.getFileType(data.filename)
        val iconRes = fileIconRes(fileType)
        // -1 means no icon for this file type. The image view then has its background
        // cleared.
        if(iconRes != -1) {
            a().findViewById<AppCompatImageView>(ViewIds.default_file).background = getDrawableRes(context, iconRes)
        } else {
            a().findViewById<AppCompatImageView>(ViewIds.default_file).background = null
        }
    }
}
