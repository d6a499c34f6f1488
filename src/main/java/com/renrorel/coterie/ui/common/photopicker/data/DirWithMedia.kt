package com.renrorel.coterie.ui.common.photopicker.data

import com.renrorel.coterie.ui.common.photopicker.config.GlobalData

/** The device's media by folder name (the first key holds all of it); items are the folder names. */
class DirWithMedia(val mode: GlobalData.Mode) {
    val photoMap = LinkedHashMap<String, MutableList<PhotoBean>>()
    val videoMap = LinkedHashMap<String, MutableList<VideoBean>>()
    val items: List<String> get() = (if (mode == GlobalData.Mode.video) videoMap.keys else photoMap.keys).toList()
}
