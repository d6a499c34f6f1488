/*
 * Plays a video through an AliPlayer inside a SurfaceView and forwards player events to the
 * PlayerCallback held by UVWPlayer. The init block inflates the surface layout before
 * bindListeners runs, because binding looks up the SurfaceView to attach PlayerSurfaceCallback.
 * Callers load a video with setVideoData, which prepares the player, and then drive it through the
 * PlaybackControl overrides. onStart records a start position that is applied once the first frame
 * renders.
 */
package com.renrorel.coterie.widget.video

import android.annotation.SuppressLint
import android.content.Context
import android.view.SurfaceView

import com.aliyun.player.AliPlayer
import com.aliyun.player.AliPlayerFactory
import com.aliyun.player.IPlayer
import com.aliyun.player.bean.InfoBean
import com.aliyun.player.bean.InfoCode
import com.aliyun.player.source.VidAuth
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.ui.course.UVWPlayerView
import com.renrorel.coterie.utils.logd as log

@SuppressLint("ViewConstructor")
class UVWAliPlayerView(context: Context) : UVWPlayer(context) {
    private var player: AliPlayer = AliPlayerFactory.createAliPlayer(context)
    /**
     * A single VidAuth is reused by every setVideoData call; its fields are overwritten each time
     * instead of a new object being made.
     */
    private val vidAuth: VidAuth
    /**
     * Start position left pending by onStart; 0 means no seek is pending.
     */
    private var seekPosition: Long = 0

    init {
        inflate(context, R.layout.surface_view, this)

        bindListeners(player)

        vidAuth = VidAuth()
    }

    override fun setVideoData(v: UVWPlayerView.Companion.VideoUrlData) {
        // Sets the source and then calls prepare(); the duration reaches the callback through
        // onPrepared once preparation completes.
        player.setDataSource(vidAuth.apply {
            setVid(v.a())
            setPlayAuth(v.b())
        })
        player.redraw()
        player.prepare()
    }

    private fun bindListeners(aliPlayer: AliPlayer) {
        // callback is nullable, so events that arrive before setOnCallbackListener is called are
        // dropped.
        aliPlayer.setOnCompletionListener(object : IPlayer.OnCompletionListener {
            override fun onCompletion() {
                "播放完成事件".log()
                callback?.onCompletion()
            }
        })

        aliPlayer.setOnErrorListener(ErrorListener)

        aliPlayer.setOnPreparedListener(object : IPlayer.OnPreparedListener {
            override fun onPrepared() {
                ("准备成功事件" + aliPlayer.duration).log()
                callback?.onPrepared(aliPlayer.duration)
            }
        })
        aliPlayer.setOnRenderingStartListener(object : IPlayer.OnRenderingStartListener {
            override fun onRenderingStart() {
                "首帧渲染显示事件".log()
                callback?.onRenderingStart()

                // Applies the position saved by onStart once frames are rendering. For example,
                // onStart(30000) starts playback and this seeks to 30000. Resetting to 0 keeps a
                // later rendering-start event from seeking again.
                if (seekPosition != 0L) {
                    aliPlayer.seekTo(seekPosition)
                }
                seekPosition = 0
            }
        })
        aliPlayer.setOnInfoListener(object : IPlayer.OnInfoListener {
            override fun onInfo(bean: InfoBean) {
                when (bean.code) {
                    // Only CurrentPosition info is forwarded, with extraValue as the position;
                    // other codes are ignored.
                    InfoCode.CurrentPosition -> callback?.onPositionChanged(bean.extraValue)
                    else -> Unit
                }
            }
        })

        // Buffering begin and end become onBufferingChanged(true) and onBufferingChanged(false);
        // progress percentages are only logged.
        aliPlayer.setOnLoadingStatusListener(object : IPlayer.OnLoadingStatusListener {
            override fun onLoadingBegin() {
                "缓冲开始".log()
                callback?.onBufferingChanged(true)
            }

            override fun onLoadingProgress(percent: Int, kbps: Float) {
                ("缓冲进度percent:" + percent).log()
            }

            override fun onLoadingEnd() {
                "缓冲结束".log()
                callback?.onBufferingChanged(false)
            }
        })
        aliPlayer.setOnSeekCompleteListener(SeekCompleteListener)
        aliPlayer.setOnStateChangedListener(StateChangedListener)
        aliPlayer.setOnSnapShotListener(SnapShotListener)
        val surfaceView = findViewById<SurfaceView>(ViewIds.id.surfaceView)
        surfaceView.holder.addCallback(
                PlayerSurfaceCallback(
                        aliPlayer
                )
        )
    }

    override fun onSeekTo(position: Long) {
        "UVWAliPlayerView onSeekTo:$position".log()
        player.seekTo(position)
    }

    override fun onStart(position: Long) {
        "UVWAliPlayerView onStart s:$position".log()
        player.start()
        seekPosition = position
    }

    override fun onPause() {
        "UVWAliPlayerView onPause".log()
        player.pause()
    }

    override fun onStop() {
        "UVWAliPlayerView onStop".log()
        player.stop()
    }

    /**
     * Releases the player created in the field initializer; nothing here recreates it, so this
     * must be the last playback call on the view.
     */
    override fun onDestroy() {
        "UVWAliPlayerView onRelease".log()
        player.release()
    }
}
