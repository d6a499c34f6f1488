/*
 * A bottom dialog for writing one comment, which can be a comment on a topic, a reply to a topic
 * comment, or a new or reply comment on a lesson, with an optional image, @ mentions and emoji.
 * createContentView builds the views and wires every button. onActivityCreated gets the
 * activity-scoped view models, restores any saved draft, and watches their submit results so it
 * can clear the input and dismiss. Picked photos and chosen users come back through
 * onActivityResult. Send checks its guards, tests the file size off the main thread and then picks
 * a path. That path is set by finishMode, topic or lessonId. onDestroy writes the unsent draft
 * back into the shared comment view model.
 */
package com.renrorel.coterie.widget.dialog

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.getVisibleRect
import com.renrorel.coterie.extension.roundedDrawable as gradient
import com.renrorel.coterie.extension.roundedDrawable as roundRect
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.bind
import com.renrorel.coterie.ui.common.AtEditText
import com.renrorel.coterie.widget.dialog.AtInputListener
import com.renrorel.coterie.ui.common.AtUserActivity
import com.renrorel.coterie.ui.common.photopicker.PhotoPickLauncher
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.course.model.LessonComment
import com.renrorel.coterie.ui.course.viewModel.CourseLessonViewModel
import com.renrorel.coterie.ui.editor.EditorFileUtils
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.CommentViewModel as QuickComViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.TipViewModel as ToTaViewModel
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.hideKeyboard
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.WidgetEmoji
import com.renrorel.coterie.widget.glide.GlideApp
import com.renrorel.coterie.widget.glide.GlideDefaults
import com.werb.azure.Azure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.CoroutineContext

/**
 * As a CoroutineScope, every bare launch here runs on the main thread and is tied to job.
 * onDestroy cancels job, so pending keyboard delays and photo compression stop with the dialog.
 */
class QuickCommentDialog : BaseFragmentDialog(), CoroutineScope {

    private val job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Assigned in onActivityCreated from the activity's ViewModelProvider, so the draft it holds
     * outlives this dialog. The goToTa click, the send path and onDestroy all use it and need that
     * assignment to have happened first.
     */
    private lateinit var quickComViewModel: QuickComViewModel
    private lateinit var toTaViewModel: ToTaViewModel
    /**
     * Activity-scoped and created on first use, which is either the observer registration in
     * onActivityCreated or the lesson send path.
     */
    private val lessonCommentViewModel by lazy {
        ViewModelProvider(requireActivity()).get(CourseLessonViewModel::class.java)
    }

    /**
     * The caller sets these fields before the dialog is shown. createContentView reads them once
     * to choose the hint, the button texts and which buttons are visible.
     */
    var topic: Topic? = null
    /**
     * When true, send makes no network request. It only hands the text and image to
     * quickComViewModel and dismisses.
     */
    var finishMode = false
    var commentReply: CommentReply? = null
    /**
     * Takes priority over commentReply's replied member for the hint. On reply its id is sent as
     * the target, and whenever it is set the goToTa button is hidden.
     */
    var replied_member: UserInfo? = null
    var coterieId: String = ""
    var courseId: String = ""
    var lessonComment: LessonComment? = null
    var lessonId: String? = null
    var lessonCommentId: String? = null

    // The lesson comment screens' names: the space, the comment replied to, its root comment and the reply's target.
    fun setIdentifier(identifier: String) { coterieId = identifier }
    fun setReplyComment(comment: LessonComment?) { lessonComment = comment }
    /**
     * The value is stored in courseId, which replyToComment receives as its third argument.
     */
    fun setCommentId(commentId: String) { courseId = commentId }
    fun setReplyId(replyId: String?) { lessonCommentId = replyId }

    private lateinit var etComInput: AtEditText
    private lateinit var ivComLocalPic: ImageView
    private lateinit var ivDeleteComPic: View
    private lateinit var emoji: WidgetEmoji
    private lateinit var goSend: TextView
    private lateinit var uploadProgress: View
    /**
     * The attached image. A null value or an empty filePath both mean there is no image. A usable
     * image enables send even when the text is empty.
     */
    private var sendImageFileData: FileData? = null
    /**
     * showEmojiPanel sets this to true. It goes back to false only when the input gains focus.
     */
    private var emojiShowing = false
    /**
     * Read from the picker result. It is passed to compressImage and stored in the FileData as "1"
     * or "0".
     */
    private var originalPic = false

    /**
     * The dialog is full width, pinned to the bottom of the screen and uses the DialogAnimation
     * style.
     */
    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setDialogGravity(Gravity.BOTTOM)
        setAnimationStyle(R.style.DialogAnimation)
    }

    /**
     * Kept as a field so the delete-image handler can call afterTextChanged directly and re-check
     * whether send should be enabled.
     */
    private val textWatcher = CommentTextWatcher()

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_quick_comment, container, false)
        val viewInputBg = view.findViewById<View>(R.id.viewInputBg)
        etComInput = view.findViewById(R.id.etComInput)
        ivDeleteComPic = view.findViewById(R.id.ivDeleteComPic)
        ivComLocalPic = view.findViewById(R.id.ivComLocalPic)
        emoji = view.findViewById(R.id.emoji)
        uploadProgress = view.findViewById(R.id.uploadProgress)
        val goEmoji: ImageView = view.findViewById(R.id.goEmoji)
        val goPic: ImageView = view.findViewById(R.id.goPic)
        val goAt: ImageView = view.findViewById(R.id.goAt)
        val goToTa: ImageView = view.findViewById(R.id.goToTa)
        goSend = view.findViewById(R.id.goSend)
        // All listener wiring sits inside this block. If there is no activity, only the @
        // visibility, the button texts, goToTa and send are set up.
        activity?.let { activity ->
            view.background = ColorDrawable(activity.getColorRes(R.color.colorWindowGreyBg))
            viewInputBg.background = roundRect(activity, activity.dp(8f), activity.getColorRes(R.color.colorInputBg))
            // This block only runs when the coterie has a theme color. In finishMode the send
            // background is then a fixed two-color gradient, and otherwise it is built from that
            // theme color.
            CoterieStore.getCoterie(coterieId)?.let { coterieInfo ->
                coterieInfo.space?.theme_color?.let { color ->
                    goSend.background = if (finishMode) {
                        gradient(
                            activity, activity.dp(16f), intArrayOf(
                                colorRes(R.color.color_00BCB8),
                                colorRes(R.color.color_00E4BD)
                            ), GradientDrawable.Orientation.LEFT_RIGHT
                        )
                    } else {
                        gradient(
                            activity,
                            activity.dp(16f),
                            color.covert(),
                            GradientDrawable.Orientation.LEFT_RIGHT
                        )
                    }
                    goSend.alpha = 0.4f
                    goSend.isEnabled = false
                }
            }
            // Send starts disabled in every case. The text watcher, a restored image, a picked
            // photo or an inserted mention enables it later.
            goSend.alpha = 0.4f
            goSend.isEnabled = false
            val bgEmoji: Drawable = activity.getDrawableRes(R.drawable.svg_emoji)
            val bgKeyboard: Drawable = activity.getDrawableRes(R.drawable.svg_keyboard)
            emoji.bindEditText(etComInput, childFragmentManager)
            goEmoji.background = bgEmoji
            // When the emoji panel is showing, a tap refocuses the input and shows the keyboard
            // after 200 ms. The focus listener then hides the panel. Otherwise the tap opens the
            // panel.
            goEmoji.setOnClickListener {
                if (emojiShowing) {
                    if (etComInput.requestFocus()) {
                        launch {
                            delay(200L)
                            (activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE
                            ) as? InputMethodManager)?.showSoftInput(
                                etComInput,
                                InputMethodManager.SHOW_FORCED
                            )
                        }
                    }
                } else {
                    showEmojiPanel()
                }
            }
            // With no commentReply the hint is the generic prompt. Otherwise it is the reply
            // prompt formatted with replied_member's nickname, falling back to commentReply's
            // replied member and then to "". A lessonComment overrides both choices below.
            etComInput.hint =
                if (commentReply == null) activity.getStringRes(R.string.what_to_say) else
                    "${activity.getStringRes(R.string.replay_who).format(this.replied_member?.nickname ?: this.commentReply?.repliedMember?.nickname ?: "")}:"
            if (lessonComment != null) {
                etComInput.hint =
                    "${activity.getStringRes(R.string.replay_who).format(this.lessonComment?.memberInfo?.nickname ?: "")}:"
            }
            etComInput.addTextChangedListener(textWatcher)
            // Typing @ opens the user picker only outside lessons and only when the coterie's
            // space is known. The chosen user arrives in onActivityResult under
            // RequestCodes.atUser.
            etComInput.setInputListener(object : AtInputListener {
                override fun onAtInput() {
                    if (lessonId == null) {
                        CoterieStore.getCoterie(coterieId)?.space?.let {
                            AtUserActivity.startFromFragment(this@QuickCommentDialog, RequestCodes.atUser, it)
                        }
                    }
                }
            })
            // Gaining focus hides the emoji panel and shows the emoji icon. Losing focus swaps in
            // the keyboard icon, so the next tap on it goes back to typing.
            etComInput.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus: Boolean ->
                    LogUtils.log(QuickCommentDialog::class.java.simpleName, "etComInput hasFocus=$hasFocus")
                    if (hasFocus) {
                        emojiShowing = false
                        hideEmojiPanel()
                        goEmoji.background = bgEmoji
                    } else {
                        goEmoji.background = bgKeyboard
                    }
                }
            // Storage permissions are requested first. Only when they are granted does the picker
            // open, with one column, GIFs shown and cropping on. Its result comes back under
            // PhotoPicker.photoRequestCode.
            goPic.setOnClickListener {
                activity.let {
                    Azure(it).permissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                        .subscribe { boolean ->
                            if (boolean) {
                                PhotoPickLauncher.PhotoPickBuilder(this, coterieId)
                                    .setSpanCount(1)
                                    .setShowGif(true)
                                    .setSpacing(3)
                                    .setCrop(true)
                                    .start()
                            }
                        }
                        .request()
                }
            }
            // After the image is removed, the watcher is run again by hand so that send is
            // disabled if the text is also empty.
            ivDeleteComPic.setOnClickListener {
                this.sendImageFileData = null
                it.visibility = View.GONE
                ivComLocalPic.visibility = View.GONE
                textWatcher.afterTextChanged(etComInput.text)
            }
            goAt.setOnClickListener {
                etComInput.append("@")
            }
        }
        // Lessons hide the @ button, which matches the lessonId check in onAtInput.
        lessonId?.let {
            goAt.setVisible(false)
        }
        if (finishMode) {
            goSend.text = stringRes(R.string.finish)
            goToTa.visibility = View.GONE
        } else {
            // tipMode is false only when tip_allowed is explicitly false, so a null value or a
            // missing coterie counts as allowed.
            val tipMode = CoterieStore.getCoterie(coterieId)?.tip_allowed != false
            val isSelf = topic?.author?.id == CoterieStore.getCoterie(coterieId)?.me?.id
            val replyIsSelf =
                (commentReply?.repliedMember?.id == CoterieStore.getCoterie(coterieId)?.me?.id)
            goSend.text =
                stringRes(R.string.send)
            // goToTa shows only when tips are allowed, the reply is not to me, there is no
            // replied_member, this is not a top-level comment on my own topic, and this is not a
            // lesson. For example, commenting on my own topic with commentReply null hides it,
            // while replying to someone else on my topic shows it.
            goToTa.visibility =
                if (tipMode && !replyIsSelf && replied_member == null && !(isSelf && commentReply == null) && (lessonId == null)) View.VISIBLE else View.GONE
            goToTa.setOnClickListener {
                hideKeyboard()
                // 把当前数据保存到quickComViewModel
                quickComViewModel.setSelectedFile(sendImageFileData)
                // The draft is saved before ToTaDialog opens with keepComment = true. When
                // toTaViewModel reports success, the observer in onActivityCreated dismisses this
                // dialog too.
                quickComViewModel.setCommentText(SpannableString(etComInput.text))
                if (activity != null) {
                    ToTaDialog.newInstance().apply {
                        targetId = this@QuickCommentDialog.coterieId
                        topic = this@QuickCommentDialog.topic
                        commentReply = this@QuickCommentDialog.commentReply
                        keepComment = true
                    }.show(childFragmentManager, "dialog")
                }
            }
        }
        // Send is ignored on rapid repeat taps, when the activity is destroyed, or while an upload
        // is still showing.
        goSend.setOnClickListener {
            if (LogUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (LogUtils.isActivityDestroyed(context as AppCompatActivity)) {
                return@setOnClickListener
            }
            if (uploadProgress.visibility == View.VISIBLE) {
                return@setOnClickListener
            }
            // The HTML form of the text is both checked and sent. So the 5000 limit counts any
            // markup produced by mentions, not just the visible characters.
            val commentText = etComInput.htmlText

            if (commentText.length > 5000) {
                ToastUtils.show(stringRes(R.string.comment_too_long))
                return@setOnClickListener
            }

            launch {
                // The size check opens the file, so it runs on the IO dispatcher. The result is
                // awaited back on the main thread.
                val isFileTooLarge = async(Dispatchers.IO) { isFileTooLarge() }.await()
                if (isFileTooLarge) {
                    activity?.let {
                        ToastUtils.show(it, stringRes(R.string.upload_pic_limit))
                    }
                    return@launch
                }
                // In finishMode this is the only place the draft is stored, because onDestroy
                // skips saving it in that mode.
                if (finishMode) {
                    quickComViewModel.setSelectedFile(sendImageFileData)
                    quickComViewModel.setCommentText(SpannableString(etComInput.text))
                    dismiss()
                    return@launch
                }
                // When there is a topic, a non-null commentReply sends a reply and otherwise a
                // topic comment is sent. The submitting observer hides the progress view and
                // dismisses when the result is true.
                topic?.let { topic ->
                    uploadProgress.visibility = View.VISIBLE
                    commentReply?.let {
                        quickComViewModel.submitReplyComment(
                            coterieId,
                            it,
                            commentText,
                            sendImageFileData,
                            replied_member?.id
                        ).bind(this@QuickCommentDialog)
                    }
                        ?: quickComViewModel.submitTopicComment(
                            coterieId,
                            topic,
                            commentText,
                            sendImageFileData
                        ).bind(this@QuickCommentDialog)
                    return@launch
                }
                // The lesson path is reached only when topic is null. Here operationSuccess hides
                // the progress view and dismisses.
                lessonId?.let { lessonId ->
                    uploadProgress.visibility = View.VISIBLE
                    if (lessonComment != null) {
                        // This replies using courseId and lessonCommentId. If replyToComment
                        // returns null, the text is posted as a new lesson comment instead.
                        lessonCommentViewModel.replyToComment(
                            coterieId,
                            lessonId,
                            courseId,
                            commentText,
                            lessonCommentId,
                            sendImageFileData
                        ) ?: lessonCommentViewModel.postLessonComment(
                            coterieId,
                            lessonId,
                            commentText,
                            sendImageFileData
                        )
                    } else {
                        lessonCommentViewModel.postLessonComment(
                            coterieId,
                            lessonId,
                            commentText,
                            sendImageFileData
                        )
                    }
                }
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let { activity ->
            quickComViewModel = ViewModelProvider(activity).get(QuickComViewModel::class.java)
            toTaViewModel = ViewModelProvider(activity).get(ToTaViewModel::class.java)
            // 快速评论
            quickComViewModel.commentText.value?.let {
                etComInput.setText(it)
                etComInput.setSelection(it.length)
            }
            // A saved image is restored only when its path is non-empty. It is loaded from a file
            // URI and enables send.
            quickComViewModel.selectedFile.value?.let { fileData ->
                if (fileData.filePath.isNotEmpty()) {
                    ivDeleteComPic.visibility = View.VISIBLE
                    ivComLocalPic.visibility = View.VISIBLE
                    sendImageFileData = fileData
                    Glide.with(activity).load(Uri.parse("file://" + fileData.filePath))
                        .apply(GlideDefaults.commentRequest())
                        .into(ivComLocalPic)
                    goSend.alpha = 1f
                    goSend.isEnabled = true
                }
            }

            // 观察发送状态
            quickComViewModel.submitting.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                uploadProgress.visibility = View.INVISIBLE
                if (it == true) {
                    sendImageFileData = null
                    etComInput.text?.clear()
                    dismiss()
                }
            })

            // 提TA发送状态
            toTaViewModel.submitting.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
                if (it == true) {
                    sendImageFileData = null
                    etComInput.text?.clear()
                    dismiss()
                }
            })
            // 课程评论
            lessonCommentViewModel.operationSuccess.observe(
                viewLifecycleOwner,
                androidx.lifecycle.Observer {
                    uploadProgress.visibility = View.INVISIBLE
                    if (it == true) {
                        sendImageFileData = null
                        etComInput.text?.clear()
                        dismiss()
                    }
                })
        }
        // A touch-down outside the decor view's visible rectangle hides the keyboard. Returning
        // false lets the event carry on to normal handling.
        dialog?.window?.decorView?.setOnTouchListener { v, event ->
            LogUtils.log(QuickCommentDialog::class.java.simpleName, "setOnTouchListener")
            if (event.action == MotionEvent.ACTION_DOWN) {
                val viewVisibleRect = v.getVisibleRect()
                LogUtils.log(
                    QuickCommentDialog::class.java.simpleName,
                    "viewVisibleRect=$viewVisibleRect+ event.rawX = ${event.rawX} + event.rawY = ${event.rawY}"
                )
                if (!viewVisibleRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideKeyboard()
                }
            }
            false
        }
    }

    /**
     * Each time the dialog resumes, the input takes focus and the keyboard is shown after 200 ms.
     * Cancelling job drops a show that is still pending.
     */
    override fun onResume() {
        super.onResume()
        LogUtils.log(this::class.java.simpleName, "onResume")
        if (etComInput.requestFocus()) {
            launch {
                delay(200L)
                (activity?.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as? InputMethodManager)?.showSoftInput(
                    etComInput,
                    InputMethodManager.SHOW_FORCED
                )
            }
        }

    }

    override fun onPause() {
        super.onPause()
        LogUtils.log(this::class.java.simpleName, "onPause")
    }

    /**
     * The parent fragment's onPause is called directly when this dialog attaches, and its onResume
     * when the dialog detaches.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFragment?.onPause()
    }

    override fun onDetach() {
        super.onDetach()
        parentFragment?.onResume()
    }

    /**
     * The keyboard is hidden before super.dismiss tears the window down.
     */
    override fun dismiss() {
        hideKeyboard()
        super.dismiss()
        LogUtils.log(this::class.java.simpleName, "dismiss")
    }

    /**
     * Unless in finishMode, the current text and image are saved as the draft. After a successful
     * send the observers have already cleared both, so an empty draft is saved. Both submit flags
     * are then reset and job is cancelled.
     */
    override fun onDestroy() {
        if (!finishMode) {
            quickComViewModel.setSelectedFile(sendImageFileData)
            quickComViewModel.setCommentText(SpannableString(etComInput.text))
        }
        quickComViewModel.setSubmitting(false)
        lessonCommentViewModel.operationSuccess.value = false
        job.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.log("quickCommentDialog", "===onActivityResult===")
        when (requestCode) {
            PhotoPicker.photoRequestCode -> {
                if (data == null) {
                    return
                }
                val selectedPhotos =
                    data.getSerializableExtra(PhotoPicker.photosKey) as? ArrayList<*>
                // Only the first selected path is used. The method returns when there is none or
                // it is not a String.
                var filePath: String = selectedPhotos?.firstOrNull() as String? ?: return
                originalPic = data.getBooleanExtra(PhotoPicker.originalKey, false)
                launch(Dispatchers.IO) {
                    // The compressed copy goes into the cache directory, named from the source
                    // title plus an extension derived from its MIME type. Compression runs on IO
                    // only for images that are not already compressed. The UI work then switches
                    // back to this dialog's main context.
                    val compressedFilePath = "${LogUtils.getCacheDir(MyApp.instance)}/${EditorFileUtils.getTitle(filePath)}" +
                        ".${EditorFileUtils.extensionOf(EditorFileUtils.getMimeType(filePath))}"
                    if (!EditorFileUtils.isCompressed(filePath)) {
                        EditorFileUtils.compressImage(filePath, compressedFilePath, originalPic)
                    }
                    withContext(this@QuickCommentDialog.coroutineContext) {
                        if (!EditorFileUtils.isCompressed(filePath)) {
                            // The path is replaced by the compressed copy only when compression
                            // was needed, so an already compressed image is sent from its own
                            // path.
                            filePath = compressedFilePath
                        }
                        ivDeleteComPic.visibility = View.VISIBLE
                        ivComLocalPic.visibility = View.VISIBLE
                        sendImageFileData = EditorFileUtils.toFileData(filePath, if (originalPic) "1" else "0")
                        GlideApp.with(this@QuickCommentDialog).load(Uri.parse("file://$filePath"))
                            .apply(GlideDefaults.commentRequest())
                            .into(ivComLocalPic)
                        goSend.alpha = 1f
                        goSend.isEnabled = true
                    }
                }
            }
            // Only a RESULT_OK result is handled. The chosen UserInfo is read from the extra keyed
            // IDs_COTERIE, inserted as a mention, and send is enabled.
            RequestCodes.atUser -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                (data?.getSerializableExtra(IntentKeys.ID_COTERIE) as? UserInfo)?.let {
                    etComInput.insertUser(coterieId, it)
                    goSend.alpha = 1f
                    goSend.isEnabled = true
                }
            }
        }
    }

    private fun showEmojiPanel() {
        emojiShowing = true
        emoji.showEmoji()
    }

    /**
     * This does not reset emojiShowing. The focus listener clears that flag before it calls here.
     */
    private fun hideEmojiPanel() {
        emoji.hideEmoji()
    }

    companion object {
        fun newInstance(): QuickCommentDialog = QuickCommentDialog()
    }

    /**
     * No image or an empty path gives false. The size is read through a file channel, falling back
     * to File.length on any exception, and errors on close are ignored. Only a size strictly
     * greater than the limit counts as too large.
     */
    private fun isFileTooLarge(): Boolean {
        return sendImageFileData?.let { fileData ->
            if (fileData.filePath.isEmpty()) {
                return@let false
            }
            val file = File(fileData.filePath)
            var stream: FileInputStream? = null
            val size = try {
                stream = FileInputStream(file)
                stream.channel.size()
            } catch (e: Exception) {
                file.length()
            } finally {
                try {
                    stream?.close()
                } catch (e: Exception) {
                }
            }
            // 10 MB
            size > 10485760L
        } ?: false
    }

    private inner class CommentTextWatcher : TextWatcher {

        /**
         * Send is disabled only when the text is empty and there is no image with a path. For
         * example, "" with an image at "/x.jpg" still enables send.
         */
        override fun afterTextChanged(s: Editable?) {
            if (s.isNullOrEmpty() && (sendImageFileData == null || sendImageFileData?.filePath.isNullOrEmpty())) {
                goSend.alpha = 0.4f
                goSend.isEnabled = false
            } else {
                goSend.alpha = 1f
                goSend.isEnabled = true
            }

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }
}
