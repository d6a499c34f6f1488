package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.proxy.ShareCoterie
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.utils.toBitmap
import com.renrorel.coterie.utils.toByteArray
import com.renrorel.coterie.widget.ShareTopicDialog.Item.ShareItem
import com.renrorel.coterie.widget.glide.GlideLoader
import kotlinx.coroutines.withContext

suspend fun CoteriePreviewFragment.shareItemClick(url: String, data: ShareItem, coterie: Coterie) {
    try {
        // Loads the image at 150x150, skipping the memory cache, and shares its bytes as the
        // coterie's QR code.
        GlideLoader.with(this)
                .asBitmap()
                .skipMemoryCache(true)
                .load(url)
                .into(150, 150)
                .toBitmap()
                .toByteArray(32, true)
                .let {
                    ShareManager().share(ShareData(data.shareTo,
                            ShareType.LINK.name, ShareCoterie(coterie, qrcodeByte = it)))
                }
    } finally {
        // Runs whether loading or sharing succeeds or throws, so the global loading indicator is
        // always hidden.
        withContext(coroutineContext) {
            showGlobalLoading(false)
        }
    }
}
