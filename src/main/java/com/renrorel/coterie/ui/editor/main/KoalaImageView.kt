package com.renrorel.coterie.ui.editor.main

import android.content.Context

class KoalaImageView(context: Context, fileData: FileData) : KoalaFileBlock(context, fileData) {
    var isLoaded: Boolean = false
        private set

    /** Shows the image name until the image is drawn; a recycled block shows it again. */
    fun load() {
        isLoaded = true
    }

    fun recycle() {
        isLoaded = false
    }
}
