// Stand-in for the Aliyun player SDK (not served): the player's listener types.
package com.aliyun.player

import android.graphics.Bitmap
import com.aliyun.player.bean.ErrorInfo
import com.aliyun.player.bean.InfoBean

/**
 * Only listener types here; the SDK's IPlayer also declares player calls such as start.
 */
interface IPlayer {
    interface OnCompletionListener { fun onCompletion() }
    interface OnErrorListener { fun onError(info: ErrorInfo) }
    interface OnPreparedListener { fun onPrepared() }
    interface OnRenderingStartListener { fun onRenderingStart() }
    interface OnInfoListener { fun onInfo(bean: InfoBean) }
    interface OnLoadingStatusListener {
        fun onLoadingBegin()
        fun onLoadingProgress(percent: Int, kbps: Float)
        fun onLoadingEnd()
    }
    interface OnSeekCompleteListener { fun onSeekComplete() }
    interface OnStateChangedListener { fun onStateChanged(newState: Int) }
    interface OnSnapShotListener { fun onSnapShot(bitmap: Bitmap, width: Int, height: Int) }
}
