package com.renrorel.coterie.ui.common.photopicker.data

/** The video picker's settings. */
class PickVideoModel {
    var spanCount = 4
    var spacing = 2
    var maxCount = 1
    var minCount = 0
}
