/*
 * Loads an image URL as a small thumbnail and shares the coterie as a link carrying it, then hides
 * the global loading indicator in every outcome.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.ShareTopicDialog.ShareGroupCompanion.ShareItem
import com.renrorel.coterie.widget.glide.GlideLoader as GlideApp
import kotlinx.coroutines.withContext

internal suspend fun CoterieSettingFragment.shareItemPlain(
    url: String,
    data: ShareItem,
    coterie: Coterie
) {
    // There is no catch, so an exception from loading or sharing still reaches the caller once the
    // finally block has run.
    try {
        // Requests the image at 150 by 150 and skips the memory cache.
        val drawable = GlideApp.with(this@shareItemPlain)
            .asBitmap()
            .skipMemoryCache(true)
            .load(url)
            .into(150, 150)
        val bitmap = LogUtils.bitmapFrom(drawable)
        // The thumbnail bytes must exist before sharing, because ShareCoterie carries them.
        val thumb = LogUtils.getBitmapByte(bitmap, 32, true)

        // Runs the share in the fragment's lifecycle scope context, not the caller's.
        withContext(lifecycleScope.coroutineContext) {

            ShareManager().share(
                ShareData(
                    data.shareTo,
                    ShareType.LINK.name,
                    ShareCoterie(coterie, thumb = thumb)
                )
            )
        }
    } finally {
        // Hide the loading indicator whether or not the share went through
        withContext(lifecycleScope.coroutineContext) {
            showGlobalLoading(false)
        }
    }
}
