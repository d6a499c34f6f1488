/*
 * Glide bitmap target that passes each loaded bitmap to the callback given at construction; it
 * behaves the same as LongTitleTarget.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.graphics.Bitmap
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class ShortTitleTarget(private val callback: (Bitmap) -> Unit) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        onBitmapReady(resource, transition)
    }

    /**
     * The transition argument is unused; only the bitmap reaches the callback.
     */
    fun onBitmapReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        callback(resource)
    }
}
