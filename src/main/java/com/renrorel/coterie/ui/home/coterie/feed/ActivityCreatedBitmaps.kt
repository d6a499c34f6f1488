/*
 * Captures two bitmaps from the host activity, a default one and one made with 38f and true, then
 * passes both to updateActivityBitmaps.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.utils.createShadowBitmap as captureBitmap
import kotlinx.coroutines.withContext

suspend fun CoteriePreviewFragment.loadActivityBitmaps() {
    val defaultBgBitmap = activity!!.captureBitmap()
    val configBgBitmap = activity!!.captureBitmap(38f, true)
    withContext(coroutineContext) {
        updateActivityBitmaps(defaultBgBitmap, configBgBitmap)
    }
}
