package com.renrorel.coterie.ui.media.audio

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaRecorder
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.renrorel.coterie.R
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.model.AttachmentAudio
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * The editor's audio recording: [show] records from the microphone until the dialog is closed, and
 * a recording made here or on another screen is posted as an [AudioRecordFinishEvent], which the
 * editor inserts.
 */
class AudioController(private val activity: Activity) {

    private var onDismiss: (() -> Unit)? = null

    fun setOnDismissListener(listener: () -> Unit) {
        onDismiss = listener
    }

    /** Starts recording; closing the dialog stops it and hands the file to the editor. */
    fun show() {
        val file = java.io.File(AppStorage.directory(), "record_${System.currentTimeMillis()}.m4a")
        val recorder = AudioRecorder.getInstance()
        val started = recorder.prepareRecord(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4,
            MediaRecorder.AudioEncoder.AAC, file) && recorder.startRecord()
        AlertDialog.Builder(activity)
            .setTitle(R.string.record)
            .setPositiveButton(R.string.finish, null)
            .setOnDismissListener {
                val seconds = recorder.stopRecord()
                if (started && seconds >= 0 && file.exists()) post(file, seconds.toDouble())
                onDismiss?.invoke()
            }
            .show()
    }

    private fun post(file: java.io.File, duration: Double) {
        EventBus.getDefault().post(AudioRecordFinishEvent(AttachmentAudio().apply {
            this.path = file.absolutePath
            fileName = file.name
            title = file.name
            size = file.length()
            this.duration = duration
        }))
    }

    fun handleActivityResult(data: Intent?) {
        val path = data?.getStringExtra(pathKey) ?: return
        val file = File(path)
        if (!file.exists() || activity.isFinishing) return
        post(file, data.getDoubleExtra(durationKey, 0.0))
    }

    /** An audio playing in the editor stops with its screen. */
    fun pause() = AudioController2.pause()

    fun stop() = AudioController2.stop()

    companion object {
        const val pathKey = "audio_path"
        const val durationKey = "audio_duration"
    }
}
