package com.renrorel.coterie.ui.common.photopicker.event

/** The selection changed in the grid. */
class PickImageEvent
