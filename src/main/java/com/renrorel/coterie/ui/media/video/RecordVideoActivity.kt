/*
 * Records a video of up to 60 seconds through MediaUtils onto a SurfaceView, then hands the file
 * to VideoFullActivity for preview. One record button switches between startRecording and
 * stopRecording. These flip isRecording, show or hide the side controls, animate the button shape,
 * and start or stop a one-second timer on the main Handler. The counter elapsedSeconds decides the
 * outcome: a take under three seconds is discarded, and past 60 seconds recording stops and a
 * dialog asks whether to keep it. A kept take replaces the contents of the PickHelper video list
 * and opens the preview, either at once or, if the screen was paused mid-recording, on the next
 * onResume; a non-cancelled preview result makes this screen report RESULT_OK and close.
 */
package com.renrorel.coterie.ui.media.video

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.isLongScreen
import com.renrorel.coterie.extension.replaceStatusBarHeight
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.helper.PickHelper
import com.renrorel.coterie.ui.media.MediaUtils
import com.renrorel.coterie.ui.media.audio.AudioController2
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import java.util.TimeZone
import java.util.UUID

class RecordVideoActivity : AppCompatActivity() {

    /**
     * Created in onCreate; nothing may touch it before then.
     */
    lateinit var mediaUtils: MediaUtils

    /**
     * Background of the record button, whose cornerRadius expandBar and shrinkBar animate.
     */
    lateinit var gradientDrawable: GradientDrawable

    /**
     * Runs one ahead of the displayed time (see timerRunnable) and is reset to 0 after each take.
     */
    private var elapsedSeconds = 0

    private var isRecording = false

    private var isFlashOn = false

    /**
     * Set by onPause when a kept take should open the preview once the activity resumes.
     */
    private var resumeToVideo: Boolean = false


  companion object {
    /**
     * Opens the recorder for a result under PhotoPicker.recordVideoRequestCode and overrides the
     * transition with the two animation resources.
     */
    fun start(act: Activity, identifier: String) {
      val intent = Intent(act, RecordVideoActivity::class.java)
      intent.putExtra(IntentKeys.identifier, identifier)
      act.startActivityForResult(intent, PhotoPicker.recordVideoRequestCode)
      act.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

  }

  /**
   * Each kept take clears the list returned here and adds the new bean, so afterwards it holds
   * just that video.
   */
  private val videoBeans = PickHelper.selectedVideos()

  private val maxDurationSeconds = 60

  /**
   * Read from the launch intent on first use; an empty string if the extra is absent.
   */
  private val identifier: String by lazy {
    intent?.getStringExtra(IntentKeys.identifier) ?: ""
  }

  /**
   * Created with the activity on the main thread, so timer ticks and their view updates run there.
   */
  private val handler = Handler()

  private val timerRunnable = object : Runnable {
    override fun run() {
      // Checked before display, so the last value shown is 01:00 (counter 60); the next tick sees
      // 61 and ends the take.
      if (elapsedSeconds > maxDurationSeconds) {
        stopRecording()
        showLimitDialog()
        return
      }

      // Shows the count, then increments it: the first run shows 00:00 and leaves 1, and when
      // 00:03 is on screen the counter is already 4.
      findViewById<TextView>(ViewIds.id.time).text = formatTime(elapsedSeconds++)
      handler.postDelayed(this, 1000)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_record_video)

    replaceStatusBarHeight(findViewById<View>(ViewIds.id.statusBar))

    AudioController2.stop()
    FloatWindowManager.getInstance().hide()

    // Surface spans the screen width at a 16:9 portrait ratio; multiplying before dividing keeps
    // precision, e.g. width 1080 gives height 1920.
    findViewById<SurfaceView>(ViewIds.id.surface_view).layoutParams.width = screenWidth(this)
    findViewById<SurfaceView>(ViewIds.id.surface_view).layoutParams.height = screenWidth(this) * 16 / 9

    // Puts the surface above other media surfaces in the window; any exception is only logged and
    // setup continues.
    try {
      findViewById<SurfaceView>(ViewIds.id.surface_view).setZOrderMediaOverlay(true)
      findViewById<SurfaceView>(ViewIds.id.surface_view).holder.setFormat(PixelFormat.TRANSLUCENT)
    } catch (e: Exception) {
      e.printStackTrace()
    }

    if (isLongScreen(this)){
      findViewById<View>(ViewIds.id.bottom).layoutParams.height = dp2px(this, 90f)
    }

    findViewById<AppCompatImageView>(ViewIds.id.bar).setOnClickListener {
      if (isRecording) {
        // Stop recording
        stopRecording()

        // Because the counter leads the display by one, more than 3 means at least 00:03 was
        // shown; a tap at 00:02 (counter 3) is rejected.
        if (elapsedSeconds > 3) {
          val bean = mediaUtils.targetVideoBean

          // Subtracting one removes that lead: counter 4 gives a duration of 3 seconds.
          bean.duration = (elapsedSeconds - 1).toDouble()

          videoBeans.clear()
          videoBeans.add(bean)


          VideoFullActivity.start(
            this,
            identifier,
            mediaUtils.targetFilePath,
            VideoFullActivity.RECORD_SOURCE
          )
        } else {
          findViewById<TextView>(ViewIds.id.time).text = formatTime(0)
          ToastUtils.show(this, getStringRes(this, R.string.record_video_min_3))

          // Resets the display before discarding, so the next take starts from 00:00.
          mediaUtils.discardRecord()
        }

        elapsedSeconds = 0
      } else {
        // Start recording
        startRecording()
      }
    }

    findViewById<AppCompatImageView>(ViewIds.id.back).setOnClickListener {
      finish()
    }

    // The listeners above only read mediaUtils when tapped, so creating it after registering them
    // is enough.
    mediaUtils = MediaUtils(this)
    mediaUtils.setMediaType(1)
    mediaUtils.setSaveDir(AppStorage.mediaDir())
    mediaUtils.setFileName(UUID.randomUUID().toString() + ".mp4")
    mediaUtils.setSurfaceView(findViewById<SurfaceView>(ViewIds.id.surface_view))

    // Must come before expandBar below, which animates this drawable; the cast throws if the bar's
    // drawable is not a GradientDrawable.
    gradientDrawable = findViewById<AppCompatImageView>(ViewIds.id.bar).drawable as GradientDrawable

    // switch_camera
    findViewById<AppCompatImageView>(ViewIds.id.switch_camera).setOnClickListener {

        // Reads the camera side before switching: leaving the front camera re-enables flash, and
        // going to the front camera disables it.
        if (mediaUtils.isFrontCamera) {
          findViewById<AppCompatImageView>(ViewIds.id.switch_camera).setImageDrawable(getDrawableRes(this, R.drawable.svg_switch_camera))
          findViewById<AppCompatImageView>(ViewIds.id.switch_flash).setImageDrawable(getDrawableRes(this, R.drawable.svg_camera_flash_on))
          findViewById<AppCompatImageView>(ViewIds.id.switch_flash).isEnabled = true
        } else {
          findViewById<AppCompatImageView>(ViewIds.id.switch_camera).setImageDrawable(getDrawableRes(this, R.drawable.svg_self_camera))
          findViewById<AppCompatImageView>(ViewIds.id.switch_flash).setImageDrawable(getDrawableRes(this, R.drawable.svg_flash_not_enable))
          findViewById<AppCompatImageView>(ViewIds.id.switch_flash).isEnabled = false
        }

        mediaUtils.switchCamera()
    }


    // switch flash
    findViewById<AppCompatImageView>(ViewIds.id.switch_flash).setOnClickListener {
        mediaUtils.switchFlash()
        toggleFlash()
    }

    findViewById<TextView>(ViewIds.id.time).text = formatTime(0)

    // Sets the idle button shape and starts the blink; the dot is only made visible by
    // startRecording.
    expandBar()
    startDotBlink()
  }

  /**
   * Cancels pending ticks so elapsedSeconds freezes for the caller to read, then restores the
   * button and controls.
   */
  private fun stopRecording() {
    findViewById<AppCompatImageView>(ViewIds.id.dot).visibility = View.GONE

    mediaUtils.stopRecord()

    handler.removeCallbacks(timerRunnable) // Stop the timer

    expandBar()

    showControls()

    isRecording = false
  }

  /**
   * Fades the dot's alpha from 0 to 1 and back forever, one second each way, regardless of
   * recording state.
   */
  private fun startDotBlink() {
    val fadeOut = ObjectAnimator.ofFloat(findViewById<AppCompatImageView>(ViewIds.id.dot), "alpha", 0f, 1f)
    fadeOut.repeatMode = ObjectAnimator.REVERSE
    fadeOut.repeatCount = ObjectAnimator.INFINITE
    fadeOut.duration = 1000
    fadeOut.start()
  }


  /**
   * post runs the first tick without delay; hiding the controls keeps back, flash and camera
   * switch out of reach mid-recording.
   */
  private fun startRecording() {
    findViewById<AppCompatImageView>(ViewIds.id.dot).visibility = View.VISIBLE

    mediaUtils.startRecord()

    handler.post(timerRunnable) // Start the timer

    shrinkBar()

    hideControls()

    isRecording = true
  }

  /**
   * The icon is chosen from the state before the flip; starting from false, the first tap shows
   * the flash-off icon and sets the flag true.
   */
  private fun toggleFlash() {
    if (isFlashOn) {
      findViewById<AppCompatImageView>(ViewIds.id.switch_flash).setImageDrawable(getDrawableRes(this, R.drawable.svg_camera_flash_on))
    } else {
      findViewById<AppCompatImageView>(ViewIds.id.switch_flash).setImageDrawable(getDrawableRes(this, R.drawable.svg_camera_flash_off))
    }
    isFlashOn = !isFlashOn
  }

  private fun hideControls() {
    findViewById<AppCompatImageView>(ViewIds.id.back).visibility = View.GONE
    findViewById<AppCompatImageView>(ViewIds.id.switch_flash).visibility = View.GONE

    // switch camera
    findViewById<AppCompatImageView>(ViewIds.id.switch_camera).visibility = View.GONE
  }

  private fun showControls() {
    findViewById<AppCompatImageView>(ViewIds.id.back).visibility = View.VISIBLE
    findViewById<AppCompatImageView>(ViewIds.id.switch_flash).visibility = View.VISIBLE

    // switch camera
    findViewById<AppCompatImageView>(ViewIds.id.switch_camera).visibility = View.VISIBLE
  }

  /**
   * Not cancelable, so the user must pick: negative discards the take and resets the clock,
   * positive keeps it and opens the preview.
   */
  private fun showLimitDialog() {
    val dialog = AskDialog.newInstance()
    dialog.isCancelable = false
    dialog.title(
            getStringRes(this, R.string.stop_record_video)
    )
    dialog.content(getStringRes(this, R.string.record_video_limit))
    dialog.negative {
      elapsedSeconds = 0
      findViewById<TextView>(ViewIds.id.time).text = formatTime(0)
      mediaUtils.discardRecord()
    }
    dialog.positive {
      val bean = mediaUtils.targetVideoBean

      // The timer stopped one tick past the limit, so the duration is pinned to the 60-second cap
      // instead of taken from the counter.
      bean.duration = maxDurationSeconds.toDouble()

      videoBeans.clear()
      videoBeans.add(bean)

      elapsedSeconds = 0


      VideoFullActivity.start(
              this,
              identifier,
              mediaUtils.targetFilePath,
              VideoFullActivity.RECORD_SOURCE
      )
    }
    dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
  }

  /**
   * SimpleDateFormat is not thread-safe, so a new instance per call keeps each tick independent.
   */
  private fun formatTime(seconds: Int): String {
    val simpleDateFormat = java.text.SimpleDateFormat("mm:ss")
    // Elapsed time, not a wall-clock time: keep the zone offset out of the minutes
    simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")

    // The value is read as epoch milliseconds; in UTC, 75 seconds gives 01:15. mm:ss wraps each
    // hour, far beyond the 60-second cap.
    return simpleDateFormat.format(seconds * 1000)
  }

  /**
   * Idle shape: radius from 12 dp to a raw 200 and full scale over 200 ms, always animating from
   * these fixed start values.
   */
  private fun expandBar() {
    val cornerRadiusAnimator = ObjectAnimator.ofFloat(gradientDrawable, "cornerRadius", dp2px(this, 12f).toFloat(), 200f)
    cornerRadiusAnimator.duration = 200
    cornerRadiusAnimator.start()

    findViewById<AppCompatImageView>(ViewIds.id.bar).animate().scaleX(1f).scaleY(1f).apply {
      duration = 200
      start()
    }
  }

  /**
   * Recording shape: radius from 200 back to 12 dp and scale to 60 percent over 300 ms.
   */
  private fun shrinkBar() {
    val cornerRadiusAnimator = ObjectAnimator.ofFloat(gradientDrawable, "cornerRadius", 200f, dp2px(this, 12f).toFloat())
    cornerRadiusAnimator.duration = 300
    cornerRadiusAnimator.start()

    findViewById<AppCompatImageView>(ViewIds.id.bar).animate().scaleX(0.6f).scaleY(0.6f).apply {
      duration = 300
      start()
    }
  }

  /**
   * Applies the button's three-second rule, but instead of starting the preview while paused it
   * sets resumeToVideo for onResume.
   */
  override fun onPause() {
    super.onPause()

    if (isRecording) {
      stopRecording()

      if (elapsedSeconds > 3) {
        val bean = mediaUtils.targetVideoBean

        bean.duration = (elapsedSeconds - 1).toDouble()

        videoBeans.clear()
        videoBeans.add(bean)

        resumeToVideo = true
      } else {
        findViewById<TextView>(ViewIds.id.time).text = formatTime(0)

        mediaUtils.discardRecord()
      }

      elapsedSeconds = 0
    }
  }

  /**
   * Clearing the flag after launching keeps a later resume from opening the preview again.
   */
  override fun onResume() {
    super.onResume()

    if (resumeToVideo) {
      VideoFullActivity.start(
              this,
              identifier,
              mediaUtils.targetFilePath,
              VideoFullActivity.RECORD_SOURCE
      )

      resumeToVideo = false
    }
  }

  /**
   * Clears the flag, releases the recorder and cancels the timer, then the default back handling
   * runs; finish repeats these steps.
   */
  override fun onBackPressed() {
    isRecording = false

    mediaUtils.release()
    handler.removeCallbacks(timerRunnable)

    super.onBackPressed()
  }

  /**
   * Any cancelled result discards the current take and resets the clock for a new attempt; a
   * non-cancelled result for the recorder's request code closes with RESULT_OK.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (resultCode == Activity.RESULT_CANCELED) {
      mediaUtils.discardRecord()

      findViewById<TextView>(ViewIds.id.time).text = formatTime(0)

      return
    }

    if (requestCode == PhotoPicker.recordVideoRequestCode) {
      setResult(RESULT_OK)
      finish()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  /**
   * Every exit through finish releases the recorder and removes pending ticks, so the timer stops
   * with the screen.
   */
  override fun finish() {
    isRecording = false

    mediaUtils.release()
    handler.removeCallbacks(timerRunnable)

    super.finish()
  }
}
