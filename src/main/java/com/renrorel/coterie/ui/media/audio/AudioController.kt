package com.renrorel.coterie.ui.media.audio

import android.app.Activity
import android.content.Intent
import com.renrorel.coterie.model.AttachmentAudio
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Takes a recording made on another screen back into the editor: the result's file is posted as
 * an [AudioRecordFinishEvent], which the editor inserts.
 */
class AudioController(private val activity: Activity) {

    fun handleActivityResult(data: Intent?) {
        val path = data?.getStringExtra(pathKey) ?: return
        val file = File(path)
        if (!file.exists() || activity.isFinishing) return
        EventBus.getDefault().post(AudioRecordFinishEvent(AttachmentAudio().apply {
            this.path = path
            fileName = file.name
            title = file.name
            size = file.length()
            duration = data.getDoubleExtra(durationKey, 0.0)
        }))
    }

    /** An audio playing in the editor stops with its screen. */
    fun pause() = AudioController2.pause()

    fun stop() = AudioController2.stop()

    companion object {
        const val pathKey = "audio_path"
        const val durationKey = "audio_duration"
    }
}
