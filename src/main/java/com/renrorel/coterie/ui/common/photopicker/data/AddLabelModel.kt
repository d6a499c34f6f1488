package com.renrorel.coterie.ui.common.photopicker.data

/** The "add label" slot that ends a label list; count is how many labels are selected. */
class AddLabelModel(var count: Int = 0)
