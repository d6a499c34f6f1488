/*
 * Writes a fixed log line whenever the observed join-check Boolean changes; the value itself, null
 * included, is ignored.
 */
package com.renrorel.coterie.ui.im.setting

import androidx.lifecycle.Observer
import com.renrorel.coterie.utils.LogUtils

object ChatJoinCheckObserver : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        onJoinCheckChanged(t)
    }

    private fun onJoinCheckChanged(check: Boolean?) {
        LogUtils.log("群管理 改了chatJoinCheck。。")
    }
}
