/*
 * Hosts the rich-text editor for a punch theme: a titled subject tied to one punch and one date.
 * onCreate shows any ban notice, sets up the title bar, toolbar and date picker, then fills the
 * editor either from a passed CreatePunchThemeEvent or from the subject detail fetched over the
 * network. Each date choice runs through applySaveFlag or updateTipsForDate, which set the shared
 * publishable flag and the tip line. onEditorIdle then combines banned, publishable, the title and
 * the content to enable or grey out publish. initViews groups fileAttachments by type and either
 * updates or creates the subject remotely, or, with no punchId, only posts a
 * CreatePunchThemeEvent, finishing on success.
 */
package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.extension.stringOf
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.JsonObject as m
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.model.CreateSubjectRequestModel
import com.renrorel.coterie.model.FixSubjectRequestModel
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.coterie.widget.pickerview.listener.DatePickListener
import io.reactivex.functions.Consumer as f
import io.reactivex.functions.Function as g
import io.reactivex.Observable as r
import java.util.Date
import retrofit2.Response
import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.screenWidth
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.formatBanEnd
import com.renrorel.coterie.extension.toDate
import com.renrorel.coterie.extension.formatDate as toDateStr
import com.renrorel.coterie.extension.formatDate as toStr
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LinkData
import com.renrorel.coterie.model.ParseHtmlVideoResponse
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.editor.main.KoalaExtView
import com.renrorel.coterie.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.coterie.ui.editor.main.MentionData
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.hideKeyboard
import com.renrorel.coterie.widget.OffsetImageSpan
import com.renrorel.coterie.widget.pickerview.builder.TimePickerBuilder
import com.renrorel.coterie.widget.pickerview.listener.CustomLayoutListener as CustomListener
import com.renrorel.coterie.widget.pickerview.view.TimePickerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.provider
import org.kodein.di.android.x.androidXModule

/**
 * Implements OnLayoutChangeListener so size changes of the root content view can toggle
 * isDraftSaving, and KodeinAware through a lazily built container.
 */
class EditorPThemeActivity : AbsEditorActivity(), View.OnLayoutChangeListener, KodeinAware {
    /**
     * 打卡日期选择事件
     */
    class DatePickHandler(private val activity: EditorPThemeActivity) : DatePickListener {
        /**
         * Stores the picked date first, so the flag consumers below read it back through
         * getPunchDate. It then refreshes the tip, the publish label and the date text.
         */
        override fun onDateSelected(date: Date, tag: View) {
            setPunchDate(activity, date)

            // A null model skips all tip work, but the publish label and the date text below are
            // still updated.
            val model = EditorPThemeActivity.getEditorModel(activity)

            if (model != null) {
                // Only a punch with an id can be asked for its save flag. Without one, the tip
                // depends on the date alone.
                if (model.punchId.isNotEmpty()) {

                    // access network request
                    val disposable = PunchReq.getSubjectFlag(activity.coterie?.identifier ?: throw NullPointerException(), model.punchId, DateUtils.formatDate(date))
                            .compose(RequestHelper.defaultScheduler())
                            .compose(RequestHelper.handleError(activity.coterie?.identifier ?: throw NullPointerException()))
                            .subscribe(
                                    FlagResponseConsumer(model, this, date),
                                    FlagErrorConsumer(model, this, date)
                            )
                    RequestHelper.bindLifecycle(disposable, activity)

                } else {
                    // Date-only check; no network call is made on this path.
                    updateTipsForDate(activity, date, model)
                }
            }

            // Both sides go through DateUtils.formatDate, so only the formatted day is compared
            // and the time of day is ignored. A date picked at any hour of today labels the button
            // publish; any other day labels it save.
            if (DateUtils.formatDate(date) == DateUtils.formatDate(System.currentTimeMillis())) {
                activity.findViewById<AppCompatTextView>(ViewIds.Id.publish).text = stringOf(activity, R.string.publish)
            } else  {
                activity.findViewById<AppCompatTextView>(ViewIds.Id.publish).text = stringOf(activity, R.string.photo_save)
            }

            // Shows the same formatted string used in the comparison above.
            activity.findViewById<AppCompatTextView>(ViewIds.Id.tvPunchThemeDate).text = DateUtils.formatDate(date)
        }

        /**
         * response consumer
         */
        private class FlagResponseConsumer(
                private val model: TypeEditorExtModel,
                private val handler: DatePickHandler,
                private val date: Date) : f<m> {
            /**
             * Forwards the flag JSON to the activity's applySaveFlag with the date captured when
             * the request was made, not the activity's current punchDate.
             */
            override fun accept(t: m) {
               applySaveFlag(handler.activity, t, date, model)
            }
        }

        /**
         * error consumer
         */
        private class FlagErrorConsumer(
                private val model: TypeEditorExtModel,
                private val handler: DatePickHandler,
                private val date: Date) : f<Throwable> {
            /**
             * Any failure of the flag request falls back to the date-only tip, as though no flag
             * had come back.
             */
            override fun accept(t: Throwable) {
                updateTipsForDate(handler.activity, date, model)
            }
        }

    }

    /**
     * Unlike the flag consumers above, these two read the activity's punchDate when they run. If
     * it is still null they throw a NullPointerException.
     */
    private class UploadResponseConsumer(private val model: TypeEditorExtModel, private val activity: EditorPThemeActivity) : f<m> {
        override fun accept(t: m) {
            val punchDate = getPunchDate(activity) ?: throw NullPointerException()
            applySaveFlag(activity, t, punchDate, model)
        }
    }

    /**
     * Error path: drops the flag and shows the date-only tip for the current punchDate.
     */
    private class UploadErrorConsumer(private val model: TypeEditorExtModel, private val activity: EditorPThemeActivity) : f<Throwable> {
        override fun accept(t: Throwable) {
            val punchDate =  getPunchDate(activity) ?: throw NullPointerException()
            updateTipsForDate(activity, punchDate, model)
        }
    }

    // region Kodein
    private class IdentifierProvider(private val binding: KodeinBinding): Function1<org.kodein.di.bindings.NoArgSimpleBindingKodein<*>, String> {
        /**
         * Kodein's provider binding calls this on each retrieval, so the identifier is read from
         * the activity at that moment rather than captured once.
         */
        override fun invoke(receiver: org.kodein.di.bindings.NoArgSimpleBindingKodein<*>): String {
            // A missing coterie yields an empty string, so this provider never returns null.
            return binding.activity.coterie?.identifier ?: ""
        }
    }

    /**
     * Type reference used to describe a String to Kodein.
     */
    class IdentifierTypeToken: org.kodein.di.TypeReference<String>()

    /**
     * Registers a String under the tag "identifier", backed by IdentifierProvider, on whichever
     * Kodein builder it is invoked with.
     */
    private class KodeinBinding(val activity: EditorPThemeActivity) : Function1<org.kodein.di.Kodein.MainBuilder, Unit> {
        override fun invoke(parent: org.kodein.di.Kodein.MainBuilder) {
            parent.bind<String>(tag = "identifier") with parent.provider(IdentifierProvider(this))
        }
    }

    // endregion Kodein

    // region uploading dispose action

    private class CreateRequestBuilder(private val model: TypeEditorExtModel, private val date: Date,
                                       private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : io.reactivex.functions.BiFunction<UploadAttachmentObject.Companion.Att, String, CreateSubjectRequestModel> {
        /**
         * The date goes through DateUtils.formatDate, the same format the flag request and the
         * publish label check use. A null coterie throws here because of the !! on it.
         */
        override fun apply(t1: UploadAttachmentObject.Companion.Att, t2: String): CreateSubjectRequestModel {
            // t1 supplies the attachment groups and t2 the string value. Both are passed straight
            // through, after the model's punchId and before the fixed "1" argument.
            return CreateSubjectRequestModel(model.punchId, t2, serviceIdentifier,
                    DateUtils.formatDate(date), "1", activity.coterie!!.identifier, t1)
        }
    }

    private class FixRequestBuilder(private val model: TypeEditorExtModel, private val date: Date,
                                       private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : io.reactivex.functions.BiFunction<UploadAttachmentObject.Companion.Att, String, FixSubjectRequestModel> {
        /**
         * Same shape as CreateRequestBuilder, plus model.subjectId, so the request names the
         * existing subject to change.
         */
        override fun apply(t1: UploadAttachmentObject.Companion.Att, t2: String): FixSubjectRequestModel {
            return FixSubjectRequestModel(model.punchId, model.subjectId, t2, serviceIdentifier,
                    DateUtils.formatDate(date), "1", activity.coterie!!.identifier, t1)
        }
    }

    /**
     * Maps a built create model to the createSubject call for the model's punchId.
     */
    private class CreateRequestFunction(private val model: TypeEditorExtModel) : g<CreateSubjectRequestModel, r<Response<BaseResponse>>> {
        override fun apply(t: CreateSubjectRequestModel): r<Response<BaseResponse>> {
            return PunchReq.createSubject(model.punchId, t)
        }
    }

    private class FixRequestFunction(private val model: TypeEditorExtModel)
        : g<FixSubjectRequestModel, r<Response<BaseResponse>>> {
        /**
         * Maps a built fix model to fixSubject, addressed by both punchId and subjectId from the
         * held model.
         */
        override fun apply(t: FixSubjectRequestModel): r<Response<BaseResponse>> {
            return PunchReq.fixSubject(model.punchId, model.subjectId, t)
        }
    }

    /**
     * accept has an empty body, so any throwable handed to it is dropped without a message or UI
     * change.
     */
    private class IgnoreCreateErrorConsumer : f<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    private class CreateDoneAction(private val date: Date,
                                   private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : io.reactivex.functions.Action {
        /**
         * Only hides the loading state. The extra constructor values are held but not read here.
         */
        override fun run() {
            activity.showLoadingDefault(false)
        }
    }

    private class CreateSuccessConsumer(private val date: Date,
                                        private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : f<BaseResponse> {
        /**
         * FinishPunchEvent is posted before finish(), with an empty identifier if coterie is
         * null.
         */
        override fun accept(t: BaseResponse) {
            // region FinishPunchEvent
            EventBus.getDefault().post(FinishPunchEvent(activity.coterie?.identifier ?: ""))
            // endregion FinishPunchEvent
            // close
            activity.finish()
        }
    }

    private class FixSuccessConsumer(private val date: Date,
                                     private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : f<BaseResponse> {
        /**
         * Posts the update with the formatted date, so listeners can tell which day's subject
         * changed, then closes the editor. A null coterie gives an empty identifier in the event.
         */
        override fun accept(t: BaseResponse) {
            EventBus.getDefault().post(PunchSubjectUpdateEvent(activity.coterie?.identifier ?: "", DateUtils.formatDate(date)))
            // close
            activity.finish()
        }
    }

    private class FillEditorConsumer(private val model: TypeEditorExtModel, private val activity: EditorPThemeActivity) : f<Subject> {
        /**
         * Fills the editor with the subject's text and attachments through
         * RichTextParser.setupContents.
         */
        override fun accept(subject: Subject) {
            RichTextParser.setupContents(activity, activity.findViewById<KoalaRichEditorView>(ViewIds.Id.editor),
                    subject.subjectText, subject.subjectAttachments, null, null, false)
        }
    }

    // endregion uploading dispose action

    private val mTypeEditorExtModel by lazy { intent.getSerializableExtra(IntentKeys.typeEditorExt) as? TypeEditorExtModel }

    /**
     * Read lazily with as?, so a missing extra or one of another type gives null. When it is
     * non-null, onCreate fills the editor from it instead of calling loadDetail.
     */
    private val createPunchThemeEvent by lazy { intent.getSerializableExtra(IntentKeys.punchThemeEvent) as? CreatePunchThemeEvent }

    /**
     * The container is built on first access and imports only the AndroidX module for this
     * application.
     */
    override val kodein: Kodein = Kodein.lazy {
        import(androidXModule(application))
    }

    /**
     * Assigned at the end of updateLabelUpVisibility. Until then the title-bar click does nothing
     * because of the null check there.
     */
    private var timePicker: TimePickerView? = null

    /**
     * Seeded from model.date in updateLabelUpVisibility and replaced by each picker callback.
     * initViews refuses to submit while it is null.
     */
    private var punchDate: Date? = null

    /**
     * Starts true. applySaveFlag and updateTipsForDate lower or raise it, and onEditorIdle enables
     * publish only while it is true.
     */
    private var publishable = true

    /**
     * Order matters here. banned must be set before setupEditorTitle runs, because that call
     * reaches onEditorIdle through updateLabelUpVisibility and updateTipsForDate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent and kept in a local so the layout-change listener can be
        // attached to this same view.
        val contentView = layoutInflater.inflate(R.layout.activity_editor, null)
        setContentView(contentView)
        findViewById<AppCompatTextView>(ViewIds.tips)?.apply {
            ViewCompat.setBackgroundTintList(this,
                ColorStateList.valueOf(colorOf(R.color.colorWarn)))
        }
        // Every relayout of the root view reaches onLayoutChange, which compares old and new
        // bottoms.
        contentView.addOnLayoutChangeListener(this)
        // A missing coterie gives an empty id. The store lookup then simply has no entry and no
        // ban applies.
        val interestId = coterie?.identifier ?: ""
        val detail = CoterieStore.getCoterie(interestId)
        // Any ban end timestamp means the user is banned. formatBanEnd decides between the
        // permanent wording and a timed one.
        detail?.me?.ban_end_ts?.let {
            val banTip = it.formatBanEnd()
            if (banTip == "forever") {
                findViewById<AppCompatTextView>(ViewIds.tips)?.apply {
                    text = stringOf(R.string.ban_user_forever)
                }
            } else {
                findViewById<AppCompatTextView>(ViewIds.tips)?.apply {
                    // The formatted ban end is inserted into the ban_user_time string.
                    text = resources.getString(R.string.ban_user_time, banTip)
                }
            }
            // Set for both permanent and timed bans. From here on, onEditorIdle keeps publish
            // disabled.
            banned = true
        }
        // The tip row is shown only while banned, whether or not it was tinted or filled above.
        findViewById<AppCompatTextView>(ViewIds.tips)?.apply {
            visibility = if (banned) View.VISIBLE else View.GONE
        }
        setupEditorTitle()
        updateLabelLayout()
        initDialog()
        onEditorIdle()
        // A passed event takes priority. Its html and parsed attachments go straight into the
        // editor, and nothing is fetched.
        createPunchThemeEvent?.also {
            RichTextParser.insert(
                this, findViewById<KoalaRichEditorView>(ViewIds.editor), it.html,
                RichTextParser.parseAttachments(it.attachment), null, null)

        } ?: kotlin.run {
            loadDetail()
        }
    }

    /**
     * Fetches the saved subject only when editing: a model with a non-empty subjectId and a
     * coterie identifier. Otherwise the editor stays empty.
     */
    private fun loadDetail() {
        mTypeEditorExtModel?.let { uploadCallback->
            if (uploadCallback.subjectId.isNotEmpty()){
                coterie?.identifier?.let {identifier->
                    val disposable = PunchReq.subjectDetail(identifier,uploadCallback.punchId,uploadCallback.subjectId,true)
                        .compose(RequestHelper.delayOf())
                        .compose(RequestHelper.retryOf(identifier))
                        .subscribe({
                            // The result is treated as nullable, so an empty body inserts nothing
                            // instead of throwing.
                            val subjectDetail: Subject? = it
                            subjectDetail?.let { data ->
                                RichTextParser.insert(this, findViewById<KoalaRichEditorView>(ViewIds.editor), data.subjectText,
                                    RichTextParser.parseAttachments(data.subjectAttachments), null, null)
                            }
                        }, { error ->
                            ToastUtils.show(this, error.message ?: "")
                            // A failed load shows the error text and closes the editor instead of
                            // leaving an empty form for an existing subject.
                            finish()
                        })
                    RequestHelper.bindLifecycle(disposable, this)
                }
            }
        }
    }

    /**
     * Without a coterie identifier the editor cannot publish, so it toasts and finishes. finish
     * does not stop onCreate, which goes on with the remaining setup calls.
     */
    private fun setupEditorTitle() {
        val interestId = coterie?.identifier ?: ""
        if (interestId.isEmpty()) {
            ToastUtils.show(this, stringOf(R.string.coterie_info_error))
            finish()
            return
        } else {
            // Defaults to the save label. updateLabelUpVisibility, called below, switches it to
            // publish when the model's date is today.
            findViewById<AppCompatTextView>(ViewIds.publish).text = stringOf(R.string.photo_save)
            findViewById<AppCompatTextView>(ViewIds.editor_title).text = stringOf(R.string.editor_punch_theme_add)
            // dp2px returns pixels, so the size is applied with COMPLEX_UNIT_PX to keep 17dp on
            // every density.
            findViewById<AppCompatTextView>(ViewIds.editor_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(17f).toFloat())
            findViewById<EmojiAppCompatTextView>(ViewIds.identifier).visibility = View.GONE
            findViewById<RelativeLayout>(ViewIds.editorTitlePunch).visibility = View.VISIBLE
            updateLabelUpVisibility()
            findViewById<AppCompatTextView>(ViewIds.publish).setOnClickListener(publishListener)
            findViewById<RelativeLayout>(ViewIds.cancel).setOnClickListener(cancelListener)
        }
    }

    private fun updateLabelLayout() {
        findViewById<AppCompatImageView>(ViewIds.image).background = drawableOf(R.drawable.svg_font_image)
        findViewById<AppCompatImageView>(ViewIds.video).background = drawableOf(R.drawable.svg_font_video)
        findViewById<AppCompatImageView>(ViewIds.audio).background = drawableOf(R.drawable.svg_font_audio)
        findViewById<AppCompatImageView>(ViewIds.file).background = drawableOf(R.drawable.svg_file)
        findViewById<AppCompatImageView>(ViewIds.link).background = drawableOf(R.drawable.svg_editor_link)
        findViewById<AppCompatImageView>(ViewIds.font_menu_more_icon).background = drawableOf(R.drawable.svg_font_at)
        findViewById<AppCompatTextView>(ViewIds.font_menu_more_text).text = stringOf(R.string.mentioned)
        findViewById<View>(ViewIds.menu_cover).setOnClickListener(coverClickListener)
        findViewById<LinearLayout>(ViewIds.font_icon_container).setOnClickListener(fontIconClickListener)
        // Shifts the font menu one screen width to the right, so it starts off-screen.
        findViewById<LinearLayout>(ViewIds.font_menu).translationX = screenWidth(this).toFloat()
        findViewById<LinearLayout>(ViewIds.image_container).setOnClickListener(imageClickListener)
        findViewById<LinearLayout>(ViewIds.video_contain).setOnClickListener(videoClickListener)
        findViewById<LinearLayout>(ViewIds.audio_contain).setOnClickListener(audioClickListener)
        findViewById<LinearLayout>(ViewIds.file_container).setOnClickListener(fileClickListener)
        findViewById<LinearLayout>(ViewIds.link_container).setOnClickListener(linkClickListener)
        findViewById<LinearLayout>(ViewIds.more_container).setOnClickListener(clearContentListener)
        findViewById<LinearLayout>(ViewIds.h1_container).setOnClickListener(h1ClickListener)
        findViewById<LinearLayout>(ViewIds.h2_container).setOnClickListener(h2ClickListener)
        findViewById<LinearLayout>(ViewIds.gravity_container).setOnClickListener(gravityClickListener)
        findViewById<LinearLayout>(ViewIds.bold_container).setOnClickListener(boldClickListener)
        findViewById<LinearLayout>(ViewIds.block_quote_container).setOnClickListener(blockQuoteClickListener)
        findViewById<LinearLayout>(ViewIds.paragraph_container).setOnClickListener(paragraphClickListener)
        // The activity itself receives the editor's media, link and html-video click callbacks.
        findViewById<KoalaRichEditorView>(ViewIds.editor).apply {
            this.setOnEditTextChangedListener(this@EditorPThemeActivity.editTextChangedListener)
            this.setOnNewContentListener(this@EditorPThemeActivity.newContentListener)
            this.setOnImageClickListener(this@EditorPThemeActivity)
            this.setOnVideoClickListener(this@EditorPThemeActivity)
            this.setOnAudioClickListener(this@EditorPThemeActivity)
            this.setOnFileClickListener(this@EditorPThemeActivity)
            this.setOnLinkClickListener(this@EditorPThemeActivity)
            this.setOnHtmlVideoClickListener(this@EditorPThemeActivity)
        }
        // extData is null when there is no model. The callback routes changes inside ext views to
        // onEditorIdle, and the focus listener hides the menu row while they have focus.
        findViewById<KoalaRichEditorView>(ViewIds.editor)
            .setExtData(
                mTypeEditorExtModel?.extData,
                extViewCallback,
                focusChangeListener
            )
        findViewById<KoalaRichEditorView>(ViewIds.editor).setHint(stringOf(R.string.editor_punch_theme_hint))
    }

    /**
     * Seeds the date from the model and chooses between a save-flag request and a date-only tip.
     * It then wires and builds the date picker.
     */
    private fun updateLabelUpVisibility() {
        mTypeEditorExtModel?.let { model ->
            val dateStr = model.date
            findViewById<AppCompatTextView>(ViewIds.tvPunchThemeDate).text = model.date
            // Both sides are formatted day strings, so a model date equal to today's string gives
            // the publish label.
            if (model.date == System.currentTimeMillis().toDateStr()) {
                findViewById<AppCompatTextView>(ViewIds.publish).text = stringOf(R.string.publish)

            } else {
                findViewById<AppCompatTextView>(ViewIds.publish).text = stringOf(R.string.photo_save)
            }

            // model.date must be non-null and parseable here. A null date throws at the !! before
            // any tip is shown.
            punchDate = dateStr!!.toDate()

            // The flag is requested only for a punch with an id and no subject yet. Editing an
            // existing subject, or having no punch id, goes straight to the date-only tip.
            if (model.punchId.isNotEmpty()) {
                if (model.subjectId.isEmpty()) {
                    // coterie must be non-null here, or the !! throws. The callbacks read
                    // punchDate when the response arrives, so a date picked in the meantime is the
                    // one checked.
                    val disposable = PunchReq.getSubjectFlag(coterie?.identifier!!,model.punchId,dateStr)
                        .compose(RequestHelper.retryDefault())
                        .compose(RequestHelper.retryOf(coterie?.identifier!!))
                        .subscribe({ flag: JsonObject ->
                            applySaveFlag(flag, punchDate!!, model)
                        }, { _ ->
                            updateTipsForDate(punchDate!!, model)
                        })
                    RequestHelper.bindLifecycle(disposable, this)
                } else {
                    updateTipsForDate(punchDate!!, model)
                }
            } else {
                updateTipsForDate(punchDate!!, model)
            }
        }
        // Hides the keyboard before showing the picker so the picker is not covered.
        findViewById<RelativeLayout>(ViewIds.editorTitlePunch).setOnClickListener {
            timePicker?.let {
                hideKeyboard()
                it.show()
            }
        }

        // The picker opens on the current day, not on model.date.
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        // Calendar months start at 0, so 0 is January. Only year, month and day are set, so both
        // bounds keep the current time of day.
        startDate.set(2018, 0, 1)
        val endDate = Calendar.getInstance()
        endDate.set(2222, 0, 1)
        // Unlike DatePickHandler, this callback neither requests the save flag nor changes the
        // publish label. It only stores the date, shows it and refreshes the date-only tip.
        val builder = TimePickerBuilder(this) { date, _ ->
            punchDate = date
            findViewById<AppCompatTextView>(ViewIds.tvPunchThemeDate).text = date.toStr()
            mTypeEditorExtModel?.let { updateTipsForDate(date, it) }
        }
        // The custom layout supplies its own buttons. Finish calls returnData and then dismiss,
        // while cancel only dismisses and never calls returnData.
        timePicker = builder.setLayoutRes(R.layout.pickerview_custom_time, object : CustomListener {
            override fun customLayout(v: View) {
                val tvSubmit = v.findViewById<TextView>(R.id.tv_finish)
                val ivCancel =  v.findViewById<TextView>(R.id.tv_cancel)
                tvSubmit.setOnClickListener {
                    timePicker?.apply {
                        returnData()
                        dismiss()
                    }
                }
                ivCancel.setOnClickListener {
                    timePicker?.dismiss()
                }
            }
        })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20)
            .setDividerColor(colorOf(R.color.colorLineBg))
            .setSubmitColor(colorOf(R.color.colorTitleTextLevel2))
            .setCancelColor(colorOf(R.color.colorTitleTextLevel2))
            .setBgColor(colorOf(R.color.colorCardBgLevel1))
            .setTextColorCenter(colorOf(R.color.colorTitleTextLevel2))
            .setLineSpacingMultiplier(1.6f)
            .setDate(selectedDate)
            .setRangeDate(startDate, endDate)
            .isCyclic(false)
            .build()

        timePicker?.apply {
            show(false)
        }
    }

    /**
     * Only an explicit false saveflag blocks publishing, with warning tip 02. A true value or a
     * missing key falls through to the date-only rules.
     */
    private fun applySaveFlag(jsonObject: JsonObject,dateObj: Date,typeEditorExtModel: TypeEditorExtModel){
        if (jsonObject.has("saveflag")) {
            val saveflag = jsonObject.get("saveflag")
            if (!saveflag.asBoolean) {
                publishable = false
                val tips = SpannableString(stringOf(R.string.editor_punch_theme_tips_02))
                val imageSrc02 = drawableOf(R.drawable.svg_punch_theme_tips_02)
                // 18×13dp bounds, converted to pixels, keep the icon the same physical size as the
                // 13dp tip text set below.
                imageSrc02.setBounds(0, 0, dp2px(18f), dp2px(13f))
                // The image span covers index 0 to 1, so it replaces the first character of the
                // tip string.
                tips.setSpan(
                    OffsetImageSpan(
                        imageSrc02,
                        17
                    ), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).setTextColor(colorOf(R.color.color_FFC105))
                findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
                findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).text = tips
            } else {
                updateTipsForDate(dateObj, typeEditorExtModel)
            }
        } else {
            updateTipsForDate(dateObj, typeEditorExtModel)
        }
    }

    /**
     * Classifies the date against today by comparing formatted strings from the same formatter.
     * Earlier blocks publishing with tip 01. Later is checked against endDate. The same day hides
     * the tip and allows publishing. Every branch ends in onEditorIdle.
     */
    private fun updateTipsForDate(date: Date, extModel: TypeEditorExtModel) {
        val todayStr = System.currentTimeMillis().toDateStr()
        // A positive result means today's string sorts after the picked one, i.e. the date is in
        // the past.
        if (todayStr.compareTo(date.toStr()) > 0) {
            publishable = false
            val tips = SpannableString(stringOf(R.string.editor_punch_theme_tips_01))
            val imageSrc02 = drawableOf(R.drawable.svg_punch_theme_tips_02)
            imageSrc02.setBounds(0, 0, dp2px(18f), dp2px(13f))
            tips.setSpan(
                OffsetImageSpan(
                    imageSrc02,
                    17
                ), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).setTextColor(colorOf(R.color.color_FFC105))
            findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
            findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).text = tips
        } else if (date.toStr().compareTo(todayStr) > 0) {
            val tips: SpannableString
            // An empty endDate skips this check. Otherwise a picked day that sorts after endDate
            // blocks publishing with tip 04.
            if (extModel.endDate.isNotEmpty() && extModel.endDate.compareTo(date.toStr()) < 0) {
                publishable = false
                tips = SpannableString(stringOf(R.string.editor_punch_theme_tips_04))
                val imageSrc02 = drawableOf(R.drawable.svg_punch_theme_tips_02)
                imageSrc02.setBounds(0, 0, dp2px(18f), dp2px(13f))
                tips.setSpan(
                    OffsetImageSpan(
                        imageSrc02,
                        17
                    ), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).setTextColor(colorOf(R.color.color_FFC105))
                findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())

            } else {
                // A future day within the range is allowed. It gets tip 03 in the assist colour
                // with the tip 01 icon, instead of the warning colour.
                publishable = true
                tips = SpannableString(stringOf(R.string.editor_punch_theme_tips_03))
                val imageSrc01 = drawableOf(R.drawable.svg_punch_theme_tips_01)
                imageSrc01.setBounds(0, 0, dp2px(18f), dp2px(13f))
                tips.setSpan(
                    OffsetImageSpan(
                        imageSrc01,
                        17
                    ), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).setTextColor(colorOf(R.color.colorAssistText))
                findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
            }
            // Shared by both future-date branches, which each set their own colour and size above.
            findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).text = tips
        } else {
            // Same day as today: no tip, and publishing is allowed.
            publishable = true
            findViewById<AppCompatTextView>(ViewIds.tvTitleExtTips).visibility = View.GONE
        }
        // Re-runs the publish button check so the new publishable value shows at once.
        onEditorIdle()
    }

    /**
     * Observable.just takes its argument when this method runs, so buildHtml2 is called here and
     * not when the result is subscribed.
     */
    private fun fetchHtmlObservable(): Observable<String> {
        return Observable.just(buildHtml2())
    }

    /**
     * Runs its loop on subscription and emits one Att. Types 0, 2 and 3 go to images, videos and
     * audios. Every other type goes to files. Each entry keeps its index in fileAttachments, so
     * types [0, 3, 1] give an image at 0, an audio at 1 and a file at 2.
     */
    private fun getAttrObservable(): Observable<UploadAttachmentObject.Companion.Att> {
        return Observable.create<UploadAttachmentObject.Companion.Att> { emitter ->
            val attachment = UploadAttachmentObject.Companion.Att()
            for (i in 0 until fileAttachments.size) {
                val data = fileAttachments[i]
                when (data.type) {
                    0 -> {
                        if (attachment.images == null) {
                            attachment.images = mutableListOf()
                        }
                        attachment.images!!.add(AttachmentImage(i, data))
                    }
                    2 -> {
                        if (attachment.videos == null) {
                            attachment.videos = mutableListOf()
                        }
                        attachment.videos!!.add(AttachmentVideo(i, data))
                    }
                    3 -> {
                        if (attachment.audios == null) {
                            attachment.audios = mutableListOf()
                        }
                        attachment.audios!!.add(AttachmentAudio(i, data))
                    }

                    else -> {
                        if (attachment.files == null) {
                            attachment.files = mutableListOf()
                        }
                        attachment.files!!.add(AttachmentFile(i, data))
                    }
                }
            }
            emitter.onNext(attachment)
        }
    }

    /**
     * Builds html and attachments once on the calling thread; these copies go into the posted
     * event. Submission needs a non-blank title and a punchDate. A present subjectId updates the
     * subject, otherwise it is created with the date and title. With no punchId, the event is only
     * posted.
     */
    override fun initViews() {
        val html = buildHtml2()
        val attachment = UploadAttachmentObject.Companion.Att()
        for (i in 0 until fileAttachments.size) {
            val data = fileAttachments[i]
            when (data.type) {
                0 -> {
                    if (attachment.images == null) {
                        attachment.images = mutableListOf()
                    }
                    attachment.images!!.add(AttachmentImage(i, data))
                }
                2 -> {
                    if (attachment.videos == null) {
                        attachment.videos = mutableListOf()
                    }
                    attachment.videos!!.add(AttachmentVideo(i, data))
                }
                3 -> {
                    if (attachment.audios == null) {
                        attachment.audios = mutableListOf()
                    }
                    attachment.audios!!.add(AttachmentAudio(i, data))
                }

                else -> {
                    if (attachment.files == null) {
                        attachment.files = mutableListOf()
                    }
                    attachment.files!!.add(AttachmentFile(i, data))
                }
            }
        }
        // An empty title stops here. Loading is hidden first, so the indicator does not stay up.
        val title = findViewById<KoalaRichEditorView>(ViewIds.editor).getEditThemeTitle()
        if (title.isEmpty()) {
            showLoading(false)
            ToastUtils.show(this, MyApp.instance.stringOf(R.string.input_subject_title))
            return
        }
        punchDate?.also { dateObj ->
            mTypeEditorExtModel?.let {uploadModel ->
                if (uploadModel.punchId.isNotEmpty()) {
                    if (uploadModel.subjectId.isNotEmpty()) {
                        // zip pairs the single attachment value with the html string. The request
                        // runs on the io scheduler, and results come back on the main thread,
                        // where doFinally hides loading on success and on error.
                        val disposable = Observable.zip(getAttrObservable(), fetchHtmlObservable(),
                            BiFunction<UploadAttachmentObject.Companion.Att, String, UploadAttachmentObject> { a, h ->
                                UploadAttachmentObject(a, h)
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .flatMap {
                                PunchReq.putSubjectAttachment(coterie?.identifier
                                    ?: "", uploadModel.punchId, uploadModel.subjectId,
                                    it.html, it.attachment)
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally {
                                showLoading(false)
                            }
                            .compose(RequestHelper.retryOf(coterie?.identifier ?: ""))
                            .subscribe({
                                // On success the event carries the html and attachments built at
                                // the top of this method, plus the formatted date. Then the editor
                                // closes. A failure only shows a toast and keeps the editor open.
                                EventBus.getDefault().post(CreatePunchThemeEvent(getDraftDir() + "/" + coterie?.identifier, html, title, dateObj.toStr(), "1", attachment))
                                finish()
                            }, { error ->
                                ToastUtils.show(this, error.message ?: "")
                            })
                        RequestHelper.bindLifecycle(disposable, this)

                    } else {
                        val disposable = Observable.zip(getAttrObservable(), fetchHtmlObservable(),
                            BiFunction<UploadAttachmentObject.Companion.Att, String, UploadAttachmentObject> { a, h ->
                                UploadAttachmentObject(a, h)
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .flatMap {
                                // Creating needs the formatted date and the title, which the
                                // update path above does not send.
                                PunchReq.createSubjectAttachment(coterie?.identifier
                                    ?: "", uploadModel.punchId, dateObj.toStr(), it.html
                                    , it.attachment, title)
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally {
                                showLoading(false)
                            }
                            .compose(RequestHelper.retryOf(coterie?.identifier ?: ""))
                            .subscribe({
                                EventBus.getDefault().post(CreatePunchThemeEvent(getDraftDir() + "/" + coterie?.identifier, html, title, dateObj.toStr(), "1", attachment))
                                finish()
                            }, { error ->
                                ToastUtils.show(this, error.message ?: "")
                            })
                        RequestHelper.bindLifecycle(disposable, this)

                    }
                } else {
                    // With no punchId there is no request. The theme goes out only as the posted
                    // event, and the editor closes at once.
                    showLoading(false)
                    val json = CreatePunchThemeEvent(getDraftDir() + "/" + coterie?.identifier, html, title, dateObj.toStr(), "1", attachment)
                    EventBus.getDefault().post(json)
                    finish()
                }
            }
        } ?: kotlin.run {
            // A missing date blocks submission with its own message.
            showLoading(false)
            ToastUtils.show(this, MyApp.instance.stringOf(R.string.input_subject_data))
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops audio recording so it does not go on while the activity is paused.
        audioRecordDialog.stop()
    }

    /**
     * A ban always wins and keeps publish disabled. Otherwise the check runs in a post on the
     * editor, after pending editor work, and publish is enabled only with content, a non-blank
     * title and publishable still true.
     */
    override fun onEditorIdle() {
        super.onEditorIdle()
        if (banned) {
            // The isEnabled checks avoid resetting the same colour on every idle callback.
            if (findViewById<AppCompatTextView>(ViewIds.publish).isEnabled) {
                findViewById<AppCompatTextView>(ViewIds.publish).isEnabled = false
                findViewById<AppCompatTextView>(ViewIds.publish).setTextColor(colorOf(R.color.color_C3C3C3))
            }
            return
        }
        findViewById<KoalaRichEditorView>(ViewIds.editor).post {
            // contentChanged is set true when the description is empty. onBackPressed reads it
            // with that meaning.
            contentChanged = findViewById<KoalaRichEditorView>(ViewIds.editor).getDesc().isEmpty()
            if (contentChanged) {
                findViewById<KoalaRichEditorView>(ViewIds.editor).showPlaceholder()
                if (findViewById<AppCompatTextView>(ViewIds.publish).isEnabled) {
                    findViewById<AppCompatTextView>(ViewIds.publish).isEnabled = false
                    findViewById<AppCompatTextView>(ViewIds.publish).setTextColor(colorOf(R.color.color_C3C3C3))
                }
            } else {
                findViewById<KoalaRichEditorView>(ViewIds.editor).hideHint()
                if (findViewById<KoalaRichEditorView>(ViewIds.editor).getEditThemeTitle().isNotBlank() && publishable) {
                    //发布按钮
                    if (!findViewById<AppCompatTextView>(ViewIds.publish).isEnabled) {
                        findViewById<AppCompatTextView>(ViewIds.publish).isEnabled = true
                        findViewById<AppCompatTextView>(ViewIds.publish).setTextColor(colorOf(R.color.colorTitleTextLevel1))
                    }
                } else {
                    findViewById<AppCompatTextView>(ViewIds.publish).isEnabled = false
                    findViewById<AppCompatTextView>(ViewIds.publish).setTextColor(colorOf(R.color.color_C3C3C3))
                }
            }
        }
    }

    /**
     * Photo and video picker results are handled whatever the result code is. Capture, file,
     * mention, label and html-parse results are handled only with RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PhotoPicker.photoRequestCode) {
            if (data != null) {
                val path = data.getSerializableExtra(PhotoPicker.photosKey)
                val onlySource = data.getBooleanExtra(PhotoPicker.originalKey, false)
                if (path != null) {
                    insertImages(path as ArrayList<String>, onlySource)
                }
            }
        } else if (requestCode == PhotoPicker.videoRequestCode) {
            if (data != null) {
                val videoPath = data.getSerializableExtra(PhotoPicker.videosKey)
                if (videoPath != null) {
                    for (video in videoPath as ArrayList<VideoBean>) {
                        insertVideo(video)
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.CAPTURE_IMAGE -> {
                    // The camera writes to captureFileName in the cache directory, and that
                    // absolute path is inserted.
                    val file = File(LogUtils.getCacheDir(this), captureFileName).absolutePath
                    if (TextUtils.isEmpty(file)) {
                        return
                    }
                    insertImage(file)
                }
                RequestCodes.PICK_FILE -> {
                    if (data != null) {
                        val uri = data.data
                        val file = LogUtils.getPathFromUri(this, uri)
                        if (TextUtils.isEmpty(file)) {
                            return
                        }
                        // The null check covers a uri that getPathFromUri could not resolve.
                        insertFile(file ?: return, true)
                    }
                }
                RequestCodes.code41 -> {
                    if (data != null) {
                        val userInfo = data.getSerializableExtra(IntentKeys.itemExtra)
                        if (userInfo is UserInfo) {
                            val model = userInfo as UserInfo
                            val id = model.id ?: ""
                            // A missing user id becomes empty. The trailing space separates the
                            // mention from text typed after it.
                            findViewById<KoalaRichEditorView>(ViewIds.editor).insertMention(MentionData(id, model.nickname + " "))
                        }
                    }
                }
                RequestCodes.SELECT_LABEL -> {
                    if (data != null) {
                        val isDelete = data.getBooleanExtra(IntentKeys.deleteFlag, false)
                        val label = data.getSerializableExtra(IntentKeys.itemExtra)
                        if (label != null && label is Label) {
                            if (isDelete) {
                                // Delete: removes the matching label by id. If fewer than five
                                // items remain and the last one is not already the add
                                // placeholder, a new placeholder is appended. Otherwise the last
                                // item is refreshed.
                                for (index in 0 until labelAdapter.list.size) {
                                    val any = labelAdapter.list[index]
                                    if (any is Label) {
                                        if (any.id == label.id) {
                                            labelAdapter.removeData(index)
                                            val lastIndex = labelAdapter.getData(labelAdapter.itemCount - 1)
                                            if (labelAdapter.itemCount < 5 && lastIndex !is AddLabelModel) {
                                                labelAdapter.loadData(AddLabelModel(labelAdapter.itemCount))
                                            } else {
                                                labelAdapter.notifyItemChanged(labelAdapter.itemCount - 1, labelAdapter.itemCount)
                                            }
                                            break
                                        }
                                    }
                                }
                            } else if (labelAdapter.itemCount <= maxCount) {
                                if (labelAdapter.list.none { it is Label && it.id == label.id }) {
                                    labelAdapter.loadData(labelAdapter.itemCount - 1, label)
                                    if (labelAdapter.itemCount == maxCount + 1) {
                                        labelAdapter.removeData(labelAdapter.itemCount - 1)
                                    } else {
                                        labelAdapter.notifyItemChanged(labelAdapter.itemCount - 1, labelAdapter.itemCount)
                                    }
                                    findViewById<RecyclerView>(ViewIds.recycle_labels).scrollToPosition(labelAdapter.itemCount - 1)
                                }
                            }
                        }
                    }
                    // Runs for every label result, even with no data, and clicks the editor after
                    // the current layout pass.
                    findViewById<KoalaRichEditorView>(ViewIds.editor).post { findViewById<KoalaRichEditorView>(ViewIds.editor).performClick() }
                }
                RequestCodes.parseHtmlRequestCode->{
                    val parsedVideoHtml = data?.getSerializableExtra("parseHtml")as? ParseHtmlVideoResponse
                    parsedVideoHtml?.let {
                        // Looks up the ext view at index audioCount. If it is an html-video view,
                        // only its link data is replaced. Otherwise a new parsed video is
                        // inserted.
                        val extBaseView = findViewById<KoalaRichEditorView>(ViewIds.editor).getExtView(audioCount)
                        val extViewHtmlVideo = extBaseView as? KoalaHtmlVideoView
                        extViewHtmlVideo?.let {view->

                            val linkData = LinkData().apply {
                                url = it.url
                                title = it.title
                                cover = it.cover
                            }
                            view.bindLinkData(linkData)
                        } ?: kotlin.run {
                            insertParsedVideo(parsedVideoHtml,true)
                        }
                    }

            }
        }
    }
    }

    /**
     * Treats a bottom edge that moves by more than a third of the screen height as the keyboard
     * opening or closing. A zero bottom, as on the first layout, is ignored. Example: with height
     * 1920 the limit is 640, so a bottom drop from 1800 to 1000 sets isDraftSaving.
     */
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > screenHeight(this) / 3) {
            isDraftSaving = true
        } else if (oldBottom != 0 && bottom != 0 && bottom - oldBottom > screenHeight(this) / 3) {
            isDraftSaving = false
        }
    }

    override fun onBackPressed() {
        // While dirty, back does nothing here. With content present (contentChanged false) the
        // drop-draft dialog asks first. With an empty editor, back proceeds normally.
        if (!dirty) {
            if (!contentChanged) {
                askDialog.show(supportFragmentManager, "dropDraftDialog")
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        // Dismisses a showing picker before the activity is torn down.
        timePicker?.apply {
            if (isShowing) {
                dismiss()
            }
        }
        super.onDestroy()
    }

    private val clearContentListener = View.OnClickListener {
        // Delegates to moreClickListener from the base editor.
        moreClickListener.onClick(it)
    }

    private val publishListener = View.OnClickListener {
            // While isDirty is set, publish does not submit. It shows the title
            // bar and sets the label back to save.
            if (dirty) {
                findViewById<RelativeLayout>(ViewIds.editorTitlePunch).visibility = View.VISIBLE
                applyOrientation()
                findViewById<AppCompatTextView>(ViewIds.publish).text = stringOf(R.string.photo_save)
            } else {
                refreshAttachments()
            }
    }

    /**
     * Mirrors publishListener's dirty handling. When not dirty it goes through onBackPressed and
     * its draft prompt.
     */
    private val cancelListener = View.OnClickListener {
            if (dirty) {
                findViewById<RelativeLayout>(ViewIds.editorTitlePunch).visibility = View.VISIBLE
                applyOrientation()
                findViewById<AppCompatTextView>(ViewIds.publish).text = stringOf(R.string.photo_save)
            } else {
                onBackPressed()
            }
    }

    /**
     * Lets changes inside ext views re-run the publish button check.
     */
    private val extViewCallback: KoalaExtView.Listeners.ExtViewCallback = object : KoalaExtView.Listeners.ExtViewCallback {
        override fun onEditorIdle() {
            this@EditorPThemeActivity.onEditorIdle()
        }
    }

    /**
     * While an ext view has focus the toolbar row is hidden, and it comes back when focus leaves.
     */
    private val focusChangeListener: View.OnFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        findViewById<RelativeLayout>(ViewIds.menuContain).visibility = if (hasFocus) View.GONE else View.VISIBLE
    }

    /**
     * Set only in onCreate when a ban end timestamp exists, so it never changes after startup.
     */
    private var banned = false

    /**
     * The nested handler and consumer classes call into the activity through these helpers. Each
     * one simply forwards to the instance it is given.
     */
    companion object {
        fun applySaveFlag(activity: EditorPThemeActivity, response: m, date: Date, model: TypeEditorExtModel) {
            activity.applySaveFlag(response, date, model)
        }

        fun updateTipsForDate(activity: EditorPThemeActivity, date: Date, model: TypeEditorExtModel) {
            activity.updateTipsForDate(date, model)
        }

        fun getEditorModel(activity: EditorPThemeActivity): TypeEditorExtModel? {
            return activity.mTypeEditorExtModel
        }

        fun getPunchDate(activity: EditorPThemeActivity): Date? {
            return activity.punchDate
        }

        fun setPunchDate(activity: EditorPThemeActivity, date: Date) {
            activity.punchDate = date
        }

        /**
         * Packs coterie, event and model into extras and starts the editor for a result, with
         * requestCode 0 by default. The model is required, while the event and coterie may be
         * null. The activity reads the event and model extras lazily.
         */
        fun start(act: Activity, event: CreatePunchThemeEvent? = null, typeEditorExtModel: TypeEditorExtModel, coterie: Coterie? = null, requestCode: Int = 0){
            val intent = Intent(act, EditorPThemeActivity::class.java)
            intent.putExtra(IntentKeys.coterie, coterie)
            intent.putExtra(IntentKeys.punchThemeEvent, event)
            intent.putExtra(IntentKeys.typeEditorExt, typeEditorExtModel)
            act.startActivityForResult(intent, requestCode)
            // Pairs a bottom-to-top entry animation with an unchanged exit for the calling
            // activity.
            act.overridePendingTransition(R.anim.activity_anim_bottom_to_top,R.anim.activity_anim_not_change)
        }

    }
}
