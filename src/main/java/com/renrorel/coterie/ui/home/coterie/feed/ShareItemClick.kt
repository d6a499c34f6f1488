/*
 * Builds a link share for a coterie, using a small thumbnail loaded from a URL, and hands it to a
 * ShareManager. Both functions load the image at 150 by 150 with the memory cache skipped. They
 * turn it into bytes with 32 and true, and hide the global loading indicator in a finally block,
 * so a failed load still clears it. The settings variant also sets the inviter's nickname.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.utils.toBitmap
import com.renrorel.coterie.utils.toByteArray
import com.renrorel.coterie.widget.ShareTopicDialog.ShareGroupCompanion.ShareItem
import com.renrorel.coterie.widget.glide.GlideLoader
import kotlinx.coroutines.withContext
import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.glide.GlideLoader as GlideApp

suspend fun CoteriePreviewFragment.shareItemClick(url: String, data: ShareItem, coterie: Coterie) {
    try {
        // Any failure in the load or byte conversion skips the share, but finally still runs.
        GlideLoader.with(this)
                .asBitmap()
                .skipMemoryCache(true)
                .load(url)
                .into(150, 150)
                .toBitmap()
                .toByteArray(32, true)
                .let {
                    ShareManager().share(ShareData(data.shareTo,
                            ShareType.LINK.name, ShareCoterie(coterie, thumb = it)))
                }
    } finally {
        withContext(coroutineContext) {
            showGlobalLoading(false)
        }
    }
}

internal suspend fun CoterieSettingFragment.shareItemWithInvite(
    url: String,
    data: ShareItem,
    coterie: Coterie
) {
    try {
        // get() waits on the Glide future for the loaded bitmap; a failed load throws here.
        val bitmap: Bitmap? = GlideApp.with(this@shareItemWithInvite)
            .asBitmap()
            .skipMemoryCache(true)
            .load(url)
            .into(150, 150)
            .get()

        // A null bitmap throws at this point, which skips the share, while the finally block still
        // hides the loading indicator.
        val thumb = LogUtils.getBitmapByte(bitmap!!, 32, true)

        withContext(lifecycleScope.coroutineContext) {

            ShareManager().share(
                ShareData(
                    data.shareTo,
                    ShareType.LINK.name,
                    ShareCoterie(coterie, thumb = thumb).apply {
                        // Uses an empty name when the coterie detail or its member is missing.
                        inviteName = this@shareItemWithInvite.coterieDetailOf?.me?.nickname ?: ""
                    }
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
