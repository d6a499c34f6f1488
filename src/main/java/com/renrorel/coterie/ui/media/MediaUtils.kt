/*
 * Records into one file under saveDir through the legacy Camera and MediaRecorder, with a preview
 * on a SurfaceView. setSurfaceView registers this class as the holder's callback. The camera opens
 * only when that surface is created or on switchCamera, and only for media type 1. startRecord
 * unlocks the camera and hands it to a new MediaRecorder. stopRecord releases the recorder and
 * locks the camera back, so the preview can go on. surfaceDestroyed and release stop recording
 * first and then free the camera.
 */
package com.renrorel.coterie.ui.media

import android.app.Activity
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.utils.LogUtils
import java.io.File

/**
 * Records video from the camera into [saveDir]/[fileName], previewing on a SurfaceView.
 * Media type 1 records video with sound; any other type records sound alone.
 */
@Suppress("DEPRECATION")
class MediaUtils(private val activity: Activity) : SurfaceHolder.Callback {

    private var mediaType = 1
    /**
     * Defaults to the app cache, so the default target is cacheDir/record.mp4 until setSaveDir or
     * setFileName change it.
     */
    private var saveDir: String = activity.cacheDir.absolutePath
    private var fileName: String = "record.mp4"
    private var surfaceHolder: SurfaceHolder? = null
    private var camera: Camera? = null
    private var recorder: MediaRecorder? = null
    private var cameraId = Camera.CameraInfo.CAMERA_FACING_BACK
    private var flashOn = false

    val isFrontCamera: Boolean get() = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT

    val targetFilePath: String get() = File(saveDir, fileName).absolutePath

    /** The recorded file as the picker's video item. */
    val targetVideoBean: VideoBean get() = VideoBean().also { it.path = targetFilePath }

    fun setMediaType(type: Int) {
        mediaType = type
    }

    fun setSaveDir(dir: String) {
        saveDir = dir
        // Created at once so the output file can be opened there when recording starts.
        File(dir).mkdirs()
    }

    fun setFileName(name: String) {
        fileName = name
    }

    fun setSurfaceView(view: SurfaceView) {
        surfaceHolder = view.holder.also { it.addCallback(this) }
    }

    fun switchCamera() {
        cameraId = if (isFrontCamera) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
        // The front camera has no flash.
        if (isFrontCamera) flashOn = false
        // The open camera must be released before the other one can be opened; openCamera then
        // opens the new cameraId and restarts the preview on the same holder.
        releaseCamera()
        openCamera()
    }

    fun switchFlash() {
        flashOn = !flashOn
        camera?.let {
            val params = it.parameters
            params.flashMode = if (flashOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            it.parameters = params
        }
    }

    fun startRecord() {
        val cam = camera
        val mr = MediaRecorder()
        try {
            if (mediaType == 1 && cam != null) {
                // Unlocking lets MediaRecorder take over the camera the preview is using; both the
                // failure path here and stopRecord lock it again.
                cam.unlock()
                mr.setCamera(cam)
                mr.setVideoSource(MediaRecorder.VideoSource.CAMERA)
            }
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            if (mediaType == 1) {
                // The high-quality profile of the chosen camera sets the output format, encoders,
                // frame size and bitrates at once. That is why only the audio-only branch sets a
                // format and an encoder itself.
                mr.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH))
                // Rotation stored in the file for playback, to match the portrait preview set in
                // openCamera; the front camera uses 270 where the back uses 90.
                mr.setOrientationHint(if (isFrontCamera) 270 else 90)
                surfaceHolder?.let { mr.setPreviewDisplay(it.surface) }
            } else {
                mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            }
            mr.setOutputFile(targetFilePath)
            mr.prepare()
            mr.start()
            // Kept only once start succeeded, so stopRecord only ever acts on a recorder that was
            // running.
            recorder = mr
        } catch (e: Exception) {
            LogUtils.log("MediaUtils", "startRecord failed: ${e.message}")
            // A half-configured recorder is freed, and the camera is taken back so the preview
            // stays usable.
            mr.release()
            cam?.lock()
        }
    }

    fun stopRecord() {
        recorder?.let {
            try {
                it.stop()
            } catch (e: RuntimeException) {
                // Stopping right after starting leaves no valid file.
                File(targetFilePath).delete()
            }
            it.release()
        }
        recorder = null
        // Takes the camera back from the recorder so the app can drive the preview again.
        camera?.lock()
    }

    /** Stops and deletes what was recorded. */
    fun discardRecord() {
        stopRecord()
        // Deletes even a complete recording.
        File(targetFilePath).delete()
    }

    /** Stops any recording and lets the camera go (the screen is closing). */
    fun release() {
        stopRecord()
        releaseCamera()
    }

    private fun openCamera() {
        val holder = surfaceHolder ?: return
        if (mediaType != 1) return
        var opened: Camera? = null
        try {
            opened = Camera.open(cameraId)
            camera = opened?.also {
                // Turns the preview to portrait.
                it.setDisplayOrientation(90)
                it.setPreviewDisplay(holder)
                it.startPreview()
            }
        } catch (e: Exception) {
            LogUtils.log("MediaUtils", "camera unavailable: ${e.message}")
            opened?.release()
        }
    }

    private fun releaseCamera() {
        camera?.let {
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        openCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        stopRecord()
        releaseCamera()
    }
}
