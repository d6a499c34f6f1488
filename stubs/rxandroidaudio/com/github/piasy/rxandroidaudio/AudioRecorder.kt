// Stand-in for RxAndroidAudio's recorder (not served): one android.media.MediaRecorder at a time,
// prepared for a source, format, encoder and output file, then started and stopped.
package com.github.piasy.rxandroidaudio

import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException

class AudioRecorder private constructor() {

    private var recorder: MediaRecorder? = null
    private var startedAt = 0L

    /** Releases any earlier recorder and prepares a new one; false when that fails. */
    @Synchronized
    fun prepareRecord(audioSource: Int, outputFormat: Int, audioEncoder: Int, outputFile: File): Boolean {
        release()
        val recorder = MediaRecorder()
        return try {
            recorder.setAudioSource(audioSource)
            recorder.setOutputFormat(outputFormat)
            recorder.setAudioEncoder(audioEncoder)
            recorder.setOutputFile(outputFile.absolutePath)
            recorder.prepare()
            this.recorder = recorder
            true
        } catch (e: IOException) {
            Log.w(TAG, "prepareRecord", e)
            recorder.release()
            false
        } catch (e: RuntimeException) {
            Log.w(TAG, "prepareRecord", e)
            recorder.release()
            false
        }
    }

    /** Starts the prepared recorder; false when there is none or it cannot start. */
    @Synchronized
    fun startRecord(): Boolean {
        val recorder = recorder ?: return false
        return try {
            recorder.start()
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: RuntimeException) {
            Log.w(TAG, "startRecord", e)
            release()
            false
        }
    }

    /** Stops and releases the recorder; the answer is the seconds recorded, -1 when none was. */
    @Synchronized
    fun stopRecord(): Int {
        val recorder = recorder ?: return -1
        val seconds = try {
            recorder.stop()
            ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt()
        } catch (e: RuntimeException) {
            Log.w(TAG, "stopRecord", e)
            -1
        }
        release()
        return seconds
    }

    private fun release() {
        recorder?.release()
        recorder = null
        startedAt = 0
    }

    companion object {
        private const val TAG = "AudioRecorder"
        private val instance = AudioRecorder()

        @JvmStatic
        fun getInstance() = instance
    }
}
