/*
 * Lets a member compose a punch note for a space activity in a coterie, either as a new note or,
 * when a TOPIC_ID extra is present, as an edit of an existing one. onCreate sets up the
 * banned-user tip, the title bar and the font menu. loadActivityDetail then fetches the activity;
 * its text, audio, image and video counts become the editor hint and the publish checks, and the
 * saved draft or the existing topic is loaded into the rich editor. initViews zips the selected
 * normal labels, the attachments grouped by kind and the editor HTML into one request, sends it as
 * an update or as a new note on the io scheduler, deletes the draft and finishes with an event.
 * onBeforeSave copies local files into the draft folder and zips the same three parts into a
 * DraftNote that topicModel stores; spaceActivity, fileAttachments, pendingData and mEditorHint
 * are the state these paths share.
 */
package com.renrorel.coterie.ui.editor

import android.view.View
import android.widget.RelativeLayout
import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.PunchNoteRequestModel
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Function3
import io.reactivex.Observable as r
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import retrofit2.Response
import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.screenWidth
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.db.DraftNote
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.dpToPx as pxOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.event.FinishPunchNoteEvent
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.KoalaAudioView
import com.renrorel.coterie.ui.editor.main.KoalaFileView
import com.renrorel.coterie.ui.editor.main.KoalaImageView
import com.renrorel.coterie.ui.editor.main.KoalaVideoView
import com.renrorel.coterie.ui.editor.main.MentionUser
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.SpaceActivityEvent
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.Config
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.io.File
import kotlin.Deprecated
import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import kotlin.properties.Delegates

/**
 * The activity is also the layout change listener of its inflated root view; see onLayoutChange.
 */
class EditorPNoteActivity : AbsEditorActivity(), View.OnLayoutChangeListener {
    /**
     * Starts as the SPACE_ACTIVITY extra and is replaced by the server copy in loadActivityDetail.
     * Its textCount, audioCount, imageCount and videoCount drive updateEditorHint, the publish
     * checks and onEditorIdle. Its subject decides whether the punch title bar is shown.
     */
    private var spaceActivity: SpaceActivity? = null

    private var typeEditorExtModel: TypeEditorExtModel? = null

    /**
     * Empty when the TOPIC_ID extra is absent. A non-empty id means an existing note is being
     * edited: the topic is loaded instead of the draft, initViews updates instead of creating, and
     * the back key offers dropDraftDialog.
     */
    private val serverTopicId by lazy {
        this.intent.getStringExtra(IntentKeys.TOPIC_ID) ?: ""
    }

    /**
     * Each assignment goes through HintProperty, which writes the value into the editor view.
     */
    private var hint: String? by HintProperty(null, null, this)

    /**
     * Shows every new hint in the rich editor
     */
    class HintProperty(
            private val owner: Any?,
            initialValue: String?,
            private val activity: EditorPNoteActivity
    ) : ObservableProperty<String?>(initialValue) {
        // Runs after every assignment, also when the new value equals the old one, and hands the
        // value to the editor's setHint.
        override fun afterChange(property: KProperty<*>, oldValue: String?, newValue: String?) {
            (activity.findViewCached(ViewIds.id.editor) as KoalaRichEditorView).setHint(newValue)
        }
    }

    /**
     * Chooses the hint by typeEditorExtModel's note type: "1" gives the sign-in success text, "2"
     * gives the auto-end tip, and any other value gives the recorded-times tip. For example, a
     * null typeEditorExtModel makes noteType() null and selects the third string.
     */
    private fun refreshEditorHint(spaceActivity: SpaceActivity) {
        hint = when (typeEditorExtModel?.noteType()) {
            "1" -> getString(R.string.editor_title_default_sign_in_success_hint)
            "2" -> getString(R.string.editor_title_auto_end_tip_2)
            else -> getString(R.string.editor_title_auto_recode_times_tip)
        }
    }

    /**
     * Registers the draft observer first, then requests the draft by activity id. A found draft
     * becomes pendingData, which initViews deletes after publishing, and RichTextParser.showDraft
     * renders its content, tags and attachments. With no draft, the editor starts with the current
     * label selected.
     */
    private fun loadDraft() {
        topicModel.getDraftNote().observe(this, Observer { draftNote ->
            draftNote?.let {
                this@EditorPNoteActivity.pendingData = it
                val content = it.content
                // The TypeToken keeps the generic element type, so Gson builds Label objects
                // rather than maps; a null tags string yields null.
                val tags = Gson().fromJson<MutableList<Label>>(
                    it.tags,
                    object : TypeToken<MutableList<Label>>() {}.type
                )
                val attachments = Gson().fromJson<Att>(
                    it.attachments,
                    object : TypeToken<Att>() {}.type
                )
                findViewById<KoalaRichEditorView>(ViewIds.editor).run {
                    RichTextParser.showDraft(
                        this@EditorPNoteActivity,
                        this,
                        content,
                        attachments,
                        tags,
                        this@EditorPNoteActivity.label
                    )
                }
            } ?: run {
                // Reached when the LiveData delivers null.
                label?.let { label ->
                    setSelectedLabels(mutableListOf(label))
                }
            }
        })

        // Only a non-empty activityId triggers the draft request. An empty id preselects the label
        // directly, and a null activityId does neither.
        val extModel = this.mTypeEditorExtModel
        extModel?.let { model ->
            model.activityId?.let { activityId ->
                if (activityId.isNotEmpty()) {
                    topicModel.loadDraftNote(activityId)
                } else {
                    label?.let { label ->
                        setSelectedLabels(mutableListOf(label))
                    }
                }
            }
        }
    }

    /**
     * Shows the loading indicator and then needs a coterie id. Without one it hides the indicator,
     * shows an error toast and returns before anything is observed. Otherwise the topic observer
     * renders the result through RichTextParser.showTopic, and the request is bound to this
     * activity's lifecycle.
     */
    private fun loadTopic() {
        this.showLoadingDefault(true)

        // 获取 coterie
        val coterieId = coterie?.identifier ?: run {
            showLoadingDefault(false)
            ToastUtils.show(this, stringOf(R.string.coterie_info_error))
            return
        }

        topicModel.getTopic().observe(this, Observer { t ->
            findViewById<KoalaRichEditorView>(ViewIds.editor).run {
                RichTextParser.showTopic(this@EditorPNoteActivity, this, t)
            }
        })

        topicModel.loadTopic(
            coterieId,
            this.serverTopicId
        ).apply {
            RequestHelper.bindLifecycle(this, this@EditorPNoteActivity)
        }
    }

    /**
     * The returned id list keeps the order of the input labels.
     */
    object LabelIdMapper : Function<List<Label>, List<String>> {
        override fun apply(t: List<Label>): List<String> = t.map { label -> label.id }
    }

    /**
     * Sends an UploadPunchNoteObject for the model's activity; with no coterie, the coterie id is
     * an empty string.
     */
    class PunchNoteTopicRequest(val model: TypeEditorExtModel, val editor: EditorPNoteActivity) : Function<UploadPunchNoteObject, r<Response<Topic>>> {
        override fun apply(t: UploadPunchNoteObject): r<Response<Topic>> {
            val coterie = editor.coterie?.identifier ?: ""
            val activityId = model.activityId()
            return PunchReq.uploadPunchNote(coterie, activityId, t)
        }
    }

    /**
     * Sends the given request as an update for the model's activity.
     */
    class PunchNoteSender(val model: TypeEditorExtModel) : Function<PunchNoteRequestModel, r<Response<Topic>>> {
        override fun apply(t: PunchNoteRequestModel): r<Response<Topic>> {
            return PunchReq.updatePunchNote(model.activityId(), t)
        }
    }

    /**
     * Combines the zipped label ids (t1), attachments (t2) and content (t3) with the model's note
     * type, the constructor's s and the subject id. The argument order is the same one
     * createPunchNote uses.
     */
    class PunchNoteZipper(val model: TypeEditorExtModel, val s: String)
        : Function3<List<String>, UploadAttachmentObject.Companion.Att, String, UploadPunchNoteObject> {
        override fun apply(t1: List<String>, t2: UploadAttachmentObject.Companion.Att, t3: String): UploadPunchNoteObject {
            val noteType = model.noteType()
            val punchType = model.subjectId()
            return UploadPunchNoteObject(noteType, s, punchType, t3, t1, t2)
        }
    }

    /**
     * Writes the throwable's message under the tag rxjava2.0; a null message is logged as the text
     * null.
     */
    internal object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            logError(t)
        }

        private fun logError(it: Throwable) {
            LogUtils.log("rxjava2.0", it.message.toString())
        }
    }

    /**
     * Passed as the error handler so that a failed subject request ends without RxJava raising
     * OnErrorNotImplementedException; the title bar then stays as it was.
     */
    internal object SubjectErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ignoreError(t)
        }

        private fun ignoreError(it: Throwable) {

        }
    }

    /**
     * Takes over a loaded SpaceActivity and stores it. For note type "1" with a punch date, it
     * looks up that date's subject and shows the punch title bar once the subject arrives. For
     * other types, it shows the bar if the activity already has a subject. It then refreshes the
     * hint and loads the topic or the draft.
     */
    class SpaceActivityConsumer(val outer: EditorPNoteActivity) : Consumer<SpaceActivity> {
        override fun accept(t: SpaceActivity) {
            onSpaceActivityLoaded(t)
        }

        private fun onSpaceActivityLoaded(it: SpaceActivity) {
            outer.spaceActivity = it

            // For note type "1" with a punch date, a coterie id is required: the !! on the coterie
            // identifier throws NullPointerException otherwise.
            outer.typeEditorExtModel?.also { model ->
                if (model.noteType() == "1") {
                    // Fetch the subject for the punch date
                    model.punchDate()?.also { date ->
                        val disposable = PunchReq.getSubjectByDate(outer.coterie?.identifier!!, model.activityId(), DateUtils.formatDate(date.toLong()))
                                .compose(RequestHelper.ioMain())
                                .compose(RequestHelper.handleResult(outer.coterie?.identifier!!, true))
                                .subscribe(Consumer<Subject> { subject ->
                                    model.setSubjectId(subject.id)
                                    // The subject id on the model and the subject on the activity
                                    // are set together from the same response.
                                    outer.spaceActivity?.subject = subject

                                    (outer.findViewCached(ViewIds.id.editorTitlePunch) as RelativeLayout).visibility = View.VISIBLE
                                }, SubjectErrorConsumer)
                        RequestHelper.bindLifecycle(disposable, outer)
                    }
                } else {
                    if (outer.spaceActivity?.subject != null) {
                        (outer.findViewCached(ViewIds.id.editorTitlePunch) as RelativeLayout).visibility = View.VISIBLE
                    }
                }
            }

            outer.spaceActivity?.also {
                outer.refreshEditorHint(it)
            }

            // Same choice as in loadActivityDetail: a server topic id loads the topic, otherwise
            // the draft is loaded.
            if (outer.serverTopicId.isNotEmpty()) {
                outer.loadTopic()
            } else {
                outer.loadDraft()
            }
        }
    }

    /**
     * Read on first use from the EXT_MODEL extra. The cast to a non-null type throws if the extra
     * is missing or of another type. loadDraft, initViews and onBeforeSave use this model.
     */
    private val mTypeEditorExtModel by lazy {
        this.intent.getSerializableExtra(IntentKeys.EXT_MODEL) as TypeEditorExtModel
    }

    /**
     * Set in onCreate before onEditorIdle runs; onEditorIdle then keeps the publish button
     * disabled.
     */
    private var userBanned = false

    /**
     * The order of steps matters. userBanned must be known before onEditorIdle runs.
     * loadActivityDetail comes last because its callback writes the hint and the editor content
     * into views that the earlier steps set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated without a parent and then set as the content view, so rootView is the inflated
        // layout itself.
        LayoutInflater.from(this).inflate(R.layout.activity_editor, null, false)
            .apply { setContentView(this) }.let { rootView ->

                findViewById<AppCompatTextView>(ViewIds.tips).apply {
                    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(colorOf(R.color.colorWarn)))
                }

                // Size changes of the whole layout, such as the keyboard opening, reach
                // onLayoutChange.
                rootView.addOnLayoutChangeListener(EditorPNoteActivity@ this)

                // A missing coterie looks up the empty id.
                CoterieStore.getCoterie(coterie?.identifier ?: "")?.apply {
                    me?.apply {
                        ban_end_ts?.let { time ->
                            DateUtils.formatBanEnd(time).let { s ->
                                if (s == "forever") {
                                    findViewById<AppCompatTextView>(ViewIds.tips).text =
                                        stringOf(R.string.ban_user_forever)
                                } else {
                                    findViewById<AppCompatTextView>(ViewIds.tips).text =
                                        resources.getString(R.string.ban_user_time, s)
                                }
                            }
                            userBanned = true
                        }
                    }

                }

                // The tip is shown only to a banned user.
                findViewById<AppCompatTextView>(ViewIds.tips).visibility = if (userBanned) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                setupPunchThemeMode()

                initLabel()

                setupFontMenu()


                onEditorIdle()

                loadActivityDetail()
            }
    }

    /**
     * Takes the SPACE_ACTIVITY extra first, so spaceActivity is set even if the request fails; the
     * cast throws if the extra is missing. The detail request then replaces it, rebuilds the hint
     * and loads the draft or the topic. Because the error consumer is empty, a failed request
     * loads neither.
     */
    private fun loadActivityDetail() {
        this.intent.getSerializableExtra(IntentKeys.SPACE_ACTIVITY).let {
            spaceActivity = (it as SpaceActivity)
        }

        PunchReq.run {
            // Because run is inline, this return leaves loadActivityDetail, so no request is made
            // without a coterie id.
            val coterieId = coterie?.identifier ?: return
            activityDetail(coterieId, spaceActivity?.id ?: "")
                .compose(RequestHelper.applySchedulers())
                .compose(RequestHelper.handleError(coterieId))
                .subscribe(Consumer { activity ->
                    spaceActivity = activity
                    updateEditorHint(activity)
                    if (serverTopicId.isEmpty()) {
                        loadDraft()
                    } else {
                        loadTopic()
                    }
                }, Consumer { }).apply {
                    RequestHelper.bindLifecycle(this, this@EditorPNoteActivity)
                }
        }
    }

    /**
     * Builds the requirement text from the activity's counts, comparing each count's text with
     * "0". Example: textCount 50, audio 0, image 3 and video 2 give the least-count sentence for
     * 50. Since two media kinds are required, prompt_01 follows, then image, the and word, and
     * video. With only images required and no text count, the result is prompt_02 followed by
     * image.
     */
    private fun updateEditorHint(spaceActivity: SpaceActivity) {
        var text = StringBuilder()
        if (spaceActivity.textCount.toString() != "0") {
            text.append(
                String.format(
                    stringOf(R.string.text_least_count),
                    spaceActivity.textCount
                )
            )
        }
        var count = 0
        if (spaceActivity.audioCount.toString() != "0") {
            count++
        }

        if (spaceActivity.imageCount.toString() != "0") {
            count++
        }

        if (spaceActivity.videoCount.toString() != "0") {
            count++
        }

        text = text.apply {
            if (count > 1) {
                val theMinOfText = if (spaceActivity.textCount.toString() != "0") {
                    stringOf(R.string.text_punch_note_prompt_01)
                } else {
                    stringOf(R.string.text_punch_note_prompt_02)
                }
                val theMinOfAudio = if (spaceActivity.audioCount.toString() != "0") {
                    // Separator after the audio word. When image and video are both required it is
                    // the ideographic comma; when neither is required it is a space; when exactly
                    // one is required it is the and word.
                    stringOf(R.string.record).plus(
                        if ((spaceActivity.imageCount.toString() != "0") &&
                            (spaceActivity.videoCount.toString() != "0")
                        ) {
                            "、"
                        } else if ((spaceActivity.imageCount.toString() == "0") &&
                            (spaceActivity.videoCount.toString() == "0")
                        ) {
                            " "
                        } else {
                            stringOf(R.string.and)
                        }
                    )
                } else {
                    ""
                }

                val theMinOfImage = if (spaceActivity.imageCount.toString() != "0") {
                    stringOf(R.string.image).plus(
                        if (spaceActivity.videoCount.toString() != "0") {
                            stringOf(R.string.and)
                        } else {
                            ""
                        }
                    )
                } else {
                    ""
                }

                val theMinOfVideo = if (spaceActivity.videoCount.toString() != "0") {
                    stringOf(R.string.video)
                } else {
                    ""
                }

                append(theMinOfText).append(theMinOfAudio).append(theMinOfImage).append(theMinOfVideo)
            } else if (count == 1) {
                val theMinOfText = if (spaceActivity.textCount.toString() != "0") {
                    stringOf(R.string.text_punch_note_prompt_03)
                } else {
                    stringOf(R.string.text_punch_note_prompt_02)
                }
                val theMinOfAudio = if (spaceActivity.audioCount.toString() != "0") {
                    stringOf(R.string.record)
                } else {
                    ""
                }

                val theMinOfImage = if (spaceActivity.imageCount.toString() != "0") {
                    stringOf(R.string.image)
                } else {
                    ""
                }

                val theMinOfVideo = if (spaceActivity.videoCount.toString() != "0") {
                    stringOf(R.string.video)
                } else {
                    ""
                }

                append(theMinOfText).append(theMinOfAudio).append(theMinOfImage).append(theMinOfVideo)
            } else {
                // No media required. An empty builder, meaning there is no text count either,
                // becomes select_choice; otherwise only the least-count sentence remains.
                if (isEmpty()) {
                    stringOf(R.string.select_choice)
                } else {
                    ""
                }.let { prompt ->
                    append(prompt)
                }

            }
        }

        // Assigning runs the mEditorHint delegate, which puts the text into the editor view.
        mEditorHint = text.toString()
    }

    /**
     * finish() does not stop this method, so the view setup below still runs and onCreate
     * continues afterwards.
     */
    private fun setupPunchThemeMode() {
        if (coterie?.identifier.isNullOrEmpty()) {
            ToastUtils.show(this, stringOf(R.string.coterie_info_error))
            finish()
        }

        findViewById<AppCompatTextView>(ViewIds.publish).apply {
            text = stringOf(R.string.punch)
        }

        // 设置编辑器标题
        findViewById<AppCompatTextView>(ViewIds.editor_title).apply {
            text = stringOf(R.string.editor_punch_note)
        }

        // 17 dp is converted to pixels and applied in pixel units, so the system font scale does
        // not change it.
        findViewById<AppCompatTextView>(ViewIds.editor_title).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            pxOf(17f).toFloat()
        )

        findViewById<EmojiAppCompatTextView>(ViewIds.identifier).apply {
            visibility = View.GONE
        }

        findViewById<AppCompatTextView>(ViewIds.tvPunchThemeDate).apply {
            visibility = View.GONE
        }

        findViewById<AppCompatTextView>(ViewIds.tvPunchThemeText).apply {
            text = stringOf(R.string.punch_today_theme)
        }

        // Publish, cancel and the punch title bar get the listeners defined further below.
        findViewById<AppCompatTextView>(ViewIds.publish).setOnClickListener(publishClickListener)
        findViewById<RelativeLayout>(ViewIds.cancel).setOnClickListener(cancelClickListener)
        findViewById<RelativeLayout>(ViewIds.editorTitlePunch).setOnClickListener(titlePunchClickListener)
    }

    /**
     * Gives the font menu its icons and click listeners and connects the rich editor's callbacks
     * to this activity. more_container is made INVISIBLE, which keeps its space in the row. The
     * whole font_menu starts one screen width to the right, outside the visible area.
     */
    private fun setupFontMenu() {
        // 图片
        findViewById<AppCompatImageView>(ViewIds.image).background = drawableOf(R.drawable.svg_font_image)
        // 视频
        findViewById<AppCompatImageView>(ViewIds.video).background = drawableOf(R.drawable.svg_font_video)
        // 音频
        findViewById<AppCompatImageView>(ViewIds.audio).background = drawableOf(R.drawable.svg_font_audio)
        // 文件
        findViewById<AppCompatImageView>(ViewIds.file).background = drawableOf(R.drawable.svg_file)
        // 链接
        findViewById<AppCompatImageView>(ViewIds.link).background = drawableOf(R.drawable.svg_editor_link)
        // 更多
        findViewById<LinearLayout>(ViewIds.more_container).apply {
            visibility = View.INVISIBLE
        }
        findViewById<View>(ViewIds.menu_cover).setOnClickListener(coverClickListener)
        findViewById<LinearLayout>(ViewIds.font_icon_container).setOnClickListener(fontIconClickListener)

        findViewById<LinearLayout>(ViewIds.font_menu).apply {
            translationX = screenWidth(this@EditorPNoteActivity).toFloat()
        }

        // 图片
        findViewById<LinearLayout>(ViewIds.image_container).setOnClickListener(imageClickListener)

        // 视频
        findViewById<LinearLayout>(ViewIds.video_contain).setOnClickListener(videoClickListener)

        // 语音
        findViewById<LinearLayout>(ViewIds.audio_contain).setOnClickListener(audioClickListener)

        // 附件
        findViewById<LinearLayout>(ViewIds.file_container).setOnClickListener(fileClickListener)

        // 链接
        findViewById<LinearLayout>(ViewIds.link_container).setOnClickListener(linkClickListener)

        // 打开第二排图标
        findViewById<LinearLayout>(ViewIds.more_container).setOnClickListener(moreClickListener)

        // 标题1
        findViewById<LinearLayout>(ViewIds.h1_container).setOnClickListener(h1ClickListener)

        // 标题2
        findViewById<LinearLayout>(ViewIds.h2_container).setOnClickListener(h2ClickListener)

        findViewById<LinearLayout>(ViewIds.gravity_container).setOnClickListener(gravityClickListener)

        // 粗体
        findViewById<LinearLayout>(ViewIds.bold_container).setOnClickListener(boldClickListener)

        // 引用
        findViewById<LinearLayout>(ViewIds.block_quote_container).setOnClickListener(blockQuoteClickListener)

        // 正文
        findViewById<LinearLayout>(ViewIds.paragraph_container).setOnClickListener(paragraphClickListener)

        findViewById<KoalaRichEditorView>(ViewIds.editor).setOnEditTextChangedListener(editTextChangedListener)
        findViewById<KoalaRichEditorView>(ViewIds.editor).setOnNewContentListener(newContentListener)
        // This activity handles taps on images, videos, audio, files and links inside the editor.
        findViewById<KoalaRichEditorView>(ViewIds.editor).setOnImageClickListener(this)
        findViewById<KoalaRichEditorView>(ViewIds.editor).setOnVideoClickListener(this)
        findViewById<KoalaRichEditorView>(ViewIds.editor).setOnAudioClickListener(this)
        findViewById<KoalaRichEditorView>(ViewIds.editor).setOnFileClickListener(this)
        findViewById<KoalaRichEditorView>(ViewIds.editor).setOnLinkClickListener(this)
        // At this point mEditorHint holds select_choice unless updateEditorHint has already run.
        findViewById<KoalaRichEditorView>(ViewIds.editor).editorHint = mEditorHint
    }

    /**
     * Emits one list, without completing: every element of labelAdapter.a() that is a Label of
     * type normal with isClicked set, in list order. Observable.zip pairs this single item with
     * the items of the other sources.
     */
    private fun loadPinnedLabels(): Observable<MutableList<Label>> {
        return Observable.create<MutableList<Label>> { emitter ->
            mutableListOf<Label>().let { list ->

                labelAdapter.a().forEach { data ->
                    data?.let {
                        if (it is Label) {
                            if ((it.type_name == LabelType.normal.name) && it.isClicked) {
                                list.add(it)
                            }
                        }

                    }
                }

                emitter.onNext(list)
            }
        }
    }

    /**
     * Sorts each non-null entry of fileAttachments into images, videos, audios or files and keeps
     * its index in fileAttachments. An entry is an image only when its extension is an image type
     * and its type is 0; a video needs type 2 and audio needs type 3. For example, a jpg with type
     * 1 lands in files. Null entries are skipped, but their index is not reused.
     */
    private fun uploadNextFile(): Observable<UploadAttachmentObject.Companion.Att> {
        return Observable.create<UploadAttachmentObject.Companion.Att> {
            UploadAttachmentObject.Companion.Att().apply {
                for (index in 0 until fileAttachments.size) {
                    fileAttachments[index]?.let { fileData ->
                        if (FileTypeUtils.isImage(fileData.fileExtension) && fileData.type == 0) {
                            if (images == null) {
                                images = mutableListOf()
                            }
                            images!!.add(AttachmentImage(index, fileData))
                        } else if (FileTypeUtils.isVideo(fileData.fileExtension) && fileData.type == 2) {
                            if (videos == null) {
                                videos = mutableListOf()
                            }
                            videos!!.add(AttachmentVideo(index, fileData))
                        } else if (FileTypeUtils.isAudio(fileData.fileExtension) && fileData.type == 3) {
                            if (audios == null) {
                                audios = mutableListOf()
                            }
                            audios!!.add(AttachmentAudio(index, fileData))
                        } else {
                            if (files == null) {
                                files = mutableListOf()
                            }
                            files!!.add(AttachmentFile(index, fileData))
                        }
                    }
                }
                it.onNext(this)
            }
        }
    }

    /**
     * Same sorting as uploadNextFile, but into maps keyed by the index as text, for example "0"
     * for the first attachment. This is the shape that is saved as JSON in a draft.
     */
    private fun finishUploads(): Observable<Att> {
        return Observable.create<Att> {
            Att().apply {
                for (index in 0 until fileAttachments.size) {
                    fileAttachments[index]?.let { fileData ->
                        if (FileTypeUtils.isImage(fileData.fileExtension) && fileData.type == 0) {
                            if (images == null) {
                                images = mutableMapOf()
                            }
                            images?.put(index.toString(), AttachmentImage(index, fileData))
                        } else if (FileTypeUtils.isVideo(fileData.fileExtension) && fileData.type == 2) {
                            if (videos == null) {
                                videos = mutableMapOf()
                            }
                            videos?.put(index.toString(), AttachmentVideo(index, fileData))
                        } else if (FileTypeUtils.isAudio(fileData.fileExtension) && fileData.type == 3) {
                            if (audios == null) {
                                audios = mutableMapOf()
                            }
                            audios?.put(index.toString(), AttachmentAudio(index, fileData))
                        } else {
                            if (files == null) {
                                files = mutableMapOf()
                            }
                            files?.put(index.toString(), AttachmentFile(index, fileData))
                        }
                    }
                }
                it.onNext(this)
            }
        }
    }

    /**
     * Observable.just emits one item and completes, so a zip that uses it produces a single
     * combined value.
     */
    private fun deleteCaptureFile(): Observable<String> {
        // Observable.just evaluates buildHtml2() when this method is called, on the calling thread,
        // not when the zip is subscribed on the io scheduler. The editor HTML is captured at that
        // moment.
        return Observable.just(buildHtml2())
    }

    /**
     * Walks the editor's views in order. For each image, file, video or audio view it takes
     * fileUrl if set, else filePath. Views with neither are skipped; the rest are appended to
     * fileAttachments, and those whose path does not start with http are emitted as local files.
     * doOnNext then copies each local file into the coterie's draft folder and points its filePath
     * at the copy. The same FileData objects sit in fileAttachments, so finishUploads sees the new
     * paths.
     */
    private fun prepareFiles(): Observable<MutableList<FileData>> {
        return Observable.create<MutableList<FileData>> {
            val list = mutableListOf<FileData>()
            findViewById<KoalaRichEditorView>(ViewIds.editor).allViews.forEach { view ->
                when (view) {
                    is KoalaImageView -> {
                        val filePath = if (view.fileData.fileUrl.isNullOrEmpty()) {
                            view.fileData.filePath
                        } else {
                            view.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) {
                            // return@forEach moves on to the next view without adding anything.
                            return@forEach
                        }

                        fileAttachments.add(view.fileData)

                        // A fileUrl starting with http keeps the attachment out of the copy list.
                        // An empty fileUrl with a local filePath puts it in.
                        if (!filePath.startsWith("http")) {
                            list.add(view.fileData)
                        }
                    }
                    is KoalaFileView -> {
                        val filePath = if (view.fileData.fileUrl.isNullOrEmpty()) {
                            view.fileData.filePath
                        } else {
                            view.fileData.fileUrl
                        }

                        if (filePath.isNullOrEmpty()) {
                            return@forEach
                        }

                        fileAttachments.add(view.fileData)

                        if (!filePath.startsWith("http")) {
                            list.add(view.fileData)
                        }
                    }
                    is KoalaVideoView -> {
                        val filePath = if (view.fileData.fileUrl.isNullOrEmpty()) {
                            view.fileData.filePath
                        } else {
                            view.fileData.fileUrl
                        }

                        if (filePath.isNullOrEmpty()) {
                            return@forEach
                        }

                        fileAttachments.add(view.fileData)

                        if (!filePath.startsWith("http")) {
                            list.add(view.fileData)
                        }
                    }
                    is KoalaAudioView -> {
                        val filePath = if (view.fileData.fileUrl.isNullOrEmpty()) {
                            view.fileData.filePath
                        } else {
                            view.fileData.fileUrl
                        }

                        if (filePath.isNullOrEmpty()) {
                            return@forEach
                        }

                        fileAttachments.add(view.fileData)

                        if (!filePath.startsWith("http")) {
                            list.add(view.fileData)
                        }
                    }
                }
            }
            it.onNext(list)
        }.doOnNext { files ->
            files.forEach { fileData ->
                val folderPath = "${getDraftDir()}/${coterie?.identifier ?: ""}"
                // Files already under the folder, such as those restored from an earlier draft,
                // are not copied again.
                if (!fileData.filePath.isNullOrEmpty() && !fileData.filePath.startsWith(folderPath)) {
                    val newName = fileData.fileName + fileData.fileExtension
                    val source = File(fileData.filePath)

                    // The subfolder is named by the hash of the source path, so two sources with
                    // the same file name get separate folders.
                    val draftRoot = "$folderPath/${hashString(fileData.filePath)}"
                    val root = File(draftRoot)
                    if (!root.exists()) {
                        root.mkdirs()
                    }
                    val target = File(draftRoot, newName)
                    if (!target.exists()) {
                        target.createNewFile()
                    }

                    copyFile(source, target)

                    // From here on the draft refers to the copy, not the original file.
                    fileData.filePath = target.absolutePath
                }
            }

        }
    }

    /**
     * Sends the note. With a server topic id it builds a PunchNoteRequestModel for that event and
     * calls updatePunchNote; otherwise it builds one with the punch date and calls
     * createPunchNote. Both chains zip the selected label ids, the grouped attachments and the
     * editor HTML on the io scheduler, then delete the pending draft after the response and hide
     * the loading indicator. On success they remove the draft folder, post an event and finish.
     */
    override fun initViews() {
        mTypeEditorExtModel?.apply {
            if (this@EditorPNoteActivity.serverTopicId.isNotEmpty()) {
                Observable.zip(
                    loadPinnedLabels().map { labels -> labels.map { it.id } },
                    uploadNextFile(),
                    deleteCaptureFile(),
                    Function3<List<String>, UploadAttachmentObject.Companion.Att, String, PunchNoteRequestModel> { t1, t2, t3 ->
                        PunchNoteRequestModel(
                            groupId = coterie?.identifier ?: "",
                            eventId = this@EditorPNoteActivity.serverTopicId,
                            content = t3,
                            pinnedLabels = t1,
                            attachments = t2
                        )
                    }
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .flatMap {
                        // activityId here is the model's property, because this block runs with
                        // mTypeEditorExtModel as its receiver.
                        PunchReq.updatePunchNote(activityId, it)
                    }
                    .doOnNext {
                        (pendingData as? DraftNote)?.let { draftNote ->
                            topicModel.deleteDraftNote(draftNote)
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(RequestHelper.handleError(coterie?.identifier!!))
                    .doFinally {
                        // doFinally runs on success, on error and on disposal, so the indicator is
                        // hidden in each case.
                        showLoadingDefault(false)
                    }
                    .subscribe(Consumer {
                        // A failure while deleting the folder is ignored, so the event and finish
                        // still happen.
                        try {
                            val rootDir = File("${getDraftDir()}/${spaceActivity?.id}")
                            deleteRecursively(rootDir)
                        } catch (e: Exception) {
                        }

                        // The update path posts FinishPunchNoteEvent; the create path posts
                        // SpaceActivityEvent with the coterie id.
                        EventBus.getDefault().post(FinishPunchNoteEvent(it))

                        finish()

                    }, Consumer { })
                    .apply {
                        RequestHelper.bindLifecycle(this, this@EditorPNoteActivity)
                    }
            } else {
                // Without a punch date, the current time in whole seconds is used; for example,
                // 12345678 ms gives "12345".
                val date = if (punchDate.isNullOrEmpty()) {
                    (System.currentTimeMillis() / 1000).toString()
                } else {
                    punchDate.toString()
                }

                Observable.zip(
                    loadPinnedLabels().map { labels -> labels.map { it.id } },
                    uploadNextFile(),
                    deleteCaptureFile(),
                    Function3<List<String>, UploadAttachmentObject.Companion.Att, String, PunchNoteRequestModel> { t1, t2, t3 ->
                        PunchNoteRequestModel(activityId ?: "", date, t3, t1, t2)
                    }
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .flatMap {
                        // createPunchNote is the PunchReq extension defined below, called with the
                        // model as this.
                        PunchReq.createPunchNote(this, this@EditorPNoteActivity, it)
                    }
                    .doOnNext {
                        (pendingData as? DraftNote)?.let { draftNote ->
                            topicModel.deleteDraftNote(draftNote)
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(RequestHelper.handleError(coterie?.identifier!!))
                    .doFinally {
                        showLoadingDefault(false)
                    }
                    .subscribe(Consumer {
                        try {
                            val rootDir = File("${getDraftDir()}/${spaceActivity?.id}")
                            deleteRecursively(rootDir)
                        } catch (e: Exception) {
                        }

                        EventBus.getDefault().post(SpaceActivityEvent(coterie?.identifier ?: "", it))

                        finish()

                    }, Consumer { })
                    .apply {
                        RequestHelper.bindLifecycle(this, this@EditorPNoteActivity)
                    }

            }
        }

    }

    /** A new punch note: the punch date and the request's content, label ids and attachments go up as the note. */
    private fun PunchReq.createPunchNote(model: TypeEditorExtModel, editor: EditorPNoteActivity, request: PunchNoteRequestModel) =
        uploadPunchNote(editor.coterie?.identifier ?: "", model.activityId,
            UploadPunchNoteObject(model.noteType(), null, model.subjectId, request.content ?: "", request.labels.orEmpty(), request.attachments,
                punchTime = if (model.punchDate.isNullOrEmpty()) (System.currentTimeMillis() / 1000).toString() else model.punchDate.toString()))

    /**
     * Starts as select_choice. Each assignment puts the value into the editor view, and the
     * publish checks show it as the toast text.
     */
    private var mEditorHint: String
        by Delegates.observable(MyApp.instance.stringOf(R.string.select_choice)) { _, _, hint ->
            findViewById<KoalaRichEditorView>(ViewIds.editor).editorHint = hint
        }

    /**
     * While the dirty flag is set, the button ends that state. The punch title bar is shown only
     * if the activity has a subject, exitEditMode runs and the label returns to punch. Otherwise
     * the note is checked against the activity: a text count needs at least that many characters,
     * and any required audio, image or video needs at least one item of that kind. For example,
     * imageCount 3 with one image passes the image check. The first failing check shows
     * mEditorHint; if all checks pass, refreshAttachments runs.
     */
    private val publishClickListener: View.OnClickListener = View.OnClickListener {
        if (this.dirty) {
            spaceActivity?.apply {
                if (subject != null) {
                    findViewById<RelativeLayout>(ViewIds.editorTitlePunch).apply {
                        visibility = View.VISIBLE
                    }
                } else {
                    findViewById<RelativeLayout>(ViewIds.editorTitlePunch).apply {
                        visibility = View.GONE
                    }
                }
            } ?: run {
                findViewById<RelativeLayout>(ViewIds.editorTitlePunch).apply {
                    visibility = View.GONE
                }
            }

            this.exitEditMode()
            this.findViewById<AppCompatTextView>(ViewIds.publish).text = stringOf(R.string.punch)
        } else {
            // With no spaceActivity, the click does nothing.
            spaceActivity?.let { spaceActivity ->
                if (spaceActivity.textCount.toString() != "0" &&
                    findViewById<KoalaRichEditorView>(ViewIds.editor).getCharactersCount() < spaceActivity.textCount
                ) {
                    ToastUtils.show(this, mEditorHint)
                } else if (spaceActivity.audioCount.toString() != "0" &&
                    findViewById<KoalaRichEditorView>(ViewIds.editor).getAudioCount() == 0
                ) {
                    ToastUtils.show(this, mEditorHint)
                } else if (spaceActivity.imageCount.toString() != "0" &&
                    findViewById<KoalaRichEditorView>(ViewIds.editor).getImageCount() == 0
                ) {
                    ToastUtils.show(this, mEditorHint)
                } else if (spaceActivity.videoCount.toString() != "0" &&
                    findViewById<KoalaRichEditorView>(ViewIds.editor).getVideoCount() == 0
                ) {
                    ToastUtils.show(this, mEditorHint)
                } else {
                    refreshAttachments()
                }
            }
        }
    }

    /**
     * Marks the activity as selected and opens DailySubjectActivity for it; the !! on the coterie
     * identifier throws when there is no coterie.
     */
    private val titlePunchClickListener: View.OnClickListener = View.OnClickListener {
        spaceActivity?.let { spaceActivity ->
            val identifier = coterie?.identifier!!
            spaceActivity.isSelected = true
            DailySubjectActivity.start(
                activity = this@EditorPNoteActivity,
                identifier = identifier,
                spaceActivity = spaceActivity
            )
        }
    }

    /**
     * Ends the dirty state the same way publish does; otherwise it behaves like the back key.
     */
    private val cancelClickListener: View.OnClickListener = View.OnClickListener {
        if (this.dirty) {
            spaceActivity?.apply {
                findViewById<RelativeLayout>(ViewIds.editorTitlePunch).apply {
                    if (subject != null) {
                        visibility = View.VISIBLE

                    } else {
                        visibility = View.GONE
                    }
                }
            } ?: run {
                findViewById<RelativeLayout>(ViewIds.editorTitlePunch).apply {
                    visibility = View.GONE
                }
            }

            this.exitEditMode()
            this.findViewById<AppCompatTextView>(ViewIds.publish).text = stringOf(R.string.punch)
        } else {
            onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // The audio record dialog is paused each time the activity leaves the foreground.
        this.audioRecordDialog.pause()
    }

    /**
     * A banned user gets a disabled, grey publish button and nothing else. Otherwise the check is
     * posted to the editor's queue, so it runs after the editor's pending work. An empty
     * description enables publish only when all four counts are "0"; a null spaceActivity gives
     * "null" for each count, so publish stays disabled. A non-empty description runs
     * checkAttachment and enables publish.
     */
    override fun onEditorIdle() {
        super.onEditorIdle()

        if (userBanned) {
            if (findViewById<AppCompatTextView>(ViewIds.publish).isEnabled) {
                findViewById<AppCompatTextView>(ViewIds.publish).isEnabled = false
                findViewById<AppCompatTextView>(ViewIds.publish).setTextColor(colorOf(R.color.color_C3C3C3))
            }
            return
        }

        findViewById<KoalaRichEditorView>(ViewIds.editor).post {
            // Here contentChanged is true when the editor description is empty. onBackPressed
            // reads it with that meaning.
            this.contentChanged = findViewById<KoalaRichEditorView>(ViewIds.editor).getDesc().isEmpty()

            if (this.contentChanged) {
                findViewById<KoalaRichEditorView>(ViewIds.editor).updateFormat()
                if ((spaceActivity?.textCount.toString() == "0") &&
                    (spaceActivity?.imageCount.toString() == "0") &&
                    (spaceActivity?.videoCount.toString() == "0") &&
                    (spaceActivity?.audioCount.toString() == "0")
                ) {
                    findViewById<AppCompatTextView>(ViewIds.publish).isEnabled = true
                    findViewById<AppCompatTextView>(ViewIds.publish)
                        .setTextColor(colorOf(R.color.colorTitleTextLevel1))
                } else {
                    findViewById<AppCompatTextView>(ViewIds.publish).isEnabled = false
                    findViewById<AppCompatTextView>(ViewIds.publish).setTextColor(colorOf(R.color.color_C3C3C3))
                }

            } else {
                findViewById<KoalaRichEditorView>(ViewIds.editor).checkAttachment()

                // Both branches set the same enabled state and text color.
                if (!findViewById<AppCompatTextView>(ViewIds.publish).isEnabled) {
                    findViewById<AppCompatTextView>(ViewIds.publish).isEnabled = true
                    findViewById<AppCompatTextView>(ViewIds.publish)
                        .setTextColor(colorOf(R.color.colorTitleTextLevel1))
                } else {
                    findViewById<AppCompatTextView>(ViewIds.publish).isEnabled = true
                    findViewById<AppCompatTextView>(ViewIds.publish)
                        .setTextColor(colorOf(R.color.colorTitleTextLevel1))
                }
            }
        }
    }

    /**
     * Picker results are handled whatever the result code, and null data is ignored. Camera, file,
     * label and mention results need RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, sbCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, sbCode, data)

        if (requestCode == PhotoPicker.photoRequestCode) {
            data?.getSerializableExtra(PhotoPicker.photosKey)?.let {
                (it as ArrayList<String>).apply {
                    this.forEach { path ->
                        insertImage(path)
                    }
                }
            }
        } else {
            if (requestCode == PhotoPicker.videoRequestCode) {
                data?.getSerializableExtra(PhotoPicker.videosKey)?.let {
                    (it as ArrayList<VideoBean>).apply {
                        this.forEach { video ->
                            insertVideo(video)
                        }
                    }
                }
            } else if (sbCode == Activity.RESULT_OK) {
                //拿到照片和视频的路径，交给相应的控件进行显示
                if (requestCode == RequestCodes.CAPTURE_IMAGE) {
                    // The captured photo is read from the cache directory under captureFileName.
                    val photoPath = File(LogUtils.getCacheDir(this), captureFileName).absolutePath
                    if (TextUtils.isEmpty(photoPath)) {
                        return
                    }

                    insertImage(photoPath)
                } else if (requestCode == RequestCodes.PICK_FILE) {
                    data?.let {
                        val uri = it.data
                        // A uri that cannot be resolved gives an empty path, and the result is
                        // dropped.
                        val path: String = LogUtils.getPathFromUri(this, uri) ?: ""
                        if (TextUtils.isEmpty(path)) {
                            return
                        }
                        insertFile(path, true)
                    }

                } else if (requestCode == RequestCodes.SELECT_LABEL) {
                    if (data != null) {
                        // clazz holds the IS_DELETE flag.
                        val clazz = data.getBooleanExtra(IntentKeys.IS_DELETE, false)

                        val str =
                            data.getSerializableExtra(IntentKeys.DATA)
                        when (str) {
                            is Label -> {
                                // IS_DELETE true removes every list entry with this label's id and
                                // refreshes the add-button count, at any position.
                                if (clazz) {
                                    // 刷新标签选择条
                                    val org = labelAdapter.a().filter { any ->
                                        (any as? Label)?.id == str.id
                                    }

                                    if (org.isNotEmpty()) {
                                        org.forEach {
                                            labelAdapter.c(it)
                                        }
                                    }

                                    val clicked = labelAdapter.a().filter { any ->
                                        (any as? Label)?.isClicked ?: false
                                    }

                                    // Example: if two Label items with isClicked set remain, the
                                    // AddLabelModel's count becomes 2.
                                    val clickedSize = clicked.size

                                    val index = labelAdapter.a().indexOfLast {
                                        it is AddLabelModel
                                    }

                                    // Here the AddLabelModel at any index, including 0, gets its
                                    // count and a partial redraw with clickedSize as the payload.
                                    if (index >= 0) {
                                        (labelAdapter.a()[index] as? AddLabelModel)?.count = clickedSize
                                        labelAdapter.notifyItemChanged(
                                            labelAdapter.a().indexOfLast {
                                                it is AddLabelModel
                                            }, clickedSize
                                        )
                                    }
                                } else {
                                    // 刷新标签选择条
                                    val org = labelAdapter.a().filter { any ->
                                        (any as? Label)?.id == str.id
                                    }

                                    if (org.isNotEmpty()) {
                                        org.forEach {
                                            labelAdapter.c(it)
                                        }
                                    }

                                    // The returned label is marked clicked before it is passed to
                                    // labelAdapter.a(0, str).
                                    str.isClicked = true
                                    labelAdapter.a(0, str)

                                    val clicked = labelAdapter.a().filter { any ->
                                        (any as? Label)?.isClicked ?: false
                                    }

                                    val clickedSize = clicked.size

                                    val index = labelAdapter.a().indexOfLast {
                                        it is AddLabelModel
                                    }

                                    // This branch updates the count only when the AddLabelModel is
                                    // past index 0, and then redraws the whole list.
                                    if (index > 0) {
                                        (labelAdapter.a()[index] as? AddLabelModel)?.count = clickedSize
                                        labelAdapter.notifyDataSetChanged()
                                    }

                                    // 滚动标签到最左边
                                    findViewById<RecyclerView>(ViewIds.recycle_labels).scrollToPosition(0)
                                }
                            }
                        }
                    }

                    // Posted so the click lands after the label updates. It runs for any label
                    // result with RESULT_OK, even when the data is null.
                    findViewById<KoalaRichEditorView>(ViewIds.editor).post {
                        findViewById<KoalaRichEditorView>(ViewIds.editor).performClick()
                    }

                } else if (requestCode == RequestCodes.code41) {
                    data?.let {
                        val str =
                            it.getSerializableExtra(IntentKeys.DATA)
                        when (str) {
                            is UserInfo -> {
                                findViewById<KoalaRichEditorView>(ViewIds.editor).insertMention(
                                    MentionUser(str.id ?: "", str.nickname + " ")
                                )
                            }
                        }
                    }
                }
            }
        }

    }

    // 布局底部变化超过屏幕高度的三分之一时更新状态
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        when {
            // Example with a screen 2400 px high: the threshold is 800. bottom falling from 2400
            // to 1400 sets isDraftSaving, and rising back clears it. Smaller changes, or a zero
            // bottom, leave it alone.
            oldBottom != 0 && bottom != 0 && oldBottom - bottom > screenHeight(this@EditorPNoteActivity) / 3 -> {
                this.isDraftSaving = true
            }
            oldBottom != 0 && bottom != 0 && bottom - oldBottom > screenHeight(this@EditorPNoteActivity) / 3 -> {
                this.isDraftSaving = false
            }
        }
    }

    /**
     * super is not called, so the back key alone does not close the activity, and nothing happens
     * while dirty. When contentChanged is true, meaning the editor description is empty, the draft
     * is deleted. A non-empty description shows draftDialog for a new note, after
     * applyOrientation, or dropDraftDialog when a server topic is being edited.
     */
    override fun onBackPressed() {
        if (!this.dirty) {
            if (!this.contentChanged) {
                if (serverTopicId.isEmpty()) {
                    this.applyOrientation()
                    this.draftDialog.show(supportFragmentManager, "draftDialog")
                } else {
                    this.dropDraftDialog.show(supportFragmentManager, "dropDraftDialog")
                }
            } else {
                this.deleteDraft()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Saves a draft from three parts: the selected labels as full Label objects, the attachments,
     * and the editor HTML. flatMap makes finishUploads read fileAttachments only after
     * prepareFiles has copied the local files and filled the list. The DraftNote is stored on the
     * io scheduler and the activity finishes on the main thread; errors are dropped by the empty
     * consumer.
     */
    override fun onBeforeSave() {
        Observable.zip(
            loadPinnedLabels(),
            prepareFiles().flatMap {
                finishUploads()
            },
            deleteCaptureFile(),
            Function3<MutableList<Label>, Att, String, DraftNote> { t1, t2, t3 ->
                DraftNote().apply {
                    groupId = coterie?.identifier ?: ""

                    content = t3

                    mTypeEditorExtModel?.let {
                        activityId = it.activityId
                        subjectId = it.subjectId
                        // A null punch date is stored as an empty string.
                        punchDate = it.punchDate ?: ""
                        cardType = it.cardType
                    }

                    content = t3

                    // Tags and attachments are stored as JSON text, which loadDraft decodes with
                    // Gson.
                    tags = Config.GSON.toJson(t1)

                    attachments = Config.GSON.toJson(t2)
                }

            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .doOnNext { draftNote -> topicModel.saveDraftNote(draftNote) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                finish()
            }, Consumer { }).apply {
                RequestHelper.bindLifecycle(this, this@EditorPNoteActivity)
            }
    }

    companion object {

    }
}
