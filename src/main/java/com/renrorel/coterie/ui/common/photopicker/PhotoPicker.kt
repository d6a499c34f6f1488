package com.renrorel.coterie.ui.common.photopicker

import android.app.Activity

/**
 * The photo picker's request codes, result keys and grid settings, shared by the picker and the
 * screens that open it.
 */
object PhotoPicker {
    const val photoRequestCode = 0x7101
    const val videoRequestCode = 0x7102
    const val cameraRequestCode = 0x7103
    const val previewRequestCode = 0x7104
    const val recordVideoRequestCode = 0x7105
    const val pickResultCode = Activity.RESULT_OK

    /** The picked image paths (ArrayList<String>). */
    const val photosKey = "picker_photos"
    /** The picked videos (ArrayList<VideoBean>). */
    const val videosKey = "picker_videos"
    /** Whether the images go up in their original size. */
    const val originalKey = "picker_original"

    const val cameraFileName = "picker_camera.jpg"
    /** Grid spacing in dp. */
    const val gridSpacing = 2
    /** Scrolls faster than this (px a frame) pause image loading. */
    const val scrollThreshold = 60
    const val gridMode = "grid"
    const val listMode = "list"
}
