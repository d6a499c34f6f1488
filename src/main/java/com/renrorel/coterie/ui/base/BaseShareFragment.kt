/*
 * Deprecated fragment base that shows a share dialog once a subclass's handler supplies the
 * ShareInfo to share.
 */
package com.renrorel.coterie.ui.base

import com.renrorel.coterie.share.ShareDialog as CommonShareDialog
import com.renrorel.coterie.ui.browser.data.ShareInfo

@Deprecated(message = "user ShareInterface")
abstract class BaseShareFragment : AppBaseFragment() {

    lateinit var shareInfo: ShareInfo

    /**
     * The dialog is created through createShareDialog on the first show and reused after that.
     */
    private val commonShareDialogDelegate = lazy {
        createShareDialog()
    }

    /**
     * The subclass decides when to call back, and shareInfo is assigned before show; reading
     * shareInfo before any callback throws because it is lateinit.
     */
    fun onShareClick() {
        setShareHandler {
            shareInfo = it
            commonShareDialog.show()
        }
    }

    private val commonShareDialog: CommonShareDialog
        get() = commonShareDialogDelegate.value

    abstract fun setShareHandler(handler: (shareInfo: ShareInfo) -> Unit)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    abstract fun createShareDialog(): CommonShareDialog
}
