/*
 * Implementers supply a hook for registering a share callback and a dialog factory; bindShare
 * joins them, so each delivered ShareInfo opens its dialog, unless the factory returns null.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.share.ShareDialog
import com.renrorel.coterie.ui.browser.data.ShareInfo

interface ShareProvider {
    fun setShareCallback(callback: (ShareInfo) -> Unit)
    fun createShareDialog(shareInfo: ShareInfo): ShareDialog?

    fun bindShare() {
        setShareCallback { shareInfo ->
            val shareDialog = createShareDialog(shareInfo)
            // 显示分享对话框
            shareDialog?.show()
        }
    }
}
