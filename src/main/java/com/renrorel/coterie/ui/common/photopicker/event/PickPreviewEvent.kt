package com.renrorel.coterie.ui.common.photopicker.event

/** A photo was selected or unselected in the preview. */
class PickPreviewEvent(val path: String)
