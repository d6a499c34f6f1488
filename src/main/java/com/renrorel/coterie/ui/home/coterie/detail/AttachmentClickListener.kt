/*
 * Opens the photo preview when an attachment image on the comment detail screen is clicked. It
 * passes a one-element list built from that image's display URL, original URL and file size, then
 * the display URL again, and finally a resize parameter built from the target size.
 */
package com.renrorel.coterie.ui.home.coterie.detail

import android.view.View
import com.renrorel.coterie.extension.ImageSize
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.utils.CoterieTextUtils

class AttachmentClickListener(private val i: AttachmentImage, private val size: ImageSize, private val activity: CommentDetailActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Previews this one image only; the size suffix uses the requested width plus i.width and
        // i.height.
        PhotoPreviewActivity.start(
            activity,
            arrayListOf(PhotoPreViewBean(i.url,  i.originalUrl, i.fileSize)),
            i.url,
            CoterieTextUtils.instance.buildOssResizeParam(size.width, i.width, i.height)
        )
    }
}
