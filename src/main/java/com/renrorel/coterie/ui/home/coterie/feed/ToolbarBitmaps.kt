/*
 * Builds two shadow bitmaps from the application context, one for the toolbar icon background and
 * one with 38f and true for the avatar background. It then sets them on their image views under
 * Dispatchers.Main.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.graphics.Bitmap
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadToolbarBitmaps(fragment: CoterieFragment) {
    fun getToolbarBitmap(): Bitmap? {
        return LogUtils.createShadowBitmap(MyApp.instance)
    }

    fun getAvatarBitmap(): Bitmap? {
        return LogUtils.createShadowBitmap(MyApp.instance, 38f, true)
    }

    val bmp = getToolbarBitmap()
    val smallBmp = getAvatarBitmap()

    // The bitmaps are built on the caller's context, and only the view updates switch to the main
    // thread.
    withContext(Dispatchers.Main) {
        // If the fragment has no view, both setters are skipped.
        fragment.view?.findViewById<AppCompatImageView>(ViewIds.icon_bg)?.setImageBitmap(bmp)
        fragment.view?.findViewById<AppCompatImageView>(ViewIds.action_avatar_bg)?.setImageBitmap(smallBmp)
    }
}
