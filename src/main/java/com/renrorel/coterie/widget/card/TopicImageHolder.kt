/*
 * Binds an image attachment into a reused list cell that holds two views: a gif view filled by
 * Glide and a SubsamplingScaleImageView for large stills. Binding sizes the cell from the
 * attachment's aspect ratio, resets both views and stores the attachment as the still view's tag.
 * updateVisibility reads that tag back, so it works only after a bind. GIF URLs load straight into
 * the gif view; other URLs are first downloaded to a file, then shown through Glide or by tiled
 * decoding, depending on source width.
 */
package com.renrorel.coterie.widget.card

import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.NavigationHostWithSpinActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.findActivity
import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoDetailActivity
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideTransforms
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_view_topic_image.*
import java.io.File
import java.util.Locale

@com.werb.library.link.LayoutID(R.layout.layout_view_topic_image)
class TopicImageHolder(containerView: View) : c_2<AttachmentImage>(containerView) {

    /**
     * Records whether a load is active; updateVisibility acts only when the requested value
     * differs from it.
     */
    private var visible: Boolean = false

    @com.werb.library.inject.Inject("nested")
    private var nested: Boolean = false
    private val context = containerView.context

    @com.werb.library.inject.Inject("identifier")
    private var identifier = ""

    /**
     * Pixel width available to the image: screen width minus a per-host margin, minus a further
     * 40dp. For example, on a 1080px screen at density 3 inside NavigationHostActivity, this is
     * 1080 - 54 - 120 = 906.
     */
    private val imageWidth: Int = when (context) {
        is NewCoteriePreviewActivity -> context.screenWidth() - context.dp(6f)
        is CoterieInfoDetailActivity -> context.screenWidth() - context.dp(16f)
        is MemberDetailActivity -> context.screenWidth() - context.dp(16f)
        is NavigationHostActivity -> context.screenWidth() - context.dp(18f)
        is NavigationHostWithSpinActivity -> context.screenWidth() - context.dp(18f)
        else -> context.screenWidth()
    } - context.dp(40f)

    override fun a(data: AttachmentImage, payloads: List<Any>) {
        // The cell width checks fewer host types than imageWidth does, so NavigationHostActivity
        // hosts get the full screen width here.
        containerView.layoutParams.width = when (context) {
            is NewCoteriePreviewActivity -> context.screenWidth() - context.dp(6f)
            is CoterieInfoDetailActivity -> context.screenWidth() - context.dp(16f)
            else -> context.screenWidth()
        }
        // Keeps the source aspect ratio at imageWidth using integer division: a 1200x800 source at
        // 906 wide gives 604. A zero source width leaves the previous height in place.
        if (data.width != 0) containerView.layoutParams.height = imageWidth * data.height / data.width

        gif.layoutParams.width = imageWidth
        gif.layoutParams.height = containerView.layoutParams.height

        trueImage.layoutParams.width = imageWidth
        trueImage.layoutParams.height = containerView.layoutParams.height
        Log.d(
            TopicImageHolder::class.java.simpleName,
            "bindData, width = ${containerView.layoutParams.width},height =${containerView.layoutParams.height} "
        )
        Log.d(
            TopicImageHolder::class.java.simpleName,
            "bindData, data.width = ${data.width},data.height =${data.height} "
        )

        // The cell is reused, so the still view is hidden and freed and the flag is reset; without
        // the reset, updateVisibility(true) would be ignored for the new item.
        trueImage.visibility=View.GONE
        trueImage.isZoomEnabled = false
        trueImage.recycle()
        visible = false

        trueImage.orientation =SubsamplingScaleImageView.ORIENTATION_USE_EXIF

        Glide.with(context).load("").apply(GlideTransforms.defaultOptions()).into(gif)


        // updateVisibility and the download callback read the current item back from this tag.
        trueImage.setTag(data)

        Log.d("OuterScrollHandler"," nested " +nested)
        if (!nested) {
            updateVisibility(true)
        }
        trueImage.setTag(R.id.image_width, containerView.layoutParams.width)
        trueImage.setTag(R.id.image_data, data)
        gif.setTag(R.id.image_width, trueImage.width)
        gif.setTag(R.id.image_data, data)

        b(trueImage)
        b(gif)
    }

    /**
     * Unbinding resets the flag and releases both views, so a later bind starts from a clean
     * state.
     */
    override fun k_() {
        visible=false
        trueImage.recycle()
        Glide.with(context).clear(gif)
    }

    // 可见时更新显隐
    fun updateVisibility(visible: Boolean) {
        // With no bound attachment, there is nothing to load.
        val data = trueImage.tag as? AttachmentImage ?: return
        var url = data.url
        trueImage.setTag(data)
        if (url.toLowerCase(Locale.ROOT).endsWith(".gif")) {
            if (!this.visible && visible) {
                this.visible = visible
                trueImage.visibility = View.GONE

                Glide.with(context).clear(gif)
                Glide.with(context).load(url).apply(GlideTransforms.defaultOptions()).into(gif)
                Log.d("OuterScrollHandler","gif visible " +this.visible)
            } else if (this.visible && !visible) {
                this.visible = visible
                Log.d("OuterScrollHandler","gif visible " +this.visible)
                // Cancels the GIF request and clears the gif view.
                Glide.with(context).clear(gif)
            }
        } else {
            if (!this.visible && visible) {
                this.visible = visible
                // Non-GIF images are requested with a suffix built from imageWidth and the source
                // size.
                url = "${data.url}${CoterieTextUtils.instance.buildOssWidthOnlySuffix(imageWidth, data.width, data.height)}"
                // Downloads through the application context, so the file request is tied to the
                // application's lifecycle rather than an activity's.
                Glide.with(MyApp.instance).downloadOnly().load(url).into(object :SimpleTarget<File>(){
                    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                        Log.d(TopicImageHolder::class.java.simpleName,"onResourceReady, width = ${containerView.layoutParams.width},height =${containerView.layoutParams.height} ")
                        val activity = trueImage.tag as AttachmentImage
                        // the holder may have been rebound to another image while downloading
                        if(data.url==activity.url){
                            // Sources narrower than the slot are shown through Glide in the gif
                            // view; wider ones are decoded in tiles from the downloaded file.
                            if (data.width < imageWidth) {
                                val hostActivity = context.findActivity()
                                if (hostActivity != null) {
                                    // Glide cannot start a request for a destroyed activity, so
                                    // the result is dropped instead.
                                    if (hostActivity.isFinishing || hostActivity.isDestroyed) {
                                        return
                                    }
                                    Glide.with(hostActivity).load(url).apply(GlideTransforms.defaultOptions()).into(gif)
                                } else {
                                    Glide.with(MyApp.instance).load(url).apply(GlideTransforms.defaultOptions()).into(gif)
                                }
                            } else {
                                loadFile(resource)
                            }
                        }
                    }
                })

                Log.d("OuterScrollHandler","normal visible " +this.visible)
            } else if (this.visible && !visible) {
                this.visible = visible
                Log.d("OuterScrollHandler","normal visible " +this.visible)
                // Releases the decoded still image when the cell is no longer shown.
                trueImage.recycle()
            }
        }
    }


    /**
     * Shows a downloaded still in the tiled view and resizes the cell to match it; a missing file
     * leaves the view hidden.
     */
    private fun loadFile(resource: File) {
        if (resource.exists() && resource.isFile) {
            val bitmapOptions = BitmapFactory.Options()
            // Reads only the pixel size from the file header, without decoding any pixels.
            bitmapOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(resource.absolutePath, bitmapOptions)
            val width = bitmapOptions.outWidth.toFloat()
            val height = bitmapOptions.outHeight.toFloat()
            val screenWidth = context.screenWidth().toFloat()
            val screenHeight = context.screenHeight().toFloat()
            val scale = width / height
            val phoneScale = screenWidth / screenHeight

            // For images that are taller in proportion than the screen, the minimum zoom is set so
            // the image width fills imageWidth. For example, a 1000x3000 file on a 1080x1920
            // screen (0.33 < 0.56) gets a minimum scale of 906/1000 = 0.906.
            if (scale < phoneScale) {
                trueImage.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                val minScale = imageWidth.toFloat() / width
                trueImage.setMinScale(minScale)
            }
            trueImage.setImage(ImageSource.uri(resource.absolutePath))
            // The height uses the same imageWidth-to-width ratio: 3000 * 0.906 = 2718 in that
            // example.
            containerView.layoutParams.height = (height * (imageWidth.toFloat() / width)).toInt()
            trueImage.visibility = View.VISIBLE
        }
    }
}
