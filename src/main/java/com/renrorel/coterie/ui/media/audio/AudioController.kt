package com.renrorel.coterie.ui.media.audio

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import androidx.appcompat.app.AlertDialog
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.renrorel.coterie.R
import com.renrorel.coterie.model.AttachmentAudio
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Takes a recording back into the editor, made on another screen or in its own dialog (show):
 * the file is posted as an [AudioRecordFinishEvent], which the editor inserts.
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

    private var dismissListener: (() -> Unit)? = null

    fun setOnDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    /**
     * Records from the microphone while a dialog is up: finishing hands the file to the editor as
     * an [AudioRecordFinishEvent], cancelling drops it.
     */
    fun show() {
        val file = File(activity.cacheDir, "record_${System.currentTimeMillis()}.m4a")
        val recorder = AudioRecorder.getInstance()
        val started = recorder.prepareRecord(
            MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, file
        ) && recorder.startRecord()
        if (!started) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.record)
            .setPositiveButton(R.string.finish) { _, _ ->
                val seconds = recorder.stopRecord()
                if (seconds > 0) EventBus.getDefault().post(AudioRecordFinishEvent(AttachmentAudio().apply {
                    path = file.absolutePath
                    fileName = file.name
                    title = file.name
                    size = file.length()
                    duration = seconds.toDouble()
                })) else file.delete()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                recorder.stopRecord()
                file.delete()
            }
            .setCancelable(false)
            .setOnDismissListener { dismissListener?.invoke() }
            .show()
    }

    /** An audio playing in the editor stops with its screen. */
    fun pause() = AudioController2.pause()

    fun stop() = AudioController2.stop()

    companion object {
        const val pathKey = "audio_path"
        const val durationKey = "audio_duration"
    }
}
