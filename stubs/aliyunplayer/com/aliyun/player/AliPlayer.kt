// Stand-in for the Aliyun player SDK (not served): a player that decodes nothing. It keeps its
// source, state, display and position, and answers on the main thread as a player would:
// prepared after prepare, the first frame after the first start, the position after a seek, and
// each state change. With no source, prepare answers an error. Its duration stays 0.
package com.aliyun.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import com.aliyun.player.bean.ErrorInfo
import com.aliyun.player.bean.InfoBean
import com.aliyun.player.bean.InfoCode
import com.aliyun.player.source.VidAuth

class AliPlayer internal constructor(context: Context) {

    private val main = Handler(context.mainLooper ?: Looper.getMainLooper())
    private var source: VidAuth? = null
    private var display: SurfaceHolder? = null
    private var state = IDLE
    private var rendered = false
    private var position = 0L

    private var onCompletion: IPlayer.OnCompletionListener? = null
    private var onError: IPlayer.OnErrorListener? = null
    private var onPrepared: IPlayer.OnPreparedListener? = null
    private var onRenderingStart: IPlayer.OnRenderingStartListener? = null
    private var onInfo: IPlayer.OnInfoListener? = null
    private var onLoadingStatus: IPlayer.OnLoadingStatusListener? = null
    private var onSeekComplete: IPlayer.OnSeekCompleteListener? = null
    private var onStateChanged: IPlayer.OnStateChangedListener? = null
    private var onSnapShot: IPlayer.OnSnapShotListener? = null

    /** Nothing is decoded, so the length is not known. */
    val duration: Long get() = 0L

    fun setDataSource(source: VidAuth) {
        this.source = source
        rendered = false
        position = 0
        moveTo(INITIALIZED)
    }

    fun setDisplay(holder: SurfaceHolder?) {
        display = holder
    }

    /** Nothing to draw again: no frame is decoded. */
    fun redraw() {}

    fun prepare() {
        if (state == RELEASED) return
        if (source?.vid.isNullOrEmpty()) {
            moveTo(ERROR)
            main.post { onError?.onError(ErrorInfo(ERROR_NO_SOURCE, "no video source")) }
            return
        }
        main.post {
            if (state == RELEASED) return@post
            moveTo(PREPARED)
            onPrepared?.onPrepared()
        }
    }

    fun start() {
        if (state != PREPARED && state != PAUSED) return
        moveTo(STARTED)
        if (!rendered) {
            rendered = true
            main.post { if (state == STARTED) onRenderingStart?.onRenderingStart() }
        }
    }

    fun pause() {
        if (state == STARTED) moveTo(PAUSED)
    }

    fun stop() {
        if (state in PREPARED..PAUSED) moveTo(STOPPED)
    }

    fun seekTo(position: Long) {
        if (state !in PREPARED..PAUSED) return
        this.position = position.coerceAtLeast(0)
        main.post {
            onSeekComplete?.onSeekComplete()
            // In this stub, a position report comes only after a seek; the real player reports
            // CurrentPosition repeatedly while it plays.
            onInfo?.onInfo(InfoBean(InfoCode.CurrentPosition, this.position))
        }
    }

    fun release() {
        state = RELEASED
        display = null
        main.removeCallbacksAndMessages(null)
    }

    private fun moveTo(newState: Int) {
        state = newState
        main.post { onStateChanged?.onStateChanged(newState) }
    }

    /**
     * In this stub the completion, loading-status and snapshot listeners are stored but never
     * called; the real player calls them when playback ends, while it buffers, and when a snapshot
     * is taken.
     */
    fun setOnCompletionListener(l: IPlayer.OnCompletionListener?) { onCompletion = l }
    fun setOnErrorListener(l: IPlayer.OnErrorListener?) { onError = l }
    fun setOnPreparedListener(l: IPlayer.OnPreparedListener?) { onPrepared = l }
    fun setOnRenderingStartListener(l: IPlayer.OnRenderingStartListener?) { onRenderingStart = l }
    fun setOnInfoListener(l: IPlayer.OnInfoListener?) { onInfo = l }
    fun setOnLoadingStatusListener(l: IPlayer.OnLoadingStatusListener?) { onLoadingStatus = l }
    fun setOnSeekCompleteListener(l: IPlayer.OnSeekCompleteListener?) { onSeekComplete = l }
    fun setOnStateChangedListener(l: IPlayer.OnStateChangedListener?) { onStateChanged = l }
    fun setOnSnapShotListener(l: IPlayer.OnSnapShotListener?) { onSnapShot = l }

    private companion object {
        const val IDLE = 0
        const val INITIALIZED = 1
        const val PREPARED = 2
        const val STARTED = 3
        const val PAUSED = 4
        const val STOPPED = 5
        const val ERROR = 7
        const val RELEASED = 8
        const val ERROR_NO_SOURCE = 1
    }
}

object AliPlayerFactory {
    @JvmStatic
    fun createAliPlayer(context: Context) = AliPlayer(context)
}
