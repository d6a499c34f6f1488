package com.renrorel.coterie.ui.home.coterie.feed

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.ShareTopicDialog.Item.ShareItem
import com.renrorel.coterie.widget.glide.GlideApp
import kotlinx.coroutines.withContext

/**
 * Call off the main thread: get() below blocks until the image loads, which Glide refuses on the
 * main thread.
 */
internal suspend fun CoterieSettingFragment.shareItemWithInvite(
    url: String,
    data: ShareItem,
    coterie: Coterie
) {
    try {
        // A load failure throws from get() and skips the share, but the finally block still hides
        // the loading indicator.
        val bitmap: Bitmap? = GlideApp.with(this@shareItemWithInvite)
            .asBitmap()
            .skipMemoryCache(true)
            .load(url)
            .into(150, 150)
            .get()

        val thumb = LogUtils.getBitmapByte(bitmap, 32, true)

        withContext(lifecycleScope.coroutineContext) {

            ShareManager().share(
                ShareData(
                    data.shareTo,
                    ShareType.LINK.name,
                    ShareCoterie(coterie, thumbData = thumb).apply {
                        // Empty when coterieDetail or me is null.
                        inviteName = this@shareItemWithInvite.coterieDetail?.me?.nickname ?: ""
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
