/*
 * Shows one folder row in the picker's folder list: a cover from the folder's first item, the item
 * count and the folder name. Tapping the row posts a finish event. The media lists come from
 * PickHelper.dirWithMedia, read once when the holder is built. They are looked up by folder name
 * in photoMap or videoMap, chosen by the bound item's mode.
 */
package com.renrorel.coterie.ui.common.photopicker.adapter

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.data.DirNameBean
import com.renrorel.coterie.ui.common.photopicker.data.DirWithMedia
import com.renrorel.coterie.ui.common.photopicker.data.PhotoBean
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.common.photopicker.event.PickFinishEvent
import com.renrorel.coterie.ui.common.photopicker.helper.PickHelper
import com.renrorel.coterie.widget.glide.GlideTransforms
import com.werb.library.c_2
import org.greenrobot.eventbus.EventBus

/**
 * Description:文件夹选择
 */
class DirViewHolder(itemView: View) : c_2<DirNameBean>(itemView) {

    private val context = itemView.context

    /**
     * This is captured at construction, so a later replacement of PickHelper.dirWithMedia does not
     * reach this holder.
     */
    private val dirWithMedia : DirWithMedia? = PickHelper.dirWithMedia

    override fun a(data: DirNameBean, payloads: List<Any>) {
        val photoBeanList = when (data.mode) {
            GlobalData.Mode.gallery -> {
                dirWithMedia?.photoMap?.get(data.dirName)
            }
            GlobalData.Mode.video -> {
                dirWithMedia?.videoMap?.get(data.dirName)
            }
            else -> {
                null
            }
        }
        // This is a plain let rather than ?.let, so a null list also reaches isNullOrEmpty. A null
        // or empty list leaves the row without new content or a click listener.
        photoBeanList.let {
            if (it.isNullOrEmpty()) {
                return@let
            }
            when (data.mode) {
                GlobalData.Mode.gallery -> {
                    // The list's element type follows the mode, so the first entry is cast to
                    // PhotoBean here and to VideoBean in the video branch. Any other element type
                    // would throw ClassCastException.
                    Glide.with(context)
                            .asBitmap().load(Uri.parse("file://" + (it[0] as PhotoBean).path))
                            .apply(GlideTransforms.thumbnailOptions())
                            .into(itemView.findViewById<ImageView>(R.id.cover))
                    itemView.findViewById<TextView>(R.id.photoSize).text = it.size.toString()
                    itemView.findViewById<AppCompatTextView>(R.id.dirName).text = data.dirName
                }
                GlobalData.Mode.video -> {
                    Glide.with(context)
                            .load(Uri.parse("file://" + (it[0] as VideoBean).path))
                            .into(itemView.findViewById<ImageView>(R.id.cover))
                    itemView.findViewById<TextView>(R.id.photoSize).text = it.size.toString()
                    itemView.findViewById<AppCompatTextView>(R.id.dirName).text = data.dirName
                }
                else -> {
                }
            }

            //点击结束获取当前文件夹
            itemView.setOnClickListener {
                // The event takes the mode from GlobalData.mode rather than data.mode. isFromDir =
                // true marks the pick as a whole folder, named by dirName.
                EventBus.getDefault().post(PickFinishEvent(GlobalData.mode, data.dirName, isFromDir = true))
            }
        }
    }
}
