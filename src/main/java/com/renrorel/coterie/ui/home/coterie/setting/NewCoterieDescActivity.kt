/*
 * Lets a user edit a coterie space's description in the shared rich-text editor and save it back
 * to the server. onCreate marks the user as banned when the cached coterie has a ban end time. It
 * then styles the toolbar, wires the format menu and loads the stored description and attachments
 * into the editor. onEditorIdle ties the publish button to the editor having text and the user not
 * being banned. onActivityResult inserts what pickers, camera, file chooser and label, mention and
 * link screens return, while initViews turns the content into HTML plus typed attachment lists and
 * posts an UpdateSpaceRequest.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import com.renrorel.coterie.extension.screenWidth
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.UpdateSpaceRequest
import com.renrorel.coterie.api.request.UploadSpaceDescModel
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dimenOf as dimenPx
import com.renrorel.coterie.extension.drawableOf as drawableRes
import com.renrorel.coterie.extension.formatTimestamp
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.ParseHtmlVideoResponse
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.editor.AbsEditorActivity
import com.renrorel.coterie.ui.editor.RichTextParser
import com.renrorel.coterie.ui.editor.UploadAttachmentObject
import com.renrorel.coterie.ui.editor.main.MentionSpan
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.DialogUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.getCaptureDir
import com.renrorel.coterie.widget.ActivityStyle
import com.stainberg.koala.koalahttp.KoalaTask
import com.stainberg.koala.koalahttp.KoalaTaskListener
import kotlinx.android.synthetic.main.activity_editor.*
import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton
import java.io.File
import java.util.ArrayList

class NewCoterieDescActivity : AbsEditorActivity(), KodeinAware {
    companion object {
        /**
         * Opens the screen with the coterie (which may be null) in the intent under
         * IntentKeys.keyCoterie and plays a bottom-to-top slide; the finish override plays the
         * reverse slide.
         */
        fun start(activity: Activity, coterie: Coterie?) {
            val intent = Intent(activity, NewCoterieDescActivity::class.java)
            intent.putExtra(IntentKeys.keyCoterie, coterie)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }
    }
    /**
     * Set in onCreate before onEditorIdle first runs, so a banned user never gets an enabled
     * publish button.
     */
    private var isBanned = false
    /**
     * The identifier string is produced lazily on first lookup and then kept; a null coterie or
     * identifier yields an empty string.
     */
    override val kodein = Kodein {
        bind<String>(tag = "identifier") with singleton {
            this@NewCoterieDescActivity.coterie?.identifier ?: ""
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        ActivityStyle.attach(this)

        // A ban is recognised purely by the cached membership having a non-null ban_end_ts; a
        // missing cached coterie or missing timestamp leaves isBanned false.
        CoterieStore.getCoterie(this.coterie?.identifier ?: "")?.let { body ->
            val ban_end_ts = body.me?.ban_end_ts
            ban_end_ts?.let { ts ->
                val date = ts.formatTimestamp()
                // formatTimestamp yields the literal "forever" for a permanent ban, which gets its
                // own message; any other date is substituted into the timed ban text.
                tips.text = if (date == "forever") {
                    stringRes(R.string.ban_user_forever)
                } else {
                    resources.getString(R.string.ban_user_time, date)
                }
                isBanned = true
            }
        }
        tips.visible = isBanned

        // The order matters: initEditorMenu ends with editor.clearContent(), so the saved
        // description must be loaded afterwards or it would be wiped.
        getUploadCallback()
        initEditorMenu()
        initDialog()
        onEditorIdle()
        editor.setEditable()

        // The store is read a second time here; the description is only rendered when the space
        // has a non-null description, and the attachments go along so embedded media can be
        // matched.
        val body = CoterieStore.getCoterie(this.coterie?.identifier ?: "")
        body?.space?.let { space ->
            space.description?.let {
                RichTextParser.setupContents(this, editor, it, space.attachments, null, null)
            }
        }
    }
    /**
     * Aborts the screen with a toast when the coterie has an empty identifier, then restyles the
     * shared editor toolbar for this screen: back icon, "finish" label, description title, and the
     * identifier field and punch view hidden.
     */
    private fun getUploadCallback() {
        if (this.coterie?.identifier?.isEmpty() == true) {
            ToastUtils.show(this, stringRes(R.string.coterie_info_error))
            finish()
        }
        title_content.layoutParams.height = dimenPx(R.dimen.dimen_48)
        cancelLeftTips.visibility = View.INVISIBLE
        cancelLeftIcon.visibility = View.VISIBLE
        cancelLeftIcon.background = drawableRes(R.drawable.svg_back_dark)
        publish.text = stringRes(R.string.finish)
        publish.setTextColor(colorRes(R.color.colorTitleTextLevel1))
        editor_title.text = stringRes(R.string.space_desc)
        editor_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenPx(R.dimen.dimen_17).toFloat())
        identifier.visibility = View.GONE
        editorTitlePunch.visibility = View.GONE
        publish.setOnClickListener(publishClickListener)
        cancel.setOnClickListener(cancelClickListener)
    }

    /**
     * While the editor is dirty, a tap only leaves edit mode and restores the title and button
     * text; saving happens on a tap when it is not dirty.
     */
    private val publishClickListener = View.OnClickListener {
        if (dirty) {
            exitEditMode()
            editor_title.text = stringRes(R.string.space_desc)
            publish.text = stringRes(R.string.finish)
        } else {
            refreshAttachments()
        }
    }
    /**
     * Same two-step behaviour as publish: the first tap while dirty exits edit mode, and only a
     * tap when not dirty navigates back.
     */
    private val cancelClickListener = View.OnClickListener {
        if (dirty) {
            exitEditMode()
            editor_title.text = stringRes(R.string.space_desc)
            publish.text = stringRes(R.string.finish)
        } else {
            onBackPressed()
        }
    }

    private fun initEditorMenu() {
        image.background = drawableRes(R.drawable.svg_font_image)
        video.background = drawableRes(R.drawable.svg_font_video)
        audio.background = drawableRes(R.drawable.svg_font_audio)
        // INVISIBLE rather than GONE keeps the file, link and more slots taking space, so the
        // remaining menu items keep their positions.
        file_container.visibility = View.INVISIBLE
        link_container.visibility = View.INVISIBLE
        more_container.visibility = View.INVISIBLE

        menu_cover.setOnClickListener(coverClickListener)
        font_icon_container.setOnClickListener(fontIconClickListener)
        // Shifts the font menu one full screen width to the right so it starts off-screen.
        font_menu.translationX = screenWidth(this).toFloat()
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
        editor.setOnHtmlVideoClickListener(this)
        editor.clearContent()
    }

    override fun onEditorIdle() {
        super.onEditorIdle()
        // When banned, publish is forced off and the placeholder logic is skipped entirely.
        if (isBanned) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.alpha = 0.4f
            }
            return
        }
        // Posting runs the check after the current UI work, so getDesc sees the editor's latest
        // content.
        editor.post {
            // contentChanged is true when the description is empty. Empty text shows the
            // placeholder and dims publish to 0.4, and any text hides it and restores full
            // opacity. The isEnabled checks avoid resetting a state already in place.
            contentChanged = editor.getDesc().isEmpty()
            if (contentChanged) {
                editor.showPlaceholder()
                if (publish.isEnabled) {
                    publish.isEnabled = false
                    publish.alpha = 0.4f
                }
            } else {
                editor.hidePlaceholder()
                if (publish.isEnabled.not()) {
                    publish.isEnabled = true
                    publish.alpha = 1.0f
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Photo and video picker results are handled whatever the resultCode is, relying on null
        // data to mean nothing was picked; every other request needs RESULT_OK.
        if (requestCode == PhotoPicker.photoRequestCode) {
            data?.apply {
                val images = getSerializableExtra(PhotoPicker.photosKey) as ArrayList<String>?
                val original = getBooleanExtra(PhotoPicker.originalKey, false)
                images?.let { insertImages(it, original) }
            }
        } else if (requestCode == PhotoPicker.videoRequestCode) {
            data?.apply {
                val videos = getSerializableExtra(PhotoPicker.videosKey) as ArrayList<VideoBean>?
                videos?.let {
                    for (bean in it) {
                        insertVideo(bean)
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.CAPTURE_IMAGE) {
                val path = File(getCaptureDir(this), captureFileName).absolutePath
                if (path.isEmpty()) {
                    return
                }
                insertImage(path)
            } else if (requestCode == RequestCodes.PICK_FILE) {
                // The picked content URI is turned into a file path; an unresolved or empty path
                // inserts nothing.
                data?.apply {
                    val uri = this.data
                    val path = LogUtils.getPathFromUri(this@NewCoterieDescActivity, uri)
                    if (path.isNullOrEmpty()) {
                        return
                    }
                    insertFile(path, true)
                }
            } else if (requestCode == RequestCodes.SELECT_LABEL) {
                // keyChecked true means the returned label was removed on the label screen,
                // otherwise it is to be added; non-Label extras are ignored.
                data?.apply {
                    val deleted = getBooleanExtra(IntentKeys.keyChecked, false)
                    val label = getSerializableExtra(IntentKeys.keySerializable)

                    when (label) {
                        is Label -> {
                            if (deleted) {
                                for (i in 0 until labelAdapter2.list.size) {
                                    val item = labelAdapter2.list[i]
                                    if (item is Label && item.id == label.id) {
                                        labelAdapter2.removeData(i)
                                        // After a removal the last row is inspected: with fewer
                                        // than 5 rows and no AddLabelModel at the end, a new add
                                        // slot is appended, otherwise the last row is refreshed.
                                        with(labelAdapter2.getData(labelAdapter2.itemCount - 1)) {
                                            if (labelAdapter2.itemCount < 5 && this !is AddLabelModel) {
                                                labelAdapter2.loadData(AddLabelModel(labelAdapter2.itemCount))
                                            } else {
                                                labelAdapter2.notifyItemChanged(labelAdapter2.itemCount - 1, labelAdapter2.itemCount)
                                            }
                                        }
                                        break
                                    }
                                }
                            } else if (labelAdapter2.itemCount <= AbsEditorActivity.maxCount) {
                                // A label already in the list by id is not added again.
                                if (labelAdapter2.list.firstOrNull { it is Label && it.id == label.id } == null) {
                                    // The new label goes in just before the last row. Once the
                                    // count reaches maxCount + 1, the last row is dropped so the
                                    // list stays at maxCount; otherwise the last row is refreshed.
                                    labelAdapter2.loadData(labelAdapter2.itemCount - 1, label)
                                    if (labelAdapter2.itemCount == AbsEditorActivity.maxCount + 1) {
                                        labelAdapter2.removeData(labelAdapter2.itemCount - 1)
                                    } else {
                                        labelAdapter2.notifyItemChanged(labelAdapter2.itemCount - 1, labelAdapter2.itemCount)
                                    }
                                    recycle_labels.scrollToPosition(labelAdapter2.itemCount - 1)
                                }
                            }
                        }
                    }
                }
                // After any label result the editor is clicked on the next UI pass, returning
                // focus to it.
                editor.post {
                    editor.performClick()
                }
            } else if (requestCode == RequestCodes.code41) {
                data?.apply {
                    val uInfo = getSerializableExtra(IntentKeys.keySerializable)
                    if (uInfo is UserInfo) {
                        // A missing user id becomes an empty string, and the trailing space after
                        // the nickname separates the mention from whatever is typed next.
                        editor.insertMention(MentionSpan(uInfo.id ?: "", uInfo.nickname + " "))
                    }
                }
            } else if (requestCode == RequestCodes.parseHtmlRequestCode) {
                (data?.getSerializableExtra("parseHtml") as? ParseHtmlVideoResponse)?.apply {
                    // The as? cast means a missing or differently typed "parseHtml" extra inserts
                    // nothing.
                    insertParsedVideo(this, false)
                }
            }
        }
    }

    /**
     * Serialises the editor for saving: buildHtml2 gives the HTML body and fileAttachments are
     * grouped by type into the Att object sent with it.
     */
    override fun initViews() {
        val content = buildHtml2()
        val attachments = UploadAttachmentObject.Companion.Att()
        // Each attachment keeps its index in fileAttachments, and null slots are skipped without
        // renumbering. For example, [image, null, video] gives images at index 0 and videos at
        // index 2.
        for (index in 0 until fileAttachments.size) {
            val data = fileAttachments[index]
            data ?: continue
            // type 0 is an image, 2 a video, 3 an audio clip; anything else is sent as a file
            when (data.type) {
                2 -> {
                    // Lists are created only when a first item of that type appears, so types with
                    // no attachments stay null in the request.
                    if (attachments.videos == null) attachments.videos = ArrayList()
                    attachments.videos!!.add(AttachmentVideo(index, data))
                }
                3 -> {
                    if (attachments.audios == null) attachments.audios = ArrayList()
                    attachments.audios!!.add(AttachmentAudio(index, data))
                }
                0 -> {
                    if (attachments.images == null) attachments.images = ArrayList()
                    attachments.images!!.add(AttachmentImage(index, data))
                }
                else -> {
                    if (attachments.files == null) attachments.files = ArrayList()
                    attachments.files!!.add(AttachmentFile(index, data))
                }
            }
        }

        // Nothing is sent when the coterie or its identifier is null.
        this.coterie?.identifier?.let { identifier ->
            val request = UpdateSpaceRequest(identifier)
            request.AddObject(UploadSpaceDescModel(identifier, content, attachments))
            val task = KoalaTask.Builder()
            task.request(request)
            task.tag("update_space")
            task.listener(object : KoalaTaskListener<Coterie, UpdateSpaceRequest>() {
                        override fun onResult(body: Coterie?, request: UpdateSpaceRequest?, rspcode: Int, msg: String?) {
                            // The loading indicator is cleared on every result, success or
                            // failure.
                            showLoading(false)
                            body?.let {
                                ToastUtils.show(this@NewCoterieDescActivity, stringRes(R.string.space_info_succeed))
                                // On success the returned space replaces the one in the cached
                                // coterie and is written to FeedCache, but only when the coterie
                                // is still in CoterieStore.
                                val coterie = CoterieStore.getCoterie(identifier)
                                if (coterie != null) {
                                    coterie.space = it
                                    FeedCache.saveCoterieCache(identifier, coterie)
                                }

                                // Posts IdentifierLabel with the identifier over EventBus before
                                // closing.
                                EventBus.getDefault().post(IdentifierLabel(identifier))

                                finish()
                            }
                            // A failure with a message shows a dialog through the application
                            // instance, carrying the request's identifier; a failure with neither
                            // body nor message only clears loading.
                            if (body == null && msg != null) {
                                DialogUtils.showDialog(MyApp.instance, msg, identifier = request?.identifier)
                            }
                        }

                    })
                    .build()
                    .execute()
        }
    }
}
