/*
 * Draws the camera tile in the picker grid at the same square cell size as the media items. The
 * size is set once in init from the screen width, PhotoPicker.gridSpacing and the spanCount of the
 * model that GlobalData holds for the current mode. GlobalData must therefore be filled before the
 * holder is created. Each bind then picks the camera or video-record icon from the bound item's
 * own mode.
 */
package com.renrorel.coterie.ui.common.photopicker.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.data.GridCamera
import com.werb.library.c_2
import com.werb.library.link.LayoutID

/**
 * Description:拍照本相
 */
@LayoutID(R.layout.pick_item_camera_layout)
class CameraViewHolder(itemView: View) : c_2<GridCamera>(itemView) {

    private val context = itemView.context

    private val TAG = "CameraViewHolder"

    override fun a(data: GridCamera, payloads: List<Any>) {
        // Any other mode leaves the icon background unchanged.
        when (data.mode) {
            GlobalData.Mode.gallery -> {
                itemView.findViewById<AppCompatImageView>(R.id.iv_camera).background = context.drawable(R.drawable.svg_pick_camera)
            }
            GlobalData.Mode.video -> {
                itemView.findViewById<AppCompatImageView>(R.id.iv_camera).background = context.drawable(R.drawable.svg_pick_record_video)
            }
            else -> {
            }
        }
        a().let {
            b(it)
        }
    }

    init {
        // If the mode matches neither branch, or its model is null, the item keeps its inflated
        // size.
        when (GlobalData.mode) {
            GlobalData.Mode.gallery -> {
                GlobalData.photoModel?.let {
                    //初始化大小
                    val mScreenW = context.screenWidth()
                    val mSpace = context.dp2px(PhotoPicker.gridSpacing.toFloat())
                    // Cells split the width left after spanCount + 1 gaps. For example, a 1080 px
                    // screen with 8 px spacing and spanCount 4 gives (1080 - 40) / 4 = 260 px.
                    // Integer division truncates the result, and a spanCount of 0 would throw.
                    val realDirW = (mScreenW - (it.spanCount + 1) * mSpace) / it.spanCount
                    itemView.layoutParams.let {
                        it.width = realDirW
                        it.height = realDirW
                    }
                }
            }
            GlobalData.Mode.video -> {
                GlobalData.videoModel?.let {
                    //初始化大小
                    val mScreenW = context.screenWidth()
                    val mSpace = context.dp2px(PhotoPicker.gridSpacing.toFloat())
                    val realVideoGridW = (mScreenW - (it.spanCount + 1) * mSpace) / it.spanCount
                    itemView.layoutParams.let {
                        it.width = realVideoGridW
                        it.height = realVideoGridW
                    }
                }
            }
        }
    }
}
