/*
 * Shares a coterie link with a thumbnail. It loads the cover URL as a 150×150 bitmap with the
 * memory cache skipped, converts it to bytes, and passes it to ShareManager with the member's
 * nickname as inviter. Any exception is logged instead of rethrown, and the global loading flag is
 * cleared whether or not sharing succeeded.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.LiveDataCache
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.ShareTopicDialog.ShareGroupCompanion.ShareItem
import com.renrorel.coterie.widget.glide.GlideLoader
import kotlinx.coroutines.withContext
import android.util.Log

suspend fun shareItemWithCover(
    fragment: CoterieFragment,
    url: String,
    data: ShareItem
) {
    try {
        // Glide's submit().get() blocks the calling thread until the image loads, so this must not
        // run on the main thread.
        val bitmap = GlideLoader.with(fragment).asBitmap()
            .skipMemoryCache(true)
            .load(url)
            .submit(150, 150)
            .get()
            .let { LogUtils.bitmapToBytes(it, 32, true) }

        ShareManager().share(
            ShareData(
                data.shareTo, ShareType.LINK.name,
                shareCoterie = ShareCoterie(
                    fragment.coterie,
                    thumb = bitmap
                ).apply { inviteName = fragment.coterieDetailResponse?.me?.nickname ?: "" }
            )
        )
    } catch (e: Exception) {
        Log.e("shareItemWithCover", "share with cover failed", e)
    }

    withContext(fragment.coroutineContext) {
        LiveDataCache.postValue("global_loading", false)
    }
}
