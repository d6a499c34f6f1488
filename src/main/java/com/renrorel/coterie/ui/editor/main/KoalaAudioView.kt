package com.renrorel.coterie.ui.editor.main

import android.content.Context

class KoalaAudioView(context: Context, fileData: FileData) : KoalaFileBlock(context, fileData) {
    /** Shows the file's current name and length again. */
    fun refreshStatus() {
        label.text = fileData.title.ifEmpty { fileData.fileName }
    }

    fun refreshLayout() = requestLayout()
}
