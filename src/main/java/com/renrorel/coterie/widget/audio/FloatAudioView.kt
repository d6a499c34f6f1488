/*
 * Floating mini-player that shows one AttachmentAudio's avatar and circular progress, and drives
 * AudioController2 from its play/pause, close and body taps. The companion object keeps a single
 * instance and the showing flag, which is also cleared by CloseClickListener; the flag is set on
 * binding and cleared on close or detach. Callers push state in: syncWithAudio binds a new audio
 * and makes the view visible, and updateProgress, resetProgress and the icon methods refresh the
 * controls as playback goes on. While attached, it listens on EventBus for LiveEvent.
 */
package com.renrorel.coterie.widget.audio

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.R
import com.renrorel.coterie.common.permission.AVCallFloatView
import com.renrorel.coterie.extension.isValidClick
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent
import com.renrorel.coterie.ui.media.audio.AudioController2
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FloatAudioView(context: Context) : AVCallFloatView(context) {

    private val floatLayoutParams by lazy {
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        private var vInstance: FloatAudioView? = null
        var showing: Boolean = false
        /**
         * The first caller's context creates the kept instance, and later calls return it whatever
         * context they pass; coterieViewModel casts that first context to AppCompatActivity, so it
         * must be one.
         */
        fun getInstance(context: Context): FloatAudioView {
            vInstance = vInstance ?: FloatAudioView(context)
            return vInstance!!
        }

    }

    private lateinit var floatView: View
    internal var audio: AttachmentAudio? = null
        private set
    private var viewWidth: Int = 0
    private val touchSlop: Int

    init {
        val configuration = ViewConfiguration.get(context.applicationContext)
        touchSlop = configuration.scaledTouchSlop

        // Stays hidden until syncWithAudio makes it visible.
        setVisible(false)
        initViews()
    }

    internal val coterieViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(CoterieViewModel::class.java)
    }

    /**
     * Leaving the window also stops playback and unsubscribes, pairing with the registration in
     * onAttachedToWindow.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        showing = false
        AudioController2.stop()
        EventBus.getDefault().unregister(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun closeFloat(event: LiveEvent) {
        // Simulates a tap on close, so the same CloseClickListener path runs whenever a live event
        // that is not audio is showing.
        if (event.isShowing && event.type != "audio") {
            findViewById<FrameLayout>(R.id.floatCloseLayout).performClick()
        }
    }

    private fun initViews() {
        floatView = LayoutInflater.from(context).inflate(R.layout.widget_view_float_audio_view, null)
        addView(floatView, floatLayoutParams)
        // Only taps that pass isValidClick act: playing audio is paused, otherwise the bound audio
        // resumes from its stored progress.
        findViewById<FrameLayout>(R.id.floatActionLayout).setOnClickListener {
            if (it.isValidClick()) {
                if (AudioController2.isPlaying()) {
                    AudioController2.pause()
                } else {
                    audio?.let { a ->
                        AudioController2.play(a, a.progress.toLong())
                    }
                }
            }
        }
        findViewById<FrameLayout>(R.id.floatCloseLayout).setOnClickListener(CloseClickListener)
        findViewById<LinearLayout>(R.id.floatAudioLayout).setOnClickListener(AudioLayoutClickListener(this))

    }

    private fun bindAudio(attachmentAudio: AttachmentAudio) {
        showing = true
        audio = attachmentAudio
        GlideLoader.with(context.applicationContext)
                .load(audio?.avatar)
                .transform(e())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(findViewById<AppCompatImageView>(R.id.float_user_thumb))
        viewWidth = floatView.width
    }

    /**
     * The pause icon hides the close button and the play icon shows it, so a visible close button
     * marks the not-playing state.
     */
    fun showPauseIcon() {
        findViewById<AppCompatImageView>(R.id.audioAction).setImageResource(R.drawable.float_pause)
        findViewById<FrameLayout>(R.id.floatCloseLayout).setVisible(false)
    }

    fun showPlayIcon() {
        findViewById<AppCompatImageView>(R.id.audioAction).setImageResource(R.drawable.float_play)
        findViewById<FrameLayout>(R.id.floatCloseLayout).setVisible(true)
    }

    fun updateProgress(time: Double) {
        audio?.let {
            // If the play-state controls are still up when progress arrives, the pause icon
            // replaces them on the main thread after 200 ms.
            val b = findViewById<FrameLayout>(R.id.floatCloseLayout).visibility == View.VISIBLE
            if (b) {
                GlobalScope.launch(Dispatchers.Main) {
                    delay(200L)
                    showPauseIcon()
                }
            }
            it.progress = time
            // time is divided by duration times 1000; for a duration of 60 and a time of 15000,
            // the circle fills 0.25.
            val toFloat = (time / (it.duration * 1000)).toFloat()
            findViewById<CircleProgressView>(R.id.float_progress).setProgress(toFloat)
        }
    }

    fun resetProgress() {
        // Back to the play icon, and the stored progress goes to zero so the next play starts from
        // the beginning.
        showPlayIcon()
        audio?.let {
            it.progress = 0.0
            findViewById<CircleProgressView>(R.id.float_progress).setProgress(0f)
        }
    }

    fun syncWithAudio(attachmentAudio: AttachmentAudio, syncUI: Boolean) {
        // Rebinding happens only when the id differs, so the same id keeps the existing object and
        // its accumulated progress.
        if (audio != null) {
            if (audio!!.id != attachmentAudio.id) {
                bindAudio(attachmentAudio)
            }
        } else {
            bindAudio(attachmentAudio)
        }
        LogUtils.log("syncUI lastSync = $syncUI")
        setVisible(true)

        // Uses the passed audio's own progress with the same ratio as updateProgress and shows the
        // play icon.
        if (syncUI) {
            showPlayIcon()
            findViewById<CircleProgressView>(R.id.float_progress).setProgress((attachmentAudio.progress / (attachmentAudio.duration * 1000)).toFloat())
        }
    }

    fun hide() {
        setVisible(false)
    }
}
