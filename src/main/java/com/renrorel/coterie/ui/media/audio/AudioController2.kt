package com.renrorel.coterie.ui.media.audio

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.renrorel.coterie.model.AttachmentAudio
import org.greenrobot.eventbus.EventBus

/**
 * The app's one audio player (the floating audio of topics). Every change is posted as an
 * AudioStateEvent; while playing, PLAYING carries the position every 200 ms.
 */
object AudioController2 {

    private var player: MediaPlayer? = null
    private var currentAudio: AttachmentAudio? = null
    private var currentOperation: AttachmentAudio? = null
    private var state = AudioState.NORMAL
    private val handler = Handler(Looper.getMainLooper())

    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (p.isPlaying) {
                post(AudioState.PLAYING, p.currentPosition.toDouble())
                handler.postDelayed(this, 200)
            }
        }
    }

    /** The audio loaded in the player (playing or paused). */
    fun getCurrentAudio(): AttachmentAudio? = currentAudio

    /** The audio asked for last, also while it is still being prepared. */
    fun getCurrentOperation(): AttachmentAudio? = currentOperation

    fun isPlaying(): Boolean = player?.isPlaying == true

    /** Plays audio from progress (ms); the loaded audio resumes, any other is loaded first. */
    fun play(audio: AttachmentAudio, progress: Long = 0) {
        currentOperation = audio
        val loaded = player
        if (loaded != null && currentAudio?.audioId == audio.audioId) {
            loaded.seekTo(progress.toInt())
            start(loaded)
            return
        }
        releasePlayer()
        val source = audio.path?.takeIf { it.isNotEmpty() } ?: audio.url ?: return
        val p = MediaPlayer()
        player = p
        p.setOnPreparedListener {
            currentAudio = audio
            it.seekTo(progress.toInt())
            start(it)
        }
        p.setOnCompletionListener {
            handler.removeCallbacks(ticker)
            audio.progress = 0.0
            post(AudioState.NORMAL)
        }
        try {
            p.setDataSource(source)
            p.prepareAsync()
        } catch (e: Exception) {
            releasePlayer()
            post(AudioState.NORMAL)
        }
    }

    private fun start(p: MediaPlayer) {
        p.start()
        post(AudioState.PLAY)
        handler.post(ticker)
    }

    fun pause() {
        player?.takeIf { it.isPlaying }?.let {
            it.pause()
            currentAudio?.progress = it.currentPosition.toDouble()
            handler.removeCallbacks(ticker)
            post(AudioState.PAUSE)
        }
    }

    /** Stops and forgets the audio; the floating player closes (CLEAR). */
    fun stop() {
        val had = currentAudio != null || currentOperation != null
        val audioId = currentOperation?.audioId
        release()
        if (had) post(AudioState.CLEAR, audioId = audioId)
    }

    /** Frees the player without telling anyone (screens that take over the audio output). */
    fun release() {
        releasePlayer()
        currentOperation = null
        state = AudioState.NORMAL
    }

    /** After a track ends: the finished audio leaves the player. */
    fun nextPlay() {
        releasePlayer()
        currentOperation = null
    }

    /** Posts the current state again, so screens opened since bring their float view up to date. */
    fun sendAudioBroadcast() {
        post(state, player?.currentPosition?.toDouble() ?: 0.0)
    }

    private fun releasePlayer() {
        handler.removeCallbacks(ticker)
        player?.release()
        player = null
        currentAudio = null
    }

    private fun post(newState: AudioState, progress: Double = 0.0, audioId: String? = currentOperation?.audioId) {
        state = newState
        EventBus.getDefault().post(AudioStateEvent(newState, progress, audioId))
    }

    fun getInstance() = this

    /** The callback hears each state as an AudioStateEvent. */
    fun addPlayCallback(callback: Any) {
        if (!EventBus.getDefault().isRegistered(callback)) EventBus.getDefault().register(callback)
    }
}
