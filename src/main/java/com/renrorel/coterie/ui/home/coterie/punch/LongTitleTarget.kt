/*
 * Glide bitmap target that hands each loaded bitmap to the callback passed at construction.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.graphics.Bitmap
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class LongTitleTarget(private val callback: (Bitmap) -> Unit) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        onBitmapReady(resource, transition)
    }

    /**
     * Called from onResourceReady; the transition is ignored, so the bitmap goes straight to the
     * callback.
     */
    fun onBitmapReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        callback(resource)
    }
}
