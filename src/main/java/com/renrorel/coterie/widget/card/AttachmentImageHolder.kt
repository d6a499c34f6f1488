/*
 * Shows an attachment image in a card sized from the screen width. a(data, payloads) sets the
 * width, a first height guess and the bare url as the trueImage tag. It then either downloads the
 * file for the SubsamplingScaleImageView or loads a GIF into the gif view. The download callback
 * checks the tag before showFile reads the real size, sets scale and height, and reveals the view.
 * k_ recycles the subsampling view and clears the gif request.
 */
package com.renrorel.coterie.widget.card

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide as e_2
import com.bumptech.glide.load.engine.DiskCacheStrategy as h
import com.bumptech.glide.request.target.SimpleTarget as f
import com.bumptech.glide.request.transition.Transition as d
import com.bumptech.glide.request.RequestOptions as g
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.screenHeight as getScreenHeight
import com.renrorel.coterie.extension.screenWidth as getScreenWidth
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2
import java.io.File

class AttachmentImageHolder(containerView: View) : c_2<AttachmentImage>(containerView) {

    /**
     * Fixed per holder as screen width minus dpToPx(46f); for example, with a 1080-pixel screen
     * and 138 pixels for 46dp it is 942.
     */
    private val imageMaxWidth: Int
    private val context:Context = containerView.context

    init {
        imageMaxWidth = context.getScreenWidth() - context.dpToPx(46f)
    }

    override fun a(data: AttachmentImage, payloads: List<Any>) {
        a().layoutParams.width = context.getScreenWidth() - context.dpToPx(16f)
        // Integer math, multiplied before dividing; skipped when data.height is zero.
        // showFile resets this height once the real size is known.
        if (data.height != 0) a().layoutParams.height = imageMaxWidth * data.width / data.height
        (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).visibility = View.GONE
        (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).isZoomEnabled = false
        (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).recycle()
        (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF)
        // The tag gets the bare url before the size suffix is appended, so the callback compares
        // it with data.url and not with the suffixed request string.
        var s= data.url
        (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).tag = s
        // The whole url is lowercased, so an ending of .GIF or .gif in any case takes the GIF
        // branch.
        val extension = s.toLowerCase()
        if(!extension.endsWith(".gif")){
            s += CoterieTextUtils.instance.buildOssWidthOnlySuffix(imageMaxWidth, data.height, data.width)
            // downloadOnly yields a File on disk, which showFile later hands to ImageSource.uri.
            e_2.with(context)
                    .downloadOnly()
                    .load(s)
                    .apply(g().placeholder(R.color.colorCardBgLevel1).error(R.color.colorCardBgLevel1))
                    .into(object : f<File>() {
                        override fun onResourceReady(resource: File, transition: d<in File>?) {
                            // the holder may have been rebound to another image while loading
                            val _s = (this@AttachmentImageHolder.a(ViewIds.id.trueImage) as SubsamplingScaleImageView).tag as String
                            // On a mismatch the file is dropped and trueImage stays GONE as set
                            // above.
                            if(data.url == _s )
                                showFile(resource)
                        }
                    })
        }else {
            (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).visibility = View.GONE
            // DiskCacheStrategy.RESOURCE stores the decoded result on disk rather than the source
            // data.
            GlideLoader.with(context).asGif().diskCacheStrategy(h.RESOURCE).load(s).into(a(ViewIds.id.gif) as AppCompatImageView)
        }
    }

    private fun showFile(file: File) {
        if (file.exists() && file.isFile) {
            val option = BitmapFactory.Options()
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; a
            // missing or non-file path skips all of this and leaves the view hidden.
            option.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, option)
            val pWidth = option.outWidth.toFloat()
            val pHeight = option.outHeight.toFloat()
            // Images proportionally taller than the screen open at imageMaxWidth wide: 1000x3000
            // on a 1080x2160 screen gives 0.33 < 0.5, so minScale = 942 / 1000 = 0.942.
            if (pWidth / pHeight < context.getScreenWidth().toFloat() / context.getScreenHeight().toFloat()) {
                (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).minScale = imageMaxWidth / pWidth
            }
            (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).setImage(ImageSource.uri(file.absolutePath))
            // Height follows the image ratio at imageMaxWidth, giving 3000 × 0.942 = 2826 in that
            // example.
            a().layoutParams.height = (pHeight * (imageMaxWidth / pWidth)).toInt()
            (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).visibility = View.VISIBLE
        }
    }

    /**
     * Frees the subsampling view's image and the GIF request that a bind may have started.
     */
    override fun k_() {
        (a(ViewIds.id.trueImage) as SubsamplingScaleImageView).recycle()
        e_2.with(context).clear(a(ViewIds.id.gif) as AppCompatImageView)
    }

}
