package com.renrorel.coterie.share

/** The share sheets' common set-ups. */
object ShareHelper {

    /** The default targets only. */
    fun configure(dialog: ShareDialog): ShareDialog = dialog

    /** The default targets, plus sending to a chat in the app. */
    fun configure(dialog: ShareDialog, shareToIm: () -> Unit): ShareDialog =
        dialog.configSelfShare(arrayOf(), shareToIm)

    fun addSelfShare(dialog: ShareDialog, shareToFriendCircle: Array<String>, shareToIm: () -> Unit): ShareDialog =
        dialog.configSelfShare(shareToFriendCircle, shareToIm)
}
