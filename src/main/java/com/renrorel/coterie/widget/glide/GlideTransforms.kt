package com.renrorel.coterie.widget.glide

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.dpToPx

/** The request options and transforms the image lists share. */
object GlideTransforms {

    private const val THUMBNAIL_SIZE = 240

    val GlideDefaults get() = com.renrorel.coterie.widget.glide.GlideDefaults

    /** Small, cropped grid thumbnails of local files. */
    fun thumbnailOptions(): RequestOptions = RequestOptions()
        .override(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
        .centerCrop()
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

    fun rounded(): MultiTransformation<android.graphics.Bitmap> =
        MultiTransformation(CenterCrop(), RoundedCorners(MyApp.instance.dpToPx(4f)))

    fun defaultOptions(): RequestOptions = GlideDefaults.options()

    fun defaultOption(): RequestOptions = defaultOptions()
}

/** Options for attached and comment images: cropped, with rounded corners. */
object GlideDefaults {

    fun options(): RequestOptions = RequestOptions().transform(GlideTransforms.rounded())

    fun commentRequest(): RequestOptions = options()
}
