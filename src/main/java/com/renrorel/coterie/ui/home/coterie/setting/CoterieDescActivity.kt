/*
 * Lets a user edit one of three texts for a coterie, chosen by the "textType" extra: the rich-text
 * description in the editor, the plain-text join question, or a short chat description. onCreate
 * reads the cached coterie from CoterieStore, shows the matching layout, seeds the text and
 * counter, and wires the toolbar and editor buttons. The finish button saves differently for each
 * type. The description goes out through initViews as an update_space task with its attachments,
 * and the question through CoterieOperationViewModel or back to the join-way caller. The chat
 * description is posted as a CoterieDescEvent. Successful saves refresh FeedCache and post
 * IdentifierLabel before finishing.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import com.renrorel.coterie.extension.screenWidth
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.UpdateSpaceRequest
import com.renrorel.coterie.api.request.UploadSpaceDescModel
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.formatBanEnd as dateFormatBanEnd
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.textOf as textValue
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Question
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.editor.AbsEditorActivity
import com.renrorel.coterie.ui.editor.RichTextParser
import com.renrorel.coterie.ui.editor.UploadAttachmentObject
import com.renrorel.coterie.ui.editor.main.MentionUser
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CommonUtils
import com.renrorel.coterie.utils.DialogUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.getCaptureDir
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.widget.ActivityStyle
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.stainberg.koala.koalahttp.KoalaTaskListener
import com.stainberg.koala.koalahttp.l
import kotlinx.android.synthetic.main.activity_coterie_desc.*
import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton
import java.io.File

class CoterieDescActivity : AbsEditorActivity(), KodeinAware {
    /**
     * The "identifier" binding is a singleton, so it is computed on first lookup: it takes
     * coterie's identifier when coterie is non-null, otherwise the identifier from the intent.
     */
    override val kodein: Kodein = Kodein {
        bind<String>(tag = "identifier") with singleton {
            val coterieFeedAndDraft = coterie
            coterieFeedAndDraft?.identifier ?: identifier
        }
    }

    companion object {
        /**
         * @param activity Activity 用来 startActivity
         * @param identifier String 要修改的信息所属的小组
         * @param type String 要修改啥信息
         *      CommonUtils.coterieTextTypeDesc 修改小组描述
         *      CommonUtils.coterieTextTypeQuestion 修改入组问题，不能为空
         *      CommonUtils.coterieTextTypeChatDesc 修改聊天室描述
         * @param isJoinWay Boolean 判断是不是从加组方式发出的修改问题设置
         * @param value String? 此参数表示传进原来的内容便于自己查看
         */
        fun start(
            activity: Activity,
            identifier: String,
            type: String,
            isJoinWay: Boolean = false,
            value: String? = null
        ) {
            // The extra keys written here ("textType", "value", "isJoinWay") are the ones onCreate
            // and the chat branch read back, so they must stay in step.
            val intent = Intent(activity, CoterieDescActivity::class.java)
            intent.putExtra(IntentKeys.identifier, identifier)
            intent.putExtra("textType", type)
            intent.putExtra("value", value)

            // Only question edits expect a result. The request code tells a join-way caller apart
            // from a feed refresh, and "isJoinWay" is only put on the intent in the join-way case.
            // Other types are started without a result.
            if (type == CommonUtils.coterieTextTypeQuestion) {
                if (isJoinWay) {
                    intent.putExtra("isJoinWay", isJoinWay)
                    activity.startActivityForResult(intent, JoinWayActivity.getJoinRequestCode())
                } else {
                    activity.startActivityForResult(intent, RequestCodes.Codes.REFRESH_FEED)
                }
            } else {
                activity.startActivity(intent)
            }

            // The chat description slides in from the right and every other type rises from the
            // bottom. finish() plays the matching reverse animation for the same textType.
            if (type == CommonUtils.coterieTextTypeChatDesc) {
                activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            } else {
                activity.overridePendingTransition(
                    R.anim.activity_anim_bottom_to_top,
                    R.anim.activity_anim_not_change
                )
            }
        }
    }

    /**
     * Set only from the "isJoinWay" extra. When true, a valid question is returned to the caller
     * instead of being saved over the network.
     */
    private var isFromJoinWay = false
    /**
     * Set true only when the cached membership has a ban_end_ts. It controls whether the ban tip
     * is shown.
     */
    private var isUserBanned = false
    private var textType = ""

    /**
     * Lazy, so it is read from the intent on first use. It falls back to an empty string when the
     * extra is missing.
     */
    private val identifier by lazy {
        intent?.getStringExtra(IntentKeys.identifier) ?: ""
    }

    /**
     * The text the editing started from. loadPinnedLabels and updateLabelUpVisibility compare the
     * current input against it to decide whether anything changed.
     */
    private var originalText: String? = null

    /**
     * Stays 0 until onCreate picks 1000, 140 or 30 for the text type. The counter and the input
     * length filter use it.
     */
    private var maxLength = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_desc)
        ActivityStyle.attach(this)

        // The !! throws if the extra is missing; start() always puts it.
        textType = intent.getStringExtra("textType")!!

        val intent = getIntent()
        isFromJoinWay = intent.getBooleanExtra("isJoinWay", false)

        val desc = "CoterieDescActivity isFromJoinWay = $isFromJoinWay"
        LogUtils.log(desc)

        // This local shadows any coterie property and holds only the space part of the cached
        // entry, which may be absent.
        val coterie = CoterieStore.getCoterie(identifier)?.space

        if (textType == CommonUtils.coterieTextTypeDesc) {
            spaceDescLayout.visibility = View.VISIBLE
            spaceQuestionLayout.visibility = View.GONE
            maxLength = 1000
            editor.reset()
            midTitle.text = stringOf(this, R.string.space_desc)
            originalText = coterie?.formatDescription()
            // The editor is filled from the description and its attachments only when a
            // description exists; otherwise it stays reset.
            coterie?.description?.let { description ->
                RichTextParser.setupContents(this, editor, description, coterie.attachments, null, null)
            }
        } else if (textType == CommonUtils.coterieTextTypeQuestion) {
            spaceDescLayout.visibility = View.GONE
            spaceQuestionLayout.visibility = View.VISIBLE
            maxLength = 140
            midTitle.text = stringOf(this, R.string.check_question)

            // A missing question leaves originalText null, so the counter starts at the full
            // limit.
            coterie?.question?.let {
                originalText = it.content
            }

            val questionText = originalText
            if (questionText != null) {
                nameEdit.setText(questionText)
                nameEdit.setSelection(questionText.length)
                // The watcher is not attached yet, so the counter is set by hand. For example, a
                // 20-character question shows 140 - 20 = 120.
                textNum.text = (maxLength - questionText.length).toString()

            } else {
                textNum.text = maxLength.toString()
            }

            // The text is set before the length filter is installed, so an existing question
            // longer than 140 characters is not cut. In that case the counter starts negative.
            nameEdit.addTextChangedListener(textWatcher)
            val filter = InputFilter.LengthFilter(maxLength)
            nameEdit.filters = arrayOf(filter)

            textNum.setTextColor(colorOf(this, R.color.colorAssistText))
            // Posting the focus request lets it run after the view is laid out.
            nameEdit.post {
                nameEdit.requestFocus()
            }
        } else if (textType == CommonUtils.coterieTextTypeChatDesc) {
            spaceDescLayout.visibility = View.GONE
            spaceQuestionLayout.visibility = View.VISIBLE
            maxLength = 30
            midTitle.text = stringOf(this, R.string.group_chat_desc_edit)


            // The "value" extra defaults to an empty string, so originalText is never null on this
            // path and the !! calls below hold.
            originalText = this.getIntent()?.getStringExtra("value") ?: ""
            if (originalText.isNullOrEmpty()) {
                nameEdit.hint = stringOf(this, R.string.please_input_group_chat_desc)
            } else {
                nameEdit.setText(originalText)
            }

            nameEdit.setSelection(originalText!!.length)

            nameEdit.addTextChangedListener(textWatcher)
            val filter = InputFilter.LengthFilter(maxLength)
            nameEdit.filters = arrayOf(filter)
            // With a 30-character limit and a 12-character value, the counter starts at 18.
            textNum.text = (maxLength - originalText!!.length).toString()
            textNum.setTextColor(colorOf(this, R.color.colorAssistText))
            nameEdit.post {
                nameEdit.requestFocus()
            }
        }

        // Any ban end timestamp marks the user as banned. The tip shows a fixed message when the
        // formatted date equals "forever", and otherwise puts the date into the timed message.
        CoterieStore.getCoterie(identifier)?.me?.ban_end_ts?.let {
            val date = it.dateFormatBanEnd()
            if (date == "forever") {
                tips.text = stringOf(this, R.string.ban_user_forever)
            } else {
                tips.text = resources.getString(R.string.ban_user_time, date)
            }

            isUserBanned = true
        }
        tips.visibility = if (isUserBanned) View.VISIBLE else View.GONE

        setupToolbar()
        setupEditorToolbar()

        initDialog()
    }

    private fun setupToolbar() {
        // If the coterie or its theme_color is missing, setupToolbar returns here. Then no back
        // icon, back handler or finish button handler is set.
        val coterie = CoterieStore.getCoterie(identifier)?.space ?: return
        coterie.theme_color ?: return

        toolbar.navigationIcon = drawableOf(this, R.drawable.svg_back_dark)
        if (textType == CommonUtils.coterieTextTypeChatDesc) {
            // Runs once here so the chat finish button starts disabled until the text differs from
            // the original.
            loadPinnedLabels()
        }
        // The toolbar back button goes through the same unsaved-changes check as the system back
        // key.
        toolbar.setNavigationOnClickListener {
            updateLabelUpVisibility()
        }

        midDesc.text = stringOf(this, R.string.finish)
        midDesc.setOnClickListener {
            if (textType == CommonUtils.coterieTextTypeDesc) {
                confirmClickListener.onClick(toolbar)
            } else if (textType == CommonUtils.coterieTextTypeQuestion) {
                updateLabelLayout()
            } else if (textType == CommonUtils.coterieTextTypeChatDesc) {
                // An empty or whitespace-only chat description is refused with a toast. Otherwise
                // the untrimmed text is posted as an event and the screen closes without a network
                // call.
                if (nameEdit.textValue().trim().isBlank()) {
                    ToastUtils.show(this, stringOf(this, R.string.input_empty))
                    return@setOnClickListener
                }
                var result = nameEdit.getText().toString()
                EventBus.getDefault().post(CoterieDescEvent(result))
                finish()
            }
        }

    }

    /**
     * Lazy and scoped to this activity through ViewModelProvider, so it is created only when a
     * question is first saved.
     */
    private val coterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    /**
     * Saves the join question. Blank input is refused before either path runs.
     */
    private fun updateLabelLayout() {
        if (nameEdit.textValue().isBlank()) {
            ToastUtils.show(this, stringOf(this, R.string.input_empty))
            return
        }

        if (isFromJoinWay) {
            // In the join-way flow the question goes back on this activity's own intent as the
            // result, and the caller handles it; nothing is sent from here.
            val intent = getIntent()
            intent.putExtra("question", nameEdit.getText().toString())
            setResult(Activity.RESULT_OK, getIntent())
            finish()
            return
        }

        showLoading(true)
        // The first callback runs on success and closes the screen, so the loader is not hidden
        // there. The second callback only hides the loader and leaves the user free to retry.
        coterieOperationViewModel.updateSpaceInfo(identifier, "question", nameEdit.getText().toString(), {
            ToastUtils.show(this, stringOf(this, R.string.space_info_succeed))

            // The cached coterie is patched in place to use question join mode with the new text
            // and is saved again, so other screens reading FeedCache see the change without a
            // reload.
            CoterieStore.getCoterie(identifier)?.let { response ->
                response.space?.let { space ->
                    space.new_join_mode = JoinMode.question.name
                    space.question = Question(nameEdit.getText().toString())
                    response.space = space
                    FeedCache.saveCoterieCache(identifier, response)
                }
            }

            EventBus.getDefault().post( IdentifierLabel(identifier))
            setResult(Activity.RESULT_OK)
            finish()
        }, {
            showLoading(false)
        })
    }

    /**
     * Sets up the rich-text toolbar. The file, link and "more" buttons are made INVISIBLE rather
     * than GONE, so they keep their layout space.
     */
    private fun setupEditorToolbar() {
        image.background = drawableOf(this, R.drawable.svg_font_image)
        video.background = drawableOf(this, R.drawable.svg_font_video)
        audio.background = drawableOf(this, R.drawable.svg_font_audio)

        file_container.visibility = View.INVISIBLE
        link_container.visibility = View.INVISIBLE
        more_container.visibility = View.INVISIBLE

        menu_cover.setOnClickListener(coverClickListener)
        font_icon_container.setOnClickListener(fontIconClickListener)

        val width = screenWidth(this)
        // Moving the font menu by a full screen width puts it just off-screen to the right.
        font_menu.translationX = width.toFloat()

        image_container.setOnClickListener(imageClickListener)
        video_contain.setOnClickListener(videoClickListener)
        audio_contain.setOnClickListener(audioClickListener)

        h1_container.setOnClickListener(h1ClickListener)
        h2_container.setOnClickListener(h2ClickListener)
        gravity_container.setOnClickListener(gravityClickListener)
        bold_container.setOnClickListener(boldClickListener)
        block_quote_container.setOnClickListener(blockQuoteClickListener)
        paragraph_container.setOnClickListener(paragraphClickListener)

        editor.setOnEditTextChangedListener(editTextChangedListener)
        editor.setOnNewContentListener(newContentListener)
        editor.setOnImageClickListener(this)
        editor.setOnVideoClickListener(this)
        editor.setOnAudioClickListener(this)

        // Only the description type uses the rich editor, so its content is cleared for the other
        // types.
        if (textType != CommonUtils.coterieTextTypeDesc) {
            editor.clearContent()
        }
    }

    /**
     * Uses dirty from the parent editor. If set, only exitEditMode runs; otherwise
     * only refreshAttachments runs.
     */
    private val confirmClickListener = View.OnClickListener {
        if (dirty) {
            exitEditMode()
        } else {
            refreshAttachments()
        }
    }

    /**
     * Asks before discarding only when the plain input is non-empty and differs from originalText.
     * A null originalText therefore always asks for non-empty input. The negative button only
     * closes the dialog, and the positive button finishes.
     */
    private fun updateLabelUpVisibility() {
        if (nameEdit.textValue().length > 0 &&
            nameEdit.textValue().toString() != originalText
        ) {
            this.supportFragmentManager.let {
                AskDialog.newInstance().run {
                    content(stringOf(this@CoterieDescActivity, R.string.exit_edit))
                    positive(stringOf(this@CoterieDescActivity, R.string.exit)) {
                        finish()
                    }
                    negative(stringOf(this@CoterieDescActivity, R.string.re_edit))
                    show(it, AskDialog::class.java.simpleName)
                }
            }
        } else {
            finish()
        }
    }

    /**
     * The transition is overridden right after super.finish() so it replaces the default exit
     * animation for this close.
     */
    override fun finish() {
        super.finish()

        if (textType == CommonUtils.coterieTextTypeChatDesc) {
            overridePendingTransition(
                R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right
            )
        } else {
            overridePendingTransition(
                R.anim.activity_anim_not_change,
                R.anim.activity_anim_top_to_bottom
            )
        }
    }

    /**
     * super is not called, so the system back key always goes through the unsaved-changes check.
     */
    override fun onBackPressed() {
        updateLabelUpVisibility()
    }

    /**
     * The photo and video picker results are handled whatever the result code is, as long as data
     * is present. Every other request code needs RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, sbCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, sbCode, data)
        if (requestCode == PhotoPicker.photoRequestCode) {
            if (null == data) {
                return
            }
            val items =
                data.getSerializableExtra(PhotoPicker.photosKey) as ArrayList<String>?

            if (items != null) {
                for (item in items) {
                    insertImage(item)
                }
            }
        } else if (requestCode == PhotoPicker.videoRequestCode) {
            if (null == data) {
                return
            }
            val items =
                data.getSerializableExtra(PhotoPicker.videosKey) as ArrayList<VideoBean>?

            if (items != null) {
                for (item in items) {
                    insertVideo(item)
                }
            }
        } else if (sbCode== Activity.RESULT_OK) {
            if (requestCode == RequestCodes.CAPTURE_IMAGE) {
                // The captured image is read from the capture directory under captureFileName, the
                // name the capture request wrote to.
                val file =
                    File(getCaptureDir(this), captureFileName)
                val draftImagePath = file.absolutePath

                if (TextUtils.isEmpty(draftImagePath)) {
                    return
                }

                insertImage(draftImagePath)
            } else if (requestCode == RequestCodes.PICK_FILE) {
                if (null == data) {
                    return
                }
                // The !! throws if a file pick returns an intent with no URI.
                val uri = data.data!!
                val path = LogUtils.getPathFromUri(this, uri)
                if (path.isNullOrEmpty()) {
                    return
                }
                insertFile(path, true)
            } else if (requestCode == RequestCodes.SELECT_LABEL) {
                if (data != null) {
                    // The selected-label list in labelAdapter2 may end with an AddLabelModel
                    // entry, which is the add button.
                    val isDeleted = data.getBooleanExtra(IntentKeys.deleted, false)
                    val label =
                        data.getSerializableExtra(IntentKeys.selected)
                    if (label != null && label is Label) {
                        if (isDeleted) {
                            // Removal matches by label id. For example, removing one label from
                            // five labels with no add entry leaves four items whose last is a
                            // label, so AddLabelModel(4) is appended. If the last item is already
                            // the add entry, it is only refreshed.
                            val labelPosition = labelAdapter2.list.indexOfFirst {
                                it is Label && it.id == label.id
                            }
                            if (labelPosition != -1) {
                                labelAdapter2.removeData(labelPosition)
                                val lastModel =
                                    labelAdapter2.getData(labelAdapter2.itemCount - 1)
                                if (labelAdapter2.itemCount < 5 && lastModel !is AddLabelModel) {
                                    labelAdapter2.loadData(AddLabelModel(labelAdapter2.itemCount))
                                } else {
                                    labelAdapter2.notifyItemChanged(
                                        labelAdapter2.itemCount - 1,
                                        labelAdapter2.itemCount
                                    )
                                }
                            }
                        } else {
                            // The new label is inserted at itemCount - 1, just before the trailing
                            // add entry. When that pushes the count to maxCount + 1, the last item
                            // (the add entry) is removed, so a full list holds maxCount labels and
                            // no add button. Duplicates by id are ignored.
                            if (labelAdapter2.itemCount <= AbsEditorActivity.maxCount) {
                                val item = labelAdapter2.list.find {
                                    it is Label && it.id == label.id
                                }
                                // only add the label when it is not in the list yet
                                if (item == null) {
                                    labelAdapter2.loadData(
                                        labelAdapter2.itemCount - 1,
                                        label
                                    )
                                    if (labelAdapter2.itemCount == AbsEditorActivity.maxCount + 1) {
                                        labelAdapter2.removeData(labelAdapter2.itemCount - 1)
                                    } else {
                                        labelAdapter2.notifyItemChanged(
                                            labelAdapter2.itemCount - 1,
                                            labelAdapter2.itemCount
                                        )
                                    }
                                    recycle_labels.scrollToPosition(labelAdapter2.itemCount - 1)
                                }
                            }
                        }
                    }
                }
                // Whether or not a label changed, the editor gets a click after layout.
                editor.post {
                    editor.performClick()
                }
            } else if (requestCode == RequestCodes.code41) {
                  if (data != null) {
                      val chooseUser = data.getSerializableExtra(IntentKeys.selected)
                      if( chooseUser is UserInfo) {
                          // A missing user id becomes an empty string. The trailing space after
                          // the nickname separates the mention from the text typed next.
                          var replyId = chooseUser.id ?: ""

                          editor.insertMention(MentionUser(replyId, chooseUser.nickname + " "))
                      }
                  }
            }
        }
    }

    /**
     * Builds the description save. It groups fileAttachments by type code: 2 for video, 3 for
     * audio, 0 for image, and anything else for file. Each attachment keeps its index i in
     * fileAttachments, and null slots are skipped without shifting the others.
     */
    override fun initViews() {
        val content = buildHtml2()


        val att = UploadAttachmentObject.Companion.Att()

        for (i in 0 until fileAttachments.size) {
            val data = fileAttachments[i]

            if (data != null) {
                when (data.type) {
                    2 -> {
                        // Each list is created only when its first item arrives, so types with no
                        // attachments stay null in the request.
                        if (att.videos == null) {
                            att.videos = arrayListOf()
                        }

                        att.videos!!.add(AttachmentVideo(i, data))
                    }
                    3 -> {
                        if (att.audios == null) {
                            att.audios = arrayListOf()
                        }

                        att.audios!!.add(AttachmentAudio(i, data))
                    }
                    0 -> {
                        if (att.images == null) {
                            att.images = arrayListOf()
                        }

                        att.images!!.add(AttachmentImage(i, data))
                    }
                    else -> {
                        if (att.files == null) {
                            att.files = arrayListOf()
                        }

                        att.files!!.add(AttachmentFile(i, data))
                    }
                }
            }
        }

        var request = UpdateSpaceRequest(identifier)
        request.AddObject(UploadSpaceDescModel(identifier, content, att))
        // The task is given the request, the "update_space" string and the listener below.
        val task = l.a()
        task.a(request)
        task.a("update_space")
        task.a(object : KoalaTaskListener<Coterie, UpdateSpaceRequest>() {
            override fun a(result: Coterie?, request: UpdateSpaceRequest?, i: Int, error: String?) {
                // The loader is hidden on every callback. A non-null result replaces the cached
                // space, is saved to FeedCache, posts IdentifierLabel and closes the screen.
                showLoading(false)
                if (result != null) {

                    ToastUtils.show(
                        this@CoterieDescActivity, stringOf(
                            this@CoterieDescActivity,
                            R.string.space_info_succeed
                        )
                    )

                    CoterieStore.getCoterie(identifier)?.let {
                        it.space = result
                        FeedCache.saveCoterieCache(identifier, it)
                    }

                    EventBus.getDefault().post(IdentifierLabel(identifier))
                    finish()
                }

                // A failure with a message shows a dialog with the application context and the
                // request's identifier. A null result with no error only hides the loader and
                // keeps the screen open.
                if (result == null && error != null) {

                    DialogUtils.show(
                        MyApp.instance,
                        error,
                        null,
                        request?.identifier
                    )
                }
            }
        }).a().b()
    }

    /**
     * Keeps the remaining-character counter in step with the plain input. With a limit of 140 and
     * 150 characters the counter shows -10 in the accent colour. For chat descriptions it also
     * refreshes the finish button.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
            p0?.let {
                textNum.text = (maxLength - it.length).toString()

                if (it.length > maxLength) {
                    textNum.setTextColor(resources.getColor(R.color.colorAccent))
                } else {
                    textNum.setTextColor(resources.getColor(R.color.colorAssistText))
                }

                if (textType == CommonUtils.coterieTextTypeChatDesc) {
                    loadPinnedLabels()
                }
            }
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    }

    /**
     * The finish button is enabled at full opacity only when the text is non-empty and differs
     * from originalText. For example, an original "hi" typed again as "hi" leaves it disabled at
     * 0.4 alpha.
     */
    private fun loadPinnedLabels() {
        val hasChanged = (nameEdit.getText().toString() != originalText) &&
                (nameEdit.getText().toString().length > 0)

        if (hasChanged) {
            midDesc.isEnabled = true
            midDesc.alpha = 1f
        } else {
            midDesc.isEnabled = false
            midDesc.alpha = 0.4f
        }
    }
}
