package com.renrorel.coterie.ui.common.photopicker.data

/** The photo picker's settings. */
class PickPhotoModel {
    var spanCount = 4
    var spacing = 2
    /** At most this many photos in one pick. */
    var selectLimit = 9
    /** At most this many photos in all, counting selectedCount. */
    var totalLimit = 9
    /** Photos the caller already holds. */
    var selectedCount = 0
    var showCamera = true
    var showGif = false
    var showOriginal = true
    var crop = false
    /** With selectLimit 1, a tap picks the photo and closes the picker. */
    var clickToFinish = false
}
