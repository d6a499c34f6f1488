package com.renrorel.coterie.ui.common.photopicker.config

import com.renrorel.coterie.ui.common.photopicker.data.PickPhotoModel
import com.renrorel.coterie.ui.common.photopicker.data.PickVideoModel

/** What the open picker shows: set by the launcher before the picker starts. */
object GlobalData {
    enum class Mode { gallery, video }

    var mode: Mode = Mode.gallery
    var photoModel: PickPhotoModel? = null
    var videoModel: PickVideoModel? = null
}
