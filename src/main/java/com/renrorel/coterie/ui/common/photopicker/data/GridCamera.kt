package com.renrorel.coterie.ui.common.photopicker.data

import com.renrorel.coterie.ui.common.photopicker.config.GlobalData

/** The grid's first cell: takes a photo or records a video, after mode. */
class GridCamera(val name: String, val mode: GlobalData.Mode)
