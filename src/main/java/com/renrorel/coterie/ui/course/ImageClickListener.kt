/*
 * Opens the photo preview for a comment's attached image when its layout is tapped; it is created
 * per bind, holding that bind's image, computed size and holder.
 */
package com.renrorel.coterie.ui.course

import android.app.Activity
import android.view.View
import com.renrorel.coterie.extension.ImageSize
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.utils.CoterieTextUtils

internal class ImageClickListener(
    private val image: AttachmentImage,
    private val imageSize: ImageSize,
    private val holder: CommentViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // holder.context must be an Activity or the cast throws.
        PhotoPreviewActivity.start(
            holder.context as Activity,
            arrayListOf(PhotoPreViewBean(image.url, image.originalUrl, image.fileSize)),
            image.url,
            if (imageSize.width <= 0) null else CoterieTextUtils.instance.buildOssResizeParam(
                imageSize.width,
                image.width,
                image.height
            )
        )
    }

}
