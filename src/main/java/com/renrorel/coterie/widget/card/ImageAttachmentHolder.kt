/*
 * Sizes and loads one AttachmentImage into a grid cell. init derives a single-cell size for three
 * cells per row and a double size spanning two cells plus one gap. The bind override a clears any
 * earlier load, sizes the container and image view, shows a GIF badge for .gif URLs and loads a
 * resized still. For large GIFs on Wi-Fi it then starts a second, animated load into the same
 * view, which hides the badge once ready.
 */
package com.renrorel.coterie.widget.card

import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.screenWidth as getScreenWidth
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.NetworkUtils
import com.renrorel.coterie.widget.glide.GlideApp
import com.werb.library.c_2

import java.util.Locale

class ImageAttachmentHolder(containerView: View) : c_2<AttachmentImage>(containerView) {
    private val context = containerView.context
    private val availableWidth = context.getScreenWidth() - dpToPx(context, 40f)
    private var imageSize: Int
    private var doubleImageSize: Int

    init {
        val gapSize = dpToPx(context, 6f)
        imageSize = (availableWidth - 2 * gapSize)  / 3
        // For example, a 1080px screen at 3x density gives availableWidth 960 and a gap of 18px.
        // Then imageSize = (960 - 36) / 3 = 308 and doubleImageSize = 308 * 2 + 18 = 634, exactly
        // two cells plus the gap between them.
        doubleImageSize = imageSize * 2 + gapSize
    }

    override fun a(data: AttachmentImage, payloads: List<Any>) {
        // Clearing first cancels any load still running for a recycled view, so an image requested
        // for a previous item cannot arrive after this bind's request.
        Glide.with(context)
            .clear(containerView.findViewById<AppCompatImageView>(ViewIds.image))

        val param = containerView.layoutParams
        val imageParam = containerView.findViewById<AppCompatImageView>(ViewIds.image).layoutParams

        // Large images keep their aspect ratio within a two-cell span, with a minimum width
        if (data.isLarge) {
            // t is the width-to-height ratio. Landscape or square images (t >= 1) fix the width at
            // the double size and scale the height. Portrait images fix the height and scale the
            // width, with a 64dp floor. For example, 1600x900 gives t ≈ 1.78 and a 634x356px cell.
            // 300x3000 gives t = 0.1 and a width of 63px, which is raised to 64dp (192px at 3x).
            val t = data.width.toFloat() / data.height
            if (t >= 1) {
                param.width = doubleImageSize
                param.height = (doubleImageSize / t).toInt()
            } else {
                param.height = doubleImageSize
                val iWidth = (doubleImageSize * t).toInt()
                if (iWidth < com.renrorel.coterie.extension.dpToPx(
                        context,
                        64f
                    )
                ) {
                    param.width = com.renrorel.coterie.extension.dpToPx(
                        context,
                        64f
                    )
                } else {
                    param.width = iWidth
                }
            }
        } else {
            // Images that are not large always get a single square cell.
            param.width = imageSize
            param.height = imageSize
        }
        // The image view copies the container's size. Its width is also what the resize parameter
        // and the image_width tag use below.
        imageParam.width = param.width
        imageParam.height = param.height

        // The badge marks any GIF, even when only the still is loaded. It stays visible unless the
        // animated load below completes.
        if (data.url.toLowerCase().endsWith(".gif")) {
            containerView.findViewById<AppCompatImageView>(ViewIds.gif).visibility = View.VISIBLE
        } else {
            containerView.findViewById<AppCompatImageView>(ViewIds.gif).visibility =
                View.GONE
        }
        // The still load appends a parameter built from the view width and the image's own
        // dimensions. It center-crops, then applies com.werb.a.h(2.0f). thumbnail(0.3f) first
        // shows the same request at 30% size, and img_error appears if the load fails.
        GlideApp.with(context)
            .load(data.url + CoterieTextUtils.buildOssResizeParam(
                containerView.findViewById<AppCompatImageView>(ViewIds.image).layoutParams.width,
                data.width,
                data.height))
            .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(2.0f))
            .error(R.drawable.img_error)
            .thumbnail(0.3f)
            .dontAnimate()
            .into(
                containerView.findViewById<AppCompatImageView>(ViewIds.image))

        // 播放动图
        if (data.url.toLowerCase(Locale.ROOT).endsWith(".gif") && NetworkUtils.isWifi()
            && (data.isLarge)) {
            // The animated request uses the plain URL without the resize parameter and targets the
            // same view, so Glide replaces the still request with this one.
            GlideApp.with(context)
                .asGif()
                .load(data.url)
                .listener(object : RequestListener<GifDrawable> {
                    override fun onResourceReady(
                        resource: GifDrawable?,
                        model: Any?,
                        target: Target<GifDrawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide still place the GIF in the view. The badge is
                        // hidden only once the animation is actually available.
                        containerView.findViewById<AppCompatImageView>(ViewIds.gif).visibility = View.GONE
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<GifDrawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves failure handling to Glide. The badge stays
                        // visible because nothing hides it here.
                        return false
                    }

                })
                .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(2.0f))
                .thumbnail(0.3f)
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.image))
        }

        // The bound item and the computed cell width are stored on the image view under separate
        // tag ids, so code holding only that view can read both.
        containerView.findViewById<AppCompatImageView>(ViewIds.image)
            .setTag(R.id.image_data, data)
        containerView.findViewById<AppCompatImageView>(ViewIds.image)
            .setTag(R.id.image_width, param.width)
        b(containerView.findViewById<AppCompatImageView>(ViewIds.image))
    }
}
