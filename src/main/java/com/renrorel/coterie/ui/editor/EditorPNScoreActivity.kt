/*
 * Lets a coterie member write or edit a scored remark on a topic: a score, text and at most one
 * audio clip, then publish it. The companion's start launches the screen for a result, with the
 * editor model, coterie and topic as intent extras. onCreate checks the member's ban, wires the
 * toolbar and editor listeners, sets the publish button's state, and then restores the member's
 * existing remark. onEditorIdle reads the shared banned flag, the text and the score to enable or
 * disable publishing. initViews builds an add or change request, posts a FinishPunchScoreEvent on
 * success and finishes the screen either way.
 */
package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.screenWidth
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.spToPx
import com.renrorel.coterie.model.AddPunchScoreRequestModel
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.ChangePunchScoreRequestModel
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.RemarkModel
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.model.event.FinishPunchScoreEvent
import com.renrorel.coterie.model.event.PunchScoreType
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.main.KoalaExtView
import com.renrorel.coterie.ui.editor.main.MentionSpan
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.punch.widget.CalendarManager
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.media.audio.AudioRecordFinishEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.ActionTextHolder
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_editor.*
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap

class EditorPNScoreActivity : AbsEditorActivity(), View.OnLayoutChangeListener, KodeinAware {
    companion object {
        /**
         * The requestCode defaults to 0; the extras written here are read back lazily by
         * mTypeEditorExtModel and mTopic, and the screen slides in from the bottom while the
         * caller stays still.
         */
        fun start(act: Activity, typeEditorExtModel: TypeEditorExtModel, coterie: Coterie? = null, topic: Topic? = null, requestCode: Int = 0) {
            val intent = Intent(act, EditorPNScoreActivity::class.java)
            intent.putExtra(IntentKeys.coterieKey, coterie)
            intent.putExtra(IntentKeys.topicKey, topic)
            intent.putExtra(IntentKeys.typeEditorExtKey, typeEditorExtModel)

            act.startActivityForResult(intent, requestCode)
            act.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }
    }

    /**
     * The "identifier" tag resolves to the coterie's identifier, or an empty string when there is
     * no coterie; as a singleton, the value is computed once, on first lookup.
     */
    override val kodein = Kodein {
        bind<String>(tag = "identifier") with singleton { coterie?.identifier ?: "" }
    }

    /**
     * Read once, on first access, from the extra that start puts in the intent.
     */
    private val mTypeEditorExtModel: TypeEditorExtModel? by lazy {
        intent.getSerializableExtra(IntentKeys.typeEditorExtKey) as TypeEditorExtModel
    }

    /**
     * The safe cast yields null when no topic was passed; with a null topic, restoreRemarkDraft
     * does nothing and initViews sends no request.
     */
    private val mTopic: Topic? by lazy {
        intent.getSerializableExtra(
                IntentKeys.topicKey) as? Topic
    }

    /**
     * Set only in onCreate, and onEditorIdle reads it to keep publishing disabled for the rest of
     * the screen's life.
     */
    private var banned = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The root view is kept so the layout-change listener can watch its height for keyboard
        // show and hide.
        val view = LayoutInflater.from(this).inflate(R.layout.activity_editor, null, false)
        setContentView(view)
        ViewCompat.setBackgroundTintList(tips, ColorStateList.valueOf(getColorRes(R.color.colorWarn)))
        view.addOnLayoutChangeListener(this)

        val identifier = coterie?.identifier
                ?: ""
        // Ban information comes from the cached coterie detail, so a missing cache entry leaves
        // the member unbanned.
        val coterieDetail = CoterieStore.getCoterie(identifier)
        if (coterieDetail != null) {
            coterieDetail.me?.let { userInfo ->
                userInfo.ban_end_ts?.let { ts ->
                    val forever = "forever"
                    val time = DateUtils.formatBanEnd(ts.toDouble())
                    // The formatted end time is compared with the literal "forever" to choose the
                    // permanent-ban message over the timed one.
                    if (time == forever) {
                        tips.text = getStringRes(R.string.ban_user_forever)
                    } else {
                        tips.text = resources.getString(R.string.ban_user_time, time)
                    }
                    // Any non-null ban_end_ts marks the member banned, whatever its value.
                    banned = true
                }
            }
        }
        tips.visibility = if (banned) View.VISIBLE else View.GONE
        // Order matters: updateLabelLayout binds the editor's listeners and topic, and
        // onEditorIdle then sets the publish state. restoreRemarkDraft runs last, so the draft
        // text lands in an editor that is already set up.
        initTopBar()
        updateLabelLayout()
        initDialog()
        onEditorIdle()
        restoreRemarkDraft()
    }

    /**
     * Refills the editor from the member's remark on the topic: its text into the focused edit
     * field and its audio as an audio view. When there is no topic or no matching remark, nothing
     * changes.
     */
    private fun restoreRemarkDraft() {
        val topicModel = mTopic

        topicModel ?: return
        // the current user's own remark on this topic, if any
        val currentRemark = topicModel.remarks.firstOrNull {
            it.user?.id ==
                    CoterieStore.getCoterie(coterie?.identifier ?: "")?.me?.id
        }
        currentRemark?.let { remark ->
            remark.content?.let {
                editor.recentFocusEdit?.setText(it)
                // Places the caret after the restored text, e.g. at 5 for "hello".
                editor.recentFocusEdit?.setSelection(it.length)
            }
            remark.audio?.let { audio ->
                editor.insertAudio(RichTextParser.audioFileData(audio.apply { position = 0 }))
                refreshAudioViews()
            }
        }
    }

    /**
     * Without a coterie identifier, a toast is shown and finish is called; the toolbar is still
     * set up below.
     */
    private fun initTopBar() {
        val coterieIdentifier = coterie?.identifier
        if (coterieIdentifier.isNullOrEmpty()) {
            ToastUtils.show(this@EditorPNScoreActivity, getStringRes(R.string.coterie_info_error))
            finish()
        }
        publish.text = getStringRes(R.string.publish)
        editor_title.text = getStringRes(R.string.editor_score_punch_note)
        editor_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, spToPx(17f))
        identifier.visibility = View.GONE

        publish.setOnClickListener(publishClickListener)
        cancel.setOnClickListener(cancelClickListener)
    }

    /**
     * While in edit mode (dirty), the first click only leaves edit mode and relabels the button;
     * only a click outside edit mode goes on to refreshAttachments.
     */
    private val publishClickListener = View.OnClickListener {
        if (dirty) {
            exitEditMode()
            publish.text = getStringRes(R.string.punch)
        } else {
            refreshAttachments()
        }
    }
    /**
     * Like publish, a click while dirty only leaves edit mode; otherwise it goes through
     * onBackPressed, which may ask about dropping the draft.
     */
    private val cancelClickListener = View.OnClickListener {
        if (dirty) {
            exitEditMode()
            publish.text = getStringRes(R.string.punch)
        } else {
            onBackPressed()
        }
    }

    /**
     * isCheckIn is true when the topic's type equals TopicType.CHECK_IN_NOTE's type.
     */
    private val openTopicDetailListener = View.OnClickListener {
        mTopic?.let {
            CoterieDetailActivity
                    .start(this@EditorPNScoreActivity, coterie!!.identifier, it.id, null, isCheckIn = it.type == TopicType.CHECK_IN_NOTE.type)
        }
    }

    /**
     * When the topic extension view changes height, the publish state is re-evaluated.
     */
    private val extViewListener = object : KoalaExtView.EditorCallbacks.SizeListener {
        override fun onHeightChanged(height: Double) {
            onEditorIdle()
        }
    }

    private val scoreAudioClickListener = View.OnClickListener {
        // Both record-audio and storage permissions are requested. checkAudioPermission gates the
        // branch: when it fails, the permission dialog shows; when it passes but the request was
        // denied, nothing happens.
        Azure(this).permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe { granted ->
            if (checkAudioPermission()) {
                if (granted) {
                    // One audio clip per score: with an audio view already present, a toast is
                    // shown instead of the recorder.
                    if (editor.getAudioCount() >= 1) {
                        ToastUtils.show(this, getStringRes(R.string.limit_audio_upload_one))
                    } else {
                        applyOrientation()
                        audioRecordDialog.show()
                        // Focus returns to the last focused text field when the recorder is
                        // dismissed.
                        audioRecordDialog.setOnDismissListener {
                            editor?.recentFocusEdit?.restoreFocus()
                        }
                    }
                }
            } else {
                showPermissionDialog()
            }
        }.request()
    }

    /**
     * Sets up the attachment bar for scoring: the audio entry is shown, the "more" entry is
     * hidden, and the font menu is parked off-screen to the right by moving it by one screen
     * width.
     */
    private fun updateLabelLayout() {
        score_audio_contain.visibility = View.VISIBLE

        image.background = getDrawableRes(R.drawable.svg_font_image)
        video.background = getDrawableRes(R.drawable.svg_font_video)
        score_audio.background = getDrawableRes(R.drawable.svg_font_audio)
        file.background = getDrawableRes(R.drawable.svg_file)
        link.background = getDrawableRes(R.drawable.svg_editor_link)
        more_container.visibility = View.GONE

        menu_cover.setOnClickListener(coverClickListener)
        font_icon_container.setOnClickListener(fontIconClickListener)

        font_menu.translationX = screenWidth(this).toFloat()
        image_container.setOnClickListener(imageClickListener)
        video_contain.setOnClickListener(videoClickListener)
        score_audio_contain.setOnClickListener(scoreAudioClickListener)
        file_container.setOnClickListener(fileClickListener)
        link_container.setOnClickListener(linkClickListener)
        more_container.setOnClickListener(moreClickListener)

        h1_container.setOnClickListener(h1ClickListener)
        h2_container.setOnClickListener(h2ClickListener)
        gravity_container.setOnClickListener(gravityClickListener)
        bold_container.setOnClickListener(boldClickListener)
        block_quote_container.setOnClickListener(blockQuoteClickListener)
        paragraph_container.setOnClickListener(paragraphClickListener)
        // This activity handles clicks on image, video, audio, file and link views; bindTopic gets
        // the topic-detail listener and the size listener that re-runs onEditorIdle.
        editor.apply {
            setOnEditTextChangedListener(editTextChangedListener)
            setOnNewContentListener(newContentListener)
            showPlaceholder(false)
            setOnImageClickListener(this@EditorPNScoreActivity)
            setOnVideoClickListener(this@EditorPNScoreActivity)
            setOnAudioClickListener(this@EditorPNScoreActivity)
            setOnFileClickListener(this@EditorPNScoreActivity)
            setOnLinkClickListener(this@EditorPNScoreActivity)
            bindTopic(coterie?.identifier ?: "", mTopic, openTopicDetailListener, extViewListener)
            setPlaceholder(getStringRes(R.string.input_editor_punch_note_score))
            recentFocusEdit?.setFocused(true)
        }

    }

    /**
     * Builds the audio action menu from the base dialog: a delete item, a Line, and a cancel item,
     * plus a Division.
     */
    override fun initDialog() {
        super.initDialog()

        val list = mutableListOf(getStringRes(R.string.delete), Line(1, 0), getStringRes(R.string.cancel))
        val itemClick = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                audioDialog.dismiss()
                if (position == 0) {
                    // Only the first item (delete) removes the editor view at audioIndex; any
                    // other item just closes the dialog.
                    editor.deleteView(audioIndex)
                }
            }
        }

        val adapter = audioDialog.adapter

        adapter.a(RegisterItem(R.layout.widget_menu_dialog_list_item,
                ActionTextHolder::class.java, itemClick))
        adapter.c()

        // The Division goes two places before the end: [delete, Line, cancel] has size 3, so it is
        // inserted at 1, giving [delete, Division, Line, cancel].
        list.add(list.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
        adapter.b(list)
    }

    /**
     * Gathers the score, the joined text and the first audio attachment, then sends them to the
     * server as a new or a changed remark.
     */
    override fun initViews() {

        val attachments = UploadAttachmentObject.Companion.Att()
        // Attachments are grouped by type code: 0 images, 2 videos, 3 audios, any other value
        // files. Each keeps its index i in fileAttachments, so skipped null entries still use up
        // an index, and each list is created only when its first item arrives.
        for (i in 0 until fileAttachments.size) {
            val attachment = fileAttachments[i] ?: continue

            when (attachment.type) {
                0 -> {
                    if (attachments.images == null) {
                        attachments.images = ArrayList()
                    }

                    attachments.images!!.add(AttachmentImage(i, attachment))
                }

                2 -> {
                    if (attachments.videos == null) {
                        attachments.videos = ArrayList()
                    }

                    attachments.videos!!.add(AttachmentVideo(i, attachment))
                }

                3 -> {
                    if (attachments.audios == null) {
                        attachments.audios = ArrayList()
                    }

                    attachments.audios!!.add(AttachmentAudio(i, attachment))
                }

                else -> {
                    if (attachments.files == null) {
                        attachments.files = ArrayList()
                    }

                    attachments.files!!.add(AttachmentFile(i, attachment))
                }
            }
        }

        val editorScore = editor.editScore
        val content = StringBuilder()
        // Only KoalaEditTextView text goes into the request, one line per view; media views add
        // nothing to content.
        editor.allViews.forEach { view ->
            if (view is KoalaEditTextView) {
                content.append(view.content)
                content.append(System.lineSeparator())
            }
        }
        // This trims only the separator after the last view: "a", "b" give "a\nb\n" and then
        // "a\nb". With no text views, lastIndex is -1 and content stays empty.
        val lastIndex = content.lastIndexOf(System.lineSeparator())
        if (lastIndex != -1) {
            content.delete(lastIndex, content.length)
        }

        var audio: MutableMap<String, String>? = null

        // Only the first audio attachment is sent, as the score's audio. A duration of 12 is sent as
        // "12.0".
        val fileData = fileAttachments.firstOrNull { it?.type == 3 }
        if (fileData != null) {
            // A LinkedHashMap keeps duration before url; the url is sent as an empty string when
            // fileUrl is null.
            audio = LinkedHashMap()
            audio["duration"] = fileData.duration.toDouble().toString()
            audio["url"] = fileData.fileUrl ?: ""
        }

        mTypeEditorExtModel?.also { model ->
            val remarkId = model.remarkId
            // An empty remarkId means the member has no remark yet, so an add request is sent for
            // the topic; any other id sends a change request for that remark.
            if (remarkId.isEmpty()) {
                mTopic?.let {
                    val disposable = PunchReq
                            .addPunchScore(coterie?.identifier!!,
                                    AddPunchScoreRequestModel(it.id, editorScore = editorScore, content = content.toString(), audio = audio))
                            .compose(RequestHelper.applySchedulers())
                            .compose(RequestHelper.handleError(coterie?.identifier!!, true, false))
                            .subscribe(Consumer<RemarkModel> {
                                // On success, loading is hidden and an ADD FinishPunchScoreEvent
                                // with the topic id is posted. On error, only a ServerThrowable's
                                // message is toasted, and the screen finishes in both cases.
                                this@EditorPNScoreActivity.showLoading(false)
                                org.greenrobot.eventbus.EventBus.getDefault().post(FinishPunchScoreEvent(it, mTopic!!.id, PunchScoreType.ADD))
                                this@EditorPNScoreActivity.finish()
                            }, Consumer<Throwable> {
                                if (it is ServerThrowable) {
                                    ToastUtils.show(it.response.error.message)
                                }
                                this@EditorPNScoreActivity.showLoading(false)
                                this@EditorPNScoreActivity.finish()
                            })
                    // The subscription is bound to this activity's lifecycle via RequestHelper.
                    RequestHelper.bindLifecycle(disposable, this@EditorPNScoreActivity)
                }
            } else if (mTopic != null) {
                // The change request names the remark by remarkId rather than the topic id;
                // success posts an UPDATE event, and errors are handled as in the add path.
                val disposable = PunchReq
                        .changePunchScore(coterie?.identifier!!,
                                ChangePunchScoreRequestModel(remarkId, editorScore, content.toString(), audio))
                        .compose(RequestHelper.applySchedulers())
                        .compose(RequestHelper.handleError(coterie?.identifier!!, true, false))
                        .subscribe(Consumer<RemarkModel> {
                            this@EditorPNScoreActivity.showLoading(false)
                            org.greenrobot.eventbus.EventBus.getDefault().post(FinishPunchScoreEvent(it, mTopic!!.id, PunchScoreType.UPDATE))
                            this@EditorPNScoreActivity.finish()
                        }, Consumer<Throwable> {
                            if (it is ServerThrowable) {
                                ToastUtils.show(it.response.error.message)
                            }
                            this@EditorPNScoreActivity.showLoading(false)
                            this@EditorPNScoreActivity.finish()
                        })
                RequestHelper.bindLifecycle(disposable, this@EditorPNScoreActivity)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the recorder dialog when the screen leaves the foreground.
        audioRecordDialog.pause()
    }

    override fun onAudioEvent(event: AudioRecordFinishEvent): Boolean {
        // A finished recording is inserted into the editor, and true is returned to the caller.
        insertAudio(event.audio, true, false)
        return true
    }

    /**
     * Refreshes each audio view's status and layout, then shows the audio button as disabled once
     * one clip exists, which matches the one-clip limit in scoreAudioClickListener.
     */
    fun refreshAudioViews(): Boolean {
        editor.allAudioViews.forEach {
            it.refreshStatus()
            it.refreshLayout()
        }
        if (editor.getAudioCount() >= 1) {
            score_audio.background = getDrawableRes(R.drawable.svg_font_audio_disable)

        } else {
            score_audio.background = getDrawableRes(R.drawable.svg_font_audio)
        }
        return true
    }

    override fun onEditorIdle() {
        super.onEditorIdle()
        // A banned member's publish button is disabled and greyed only once, and the method
        // returns before the placeholder is touched.
        if (banned) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.setTextColor(getColorRes(R.color.color_C3C3C3))
            }
            return
        }
        // Posted, so the check runs after the editor's pending layout; contentChanged is true when
        // the editor's description is empty.
        editor.post {
            contentChanged = editor.getDesc().isEmpty()
            if (contentChanged) {
                editor.showPlaceholder()
                val editScore = editor.editScore
                // With no text, publishing depends on the score alone, compared as a string: "3"
                // sorts after "0" and enables the button, while "0" or a null score disables it.
                if (editScore != null && 0 < editScore.compareTo("0")) {
                    publish.isEnabled = true
                    publish.setTextColor(getColorRes(R.color.colorTitleTextLevel1))
                } else if (publish.isEnabled) {
                    publish.isEnabled = false
                    publish.setTextColor(getColorRes(R.color.color_C3C3C3))
                }
            } else {
                // Any text enables publishing whatever the score is.
                editor.hidePlaceholder()
                if (!publish.isEnabled) {
                    publish.isEnabled = true
                    publish.setTextColor(getColorRes(R.color.colorTitleTextLevel1))
                }
            }
        }
    }

    override protected fun onActivityResult(requestCode: Int, sbCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, sbCode, data)
        // Picker results are handled before the RESULT_OK check, so paths or videos in the
        // returned data are inserted whatever the result code.
        if (requestCode == PhotoPicker.photoRequestCode) {
            data ?: return
            val paths = data.getSerializableExtra(PhotoPicker.photosKey) as ArrayList<String>?
            paths?.forEach {
                insertImage(it)
            }

            return
        }
        if (requestCode == PhotoPicker.videoRequestCode) {
            data ?: return
            val videos = data.getSerializableExtra(PhotoPicker.videosKey) as ArrayList<VideoBean>?
            videos?.forEach {
                insertVideo(it)
            }
            return
        }

        if (sbCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == RequestCodes.CAPTURE_IMAGE) {
            // The captured image is expected in the log cache directory under captureFileName.
            val path = File(LogUtils.getCacheDir(this), captureFileName).absolutePath
            if (path.isNullOrEmpty()) {
                return
            }

            insertImage(path)

        } else if (requestCode == RequestCodes.PICK_FILE) {
            data ?: return
            val uri = data.data
            // The picked file's URI is turned into a path; an empty path means nothing is
            // inserted.
            val path = LogUtils.getPathFromUri(this, uri!!)

            if (path.isNullOrEmpty()) {
                return
            }

            insertFile(path, true)

        } else if (requestCode == RequestCodes.SELECT_LABEL) {
            if (data != null) {
                // remove defaults to false, so a result without the flag counts as adding the
                // label.
                val remove = data.getBooleanExtra(IntentKeys.removeKey, false)
                val label = data.getSerializableExtra(IntentKeys.labelKey)

                when (label) {
                    is Label -> {
                        if (remove) {
                            // The loop stops at the first label with a matching id. Afterwards,
                            // when fewer than 5 items remain and the last is not an AddLabelModel,
                            // a new AddLabelModel built from the current count is passed to b;
                            // otherwise the last item is refreshed.
                            for (i in 0 until labelAdapter.a().size) {
                                val item = labelAdapter.a()[i]

                                if (item is Label && item.id == label.id) {
                                    labelAdapter.b(i)

                                    val addLabel = labelAdapter.a(labelAdapter.itemCount - 1)
                                    if (labelAdapter.itemCount < 5 && addLabel !is AddLabelModel) {
                                        labelAdapter.b(AddLabelModel(labelAdapter.itemCount))
                                    } else {
                                        labelAdapter.notifyItemChanged(labelAdapter.itemCount - 1, labelAdapter.itemCount)
                                    }
                                    break
                                }
                            }
                        } else {
                            // A label is added only while the count is at most maxCount and its id
                            // is not yet present. Reaching maxCount + 1 items calls b with the
                            // last index; otherwise the last item is refreshed, and the list then
                            // scrolls to its end.
                            if (labelAdapter.itemCount <= AbsEditorActivity.maxCount) {
                                val alreadyAdded = labelAdapter.a().any { it is Label && it.id == label.id }
                                if (!alreadyAdded) {
                                    labelAdapter.a(labelAdapter.itemCount - 1, label)
                                    if (labelAdapter.itemCount == (AbsEditorActivity.maxCount + 1)) {
                                        labelAdapter.b(labelAdapter.itemCount - 1)
                                    } else {
                                        labelAdapter.notifyItemChanged(labelAdapter.itemCount - 1, labelAdapter.itemCount)
                                    }
                                    recycle_labels.scrollToPosition(labelAdapter.itemCount - 1)
                                }
                            }
                        }
                    }
                }
            }
            // After any label result, the editor is clicked once layout settles, even when data is
            // null.
            editor.post {
                editor.performClick()
            }
        } else if (requestCode == RequestCodes.code41) {
            data ?: return
            val label = data.getSerializableExtra(IntentKeys.labelKey)
            // Only a UserInfo result inserts a mention; its text is the nickname plus a trailing
            // space, and the id becomes an empty string when null.
            if (label is UserInfo) {
                val userId = label.id ?: ""
                editor.insertMention(MentionSpan(userId, "${label.nickname} "))
            }

        }
    }

    // a height change of more than a third of the screen means the soft keyboard was shown or hidden
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // With a 1920-pixel screen the threshold is 640: a bottom falling from 1920 to 1000 (920)
        // sets isDraftSaving, and a rise of the same size clears it. Zero bottoms, as on the first
        // layout, are ignored.
        if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > screenHeight(this) / 3) {
            isDraftSaving = true
        } else if (oldBottom != 0 && bottom != 0 && bottom - oldBottom > screenHeight(this) / 3) {
            isDraftSaving = false
        }
    }

    override fun onBackPressed() {
        // While dirty, back does nothing. When there is text (contentChanged false), the
        // drop-draft dialog is shown. Only an empty editor closes straight away.
        when {
            dirty -> {
            }

            !contentChanged -> {
                askDialog.show(this.supportFragmentManager, "dropDraftDialog")
            }

            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        // Clears the calendar manager's current day item before the activity is torn down.
        CalendarManager.getInstance().setCurrentDayItem(null)
        super.onDestroy()
    }
}
