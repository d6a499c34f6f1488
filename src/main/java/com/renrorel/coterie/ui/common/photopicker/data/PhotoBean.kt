package com.renrorel.coterie.ui.common.photopicker.data

/** An image of the device's gallery; select and selectIndex (1-based) hold its place in the pick. */
class PhotoBean(val path: String, val dir: String) {
    var select = false
    var selectIndex = 0
}
