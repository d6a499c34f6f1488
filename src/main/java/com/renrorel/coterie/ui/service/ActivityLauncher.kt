package com.renrorel.coterie.ui.service

import android.content.Context
import android.content.Intent

/** Starts UploadService on the pending topic of space [identifier] (saved by the editor). */
object ActivityLauncher {

    fun start(context: Context, identifier: String) {
        context.startService(Intent(context, UploadService::class.java).putExtra(UploadService.IDENTIFIER, identifier))
    }

    fun launch(context: Context, identifier: String) = start(context, identifier)
}
