package com.renrorel.coterie.ui.common.photopicker.data

import java.io.Serializable

/** A video of the device (duration in seconds), handed back to the caller in the picker's result. */
class VideoBean : Serializable {
    var path: String = ""
    var dir: String = ""
    var duration: Double = 0.0
    var size: Long = 0
    var width: Int = 0
    var height: Int = 0
}
