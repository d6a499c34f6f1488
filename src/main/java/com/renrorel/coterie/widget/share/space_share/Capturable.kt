/*
 * Something that can render itself into a Bitmap on demand.
 */
package com.renrorel.coterie.widget.share.space_share

import android.graphics.Bitmap

interface Capturable {
    fun captureBitmap(): Bitmap
}
