/*
 * A private Runnable that shows the remove-user-succeeded string as a toast when run.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.R
import com.renrorel.coterie.utils.ToastUtils

private object ShowRemoveSuccessToast : Runnable {
    override fun run() {
        ToastUtils.show(com.renrorel.coterie.extension.stringOf(R.string.remove_user_succeed))
    }
}
