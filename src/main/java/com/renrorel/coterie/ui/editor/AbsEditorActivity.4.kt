package com.renrorel.coterie.ui.editor

import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.drawableOf as getCompatDrawable
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.media.audio.AudioRecordFinishEvent
import com.renrorel.coterie.ui.media.audio.MediaViewAttachEvent
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class AbsEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.EditorCallbacks.ImageCallback,
    KoalaRichEditorView.EditorCallbacks.AudioCallback,
    KoalaRichEditorView.EditorCallbacks.VideoCallback,
    KoalaRichEditorView.EditorCallbacks.TextCallback,
    KoalaRichEditorView.EditorCallbacks.FocusCallback,
    KoalaRichEditorView.EditorCallbacks.SelectionCallback, CoroutineScope {

    protected var editorReady: Boolean = false
    protected var isFullScreen = false

    protected var captureFileName: String? = null
    protected var dirty: Boolean = false
    protected var pendingData: Any? = null
    private var currentSpan: KoalaEditTextView.SpanHolder.Span? = null
    protected var contentChanged: Boolean = false
    protected var cursorIndex = 0
    protected var blockEnd: Int = 0
    private var selectionRange: Pair<Int, Int>? = null
    protected var fileIndex = 0
    protected var audioCount = 0
    protected var audioIndex = 0
    protected var currentEditorIndex = 0

    private var _confirmDialog: AskDialog? = null
    protected lateinit var dropDraftDialog: AskDialog

    private val videoDialog by lazy { AskDialog() }

    /**
     * This is a plain Job, not a SupervisorJob, so one failing child coroutine cancels the whole
     * scope and its siblings.
     */
    private val job = Job()

    /**
     * Every coroutine launched from this activity runs on the main thread and is tied to job, so
     * onDestroy cancels all of them at once.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun finish() {
        super.finish()
        // This must follow super.finish() so the slide-down animation is used for the exit.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    /**
     * Order matters: the editor must be released before setContentView swaps out the view tree
     * that holds it, and the job is cancelled only after that cleanup has run.
     */
    override fun onDestroy() {
        showLoading(false)

        deleteCaptureFile()
        DraftManager.clear()
        releaseEditorState()
        // The editor view may be absent, so release() is called only when it is found.
        if (findViewById<KoalaRichEditorView>(ViewIds.id.editor) != null)
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).release()
        setContentView(R.layout.layout_null)
        job.cancel()
        super.onDestroy()
    }

    /**
     * This is delivered on the main thread because the handler can insert into the editor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioRecordFinishEvent(event: AudioRecordFinishEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AudioRecordFinishEvent $event")
        if (!onAudioEvent(event)) insertAudio(event.audio)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun mediaViewAttachEvent(event: MediaViewAttachEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} MediaViewAttachEvent $event")

        // While the editor is busy the button states are left unchanged until the next attach
        // event.
        if (isEditorBusy()) return
        // Grey out each media button once the editor holds its maximum of that media type
        if (findViewById<KoalaRichEditorView>(ViewIds.id.editor).getImageCount() >= 50) {
            findViewById<AppCompatImageView>(ViewIds.id.image).background =
                    getCompatDrawable(this, R.drawable.svg_font_image_disable)
        } else {
            findViewById<AppCompatImageView>(ViewIds.id.image).background =
                    getCompatDrawable(this, R.drawable.svg_font_image)
        }
        // Only one audio clip is allowed, so the button is disabled as soon as one is present.
        if (findViewById<KoalaRichEditorView>(ViewIds.id.editor).getAudioCount() >= 1) {
            findViewById<AppCompatImageView>(ViewIds.id.audio).background =
                    getCompatDrawable(this, R.drawable.svg_font_audio_disable)
        } else {
            findViewById<AppCompatImageView>(ViewIds.id.audio).background =
                    getCompatDrawable(this, R.drawable.svg_font_audio)
        }

        if (findViewById<KoalaRichEditorView>(ViewIds.id.editor).getVideoCount() >= 10) {
            findViewById<AppCompatImageView>(ViewIds.id.video).background =
                    getCompatDrawable(this, R.drawable.svg_font_video_disable)
        } else {
            findViewById<AppCompatImageView>(ViewIds.id.video).background =
                    getCompatDrawable(this, R.drawable.svg_font_video)
        }
    }

}
