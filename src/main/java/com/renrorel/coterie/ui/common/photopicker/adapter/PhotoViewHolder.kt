/*
 * Binds one photo cell in the picker grid: a square thumbnail, a GIF badge and, for a selected
 * photo, a green circle with its selection order. The thumbnail size is computed once in init from
 * GlobalData.photoModel, which must be set before the holder is created. A bind with PhotoBean
 * payloads refreshes the selection marker from those payloads, while a full bind uses the bound
 * data. The thumbnail and badge are redone either way.
 */
package com.renrorel.coterie.ui.common.photopicker.adapter

import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.isGif
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.data.PhotoBean
import com.renrorel.coterie.widget.glide.GlideTransforms
import com.werb.library.c_2
import com.werb.library.link.LayoutID
import java.io.File
import java.lang.ref.WeakReference

/**
 * Description:图片选择
 */
@LayoutID(R.layout.pick_item_grid_layout)
class PhotoViewHolder(itemView: View) : c_2<PhotoBean>(itemView) {

    private val context = itemView.context

    private var imageView: ImageView? = null

    override fun a(data: PhotoBean, payloads: List<Any>) {
        // imageView is null if GlobalData.photoModel was null at construction, and then no
        // thumbnail loads.
        imageView?.let {
            Glide.with(context)
                    .asBitmap().load(Uri.parse("file://" + data.path))
                    .apply(GlideTransforms.thumbnailOptions())
                    .into(it)
        }
        // Payloads of other types are ignored. When several PhotoBean payloads arrive, each
        // overwrites the marker, so the last one decides it.
        if (payloads.isNotEmpty()) {
            for (payload in payloads) {
                if (payload is PhotoBean) {
                    bindSelection(payload)
                }
            }
        } else {
            bindSelection(data)
        }

        val file = File(data.path)
        // The badge shows only for an existing regular file that isGif accepts; a missing path or
        // a directory hides it.
        if (file.exists() && file.isFile) {
            if (isGif(file)) {
                itemView.findViewById<AppCompatTextView>(R.id.gif).visibility = View.VISIBLE
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.gif).visibility = View.GONE
            }
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.gif).visibility = View.GONE
        }
        // Both the item and its selection area carry the most recently bound PhotoBean as their
        // tag.
        itemView.findViewById<View>(R.id.selectLayoutContain).tag = data
        itemView.tag = data
        b(itemView.findViewById<View>(R.id.selectLayoutContain))
        b(itemView)
    }

    private fun bindSelection(data: PhotoBean) {
        data.let {
            if (it.select) {
                itemView.findViewById<View>(R.id.viewSelectBg).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tvSelectNum).visibility = View.VISIBLE

                // A new oval drawable filled with R.color.color_00D99D is built on every selected
                // bind.
                val bgDrawable = GradientDrawable()
                bgDrawable.shape = GradientDrawable.OVAL
                bgDrawable.setColor(color(R.color.color_00D99D))
                itemView.findViewById<View>(R.id.viewSelectBg).background = bgDrawable
                itemView.findViewById<AppCompatTextView>(R.id.tvSelectNum).text = it.selectIndex.toString()
            } else {
                itemView.findViewById<View>(R.id.viewSelectBg).visibility = View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.tvSelectNum).visibility = View.GONE
            }
        }
    }

    init {
        GlobalData.photoModel?.let {
            //初始化Image的大小
            val mScreenW = context.screenWidth()
            val mSpace = context.dp2px(PhotoPicker.gridSpacing.toFloat())
            // This is the same cell arithmetic as the camera tile, for example (1080 - 5 × 8) / 4
            // = 260 px for four columns. Here it is applied to the image view rather than the
            // whole item.
            val realDirW = (mScreenW - (it.spanCount + 1) * mSpace) / it.spanCount
            itemView.findViewById<AppCompatImageView>(R.id.image).layoutParams.let {
                it.width = realDirW
                it.height = realDirW
            }
            imageView = WeakReference(itemView.findViewById<AppCompatImageView>(R.id.image)).get()
        }
    }
}
