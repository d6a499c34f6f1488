/*
 * Logs each player error together with its ErrorInfo through logd; it takes no other action.
 */
package com.renrorel.coterie.widget.video

import com.aliyun.player.IPlayer
import com.aliyun.player.bean.ErrorInfo
import com.renrorel.coterie.utils.logd as log

internal object ErrorListener : IPlayer.OnErrorListener {
    override fun onError(info: ErrorInfo) {
        "出错事件".plus(info).log()
    }
}
