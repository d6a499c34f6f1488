package com.renrorel.coterie.ui.common.photopicker.event

import com.renrorel.coterie.ui.common.photopicker.config.GlobalData
import com.renrorel.coterie.ui.common.photopicker.data.PhotoBean
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean

/**
 * The media of a folder is ready: posted when the device's media is loaded, and when a folder is
 * chosen in the list (isFromDir). With append, photos/videos are added to the grid as they are.
 */
class PickFinishEvent(
    val mode: GlobalData.Mode?,
    val dirName: String,
    val isFromDir: Boolean = false,
    val append: Boolean = false,
    val photos: List<PhotoBean>? = null,
    val videos: List<VideoBean>? = null
) {
    /** A load of the device's media, which the folder list shows. */
    val isValid: Boolean get() = !isFromDir && mode != null

    fun isGridMode(): Boolean = !isFromDir

    fun title(): String = dirName

    override fun toString() = "PickFinishEvent(mode=$mode, dirName=$dirName, isFromDir=$isFromDir, append=$append)"
}
