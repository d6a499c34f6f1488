/*
 * Shares the behaviour of an abstract rich-text post editor screen built around its editor view:
 * formatting toolbar actions, per-block action menus, a label picker, and the insertion of images,
 * videos, audio, files and links as blocks. Each show*Dialog override stores the tapped block's
 * index in a field, and the menu listener built by initDialog later reads that field. initDialog
 * therefore has to run before a menu, confirmDialog or askDialog is used. Publishing starts at
 * refreshAttachments: refreshFileLists rebuilds fileAttachments and needUploadFiles, then files
 * upload one at a time, with each UploadListener.onResult calling uploadNextFile until the queue
 * is empty and initViews runs.
 */
package com.renrorel.coterie.ui.editor

import android.Manifest
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.common.photopicker.PhotoPickLauncher
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.network.viewmodel.LabelViewModel
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.LoadingProgressDialog
import com.werb.library.MoreAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext
import android.graphics.Rect
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.coterie.ui.editor.main.KoalaLinkView
import com.renrorel.coterie.ui.media.audio.AudioController
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.dialog.DSLEditDialog
import com.renrorel.coterie.widget.dialog.LoadingProgressDialog as DialogHelper
import android.os.Bundle
import android.util.Log
import com.renrorel.coterie.extension.drawableOf as getCompatDrawable
import com.renrorel.coterie.ui.media.audio.AudioRecordFinishEvent
import com.renrorel.coterie.ui.media.audio.MediaViewAttachEvent
import kotlinx.coroutines.Dispatchers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.toLinkText
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.widget.card.ActionTextHolder
import com.werb.library.link.RegisterItem
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.media.MediaRecorder
import android.os.Build
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.stringOf as textOf
import com.renrorel.coterie.extension.textOf
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.extension.screenWidth as screenWidth
import java.io.File
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf as getStringById
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.ui.common.AtUserActivity
import com.renrorel.coterie.ui.editor.label.AddLabelHolder
import com.renrorel.coterie.ui.editor.label.LabelHolder
import com.renrorel.coterie.ui.home.coterie.setting.AddLabelEvent
import com.renrorel.coterie.utils.LabelPermissions
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.widget.FlowLayoutManager
import kotlinx.android.synthetic.main.activity_editor.*
import kotlin.jvm.internal.Ref
import com.renrorel.coterie.extension.stringOf as resolveString
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.LinkData
import com.renrorel.coterie.model.ParseHtmlVideoResponse
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.utils.OSSUtils
import java.io.FileInputStream
import java.util.UUID
import android.content.Intent
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.extension.toDisplayTitle
import com.renrorel.coterie.extension.toLinkText as toDisplayUrl
import com.renrorel.coterie.ui.editor.main.CardUtils
import com.renrorel.coterie.ui.editor.main.CardUtils as EditorView
import com.renrorel.coterie.ui.editor.main.KoalaAudioView
import com.renrorel.coterie.ui.editor.main.KoalaCardView
import com.renrorel.coterie.ui.editor.main.KoalaFileView
import com.renrorel.coterie.ui.editor.main.KoalaImageView
import com.renrorel.coterie.ui.editor.main.KoalaSliderView
import com.renrorel.coterie.ui.editor.main.KoalaVideoView
import com.renrorel.coterie.ui.editor.main.KoalaVoteView
import com.renrorel.coterie.utils.applyFullScreen
import com.renrorel.coterie.utils.applyNormalScreen
import com.renrorel.coterie.utils.LogUtils.getUriForFile as fileToUri
import com.renrorel.coterie.utils.getCaptureDir
import com.renrorel.coterie.utils.LogUtils.getStorageDir
import com.renrorel.coterie.utils.LogUtils.log as printLog
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.MainScope
import android.animation.Animator
import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.annotation.DrawableRes
import com.google.gson.JsonObject
import com.renrorel.coterie.ui.editor.main.KoalaView
import java.lang.ref.SoftReference
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 富文本编辑页
 */
abstract class AbsEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.Callbacks.OnImageClickListener,
    KoalaRichEditorView.Callbacks.OnVideoClickListener, KoalaRichEditorView.Callbacks.OnHtmlVideoClickListener,
    KoalaRichEditorView.Callbacks.OnAudioClickListener, KoalaRichEditorView.Callbacks.OnFileClickListener,
    KoalaRichEditorView.Callbacks.OnLinkClickListener,
    CoroutineScope {
    /**
     * Topic strings last reported by the editor's TopicChangeListener. insertItemsDelayed posts
     * one InsertRunnable for each entry, so the list must be filled before that call.
     */
    protected val tempContentList: MutableList<String> by lazy { mutableListOf<String>() }

    /**
     * Menu for a video block, shown by showVideoDialog. Its listener in initDialog reads blockEnd,
     * which showVideoDialog stores just before showing it.
     */
    protected val videoDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    /**
     * Menu offered for a video block with a failed upload. Re-upload runs refreshAttachments,
     * which goes over every pending file, not only this one. Delete removes the block at blockEnd.
     */
    protected val videoFailedDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    /**
     * Asks for storage and camera permissions in one request. Only a grant opens the image source
     * menu; a denial leaves the screen as it is.
     */
    inner class PermissionClickListener : android.view.View.OnClickListener {
        override fun onClick(view: android.view.View) {
            // 权限申请
            Azure(this@AbsEditorActivity)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                    .subscribe({ granted ->
                        if (granted) {
                            // Reapplies the full-screen or normal mode from isFullScreen before
                            // the menu appears, as every menu opener in this class does.
                            applyOrientation()
                            val dialog = menuDialog
                            dialog.show(supportFragmentManager, "menuDialog")
                        }
                    }).request()
        }
    }

    /**
     * Handles taps on menuDialog rows. Positions follow the itemsImage list built in initDialog: 0
     * is take photo and 1 is album. The divider, line and cancel rows only dismiss the menu.
     */
    inner class ImageSourceMenuListener : MoreClickListener() {
        override fun onItemClick(view: android.view.View, i: Int) {
            // Dismisses first for every row, cancel included, so the menu is gone before a
            // permission prompt or the picker opens.
            menuDialog.dismissAllowingStateLoss()
            when (i) {
                0 -> {
                    // The camera row asks only for CAMERA; openCamera runs just when that is
                    // granted.
                    Azure(this@AbsEditorActivity)
                            .permissions(Manifest.permission.CAMERA)
                            .subscribe({ granted ->
                                if (granted) {
                                    openCamera()
                                }
                            }).request()
                }
                1 -> {
                    // Without a coterie, the picker gets an empty key.
                    val key = coterie?.identifier ?: ""
                    // The picker's minimum is the editor's current image count and its maximum is
                    // 50, the same cap that insertImage and mediaViewAttachEvent apply.
                    PhotoPickLauncher.PhotoPickBuilder(this@AbsEditorActivity, key)
                            .setSpanCount(9)
                            .setMaxCount(50)
                            .setMinCount(findViewById<KoalaRichEditorView>(R.id.editor).getImageCount())
                            .setSpacing(3)
                            .setShowGif(true)
                            .setShowCamera(true)
                            .setCrop(true)
                            .start()
                }
            }
        }
    }

    /**
     * True while blocks are in sort mode: enterEditMode sets it and exitEditMode clears it.
     * mediaViewAttachEvent leaves the toolbar buttons alone while it is true.
     */
    protected var dirty: Boolean = false

    /**
     * Draft object, if any. deleteDraft only shows loading and works off the coroutine when this
     * is set; onDestroy clears it.
     */
    protected var pendingData: Any? = null

    private var idx: KoalaEditTextView.Spans.Index? = null

    /**
     * Built in initDialog; its positive button reapplies the screen mode and finishes. Reading it
     * before initDialog throws, because it is lateinit.
     */
    protected lateinit var confirmDialog: AskDialog

    /**
     * Asks whether inserted topics get a trailing space: "need" passes true to insertItemsDelayed
     * and "no need" passes false.
     */
    private lateinit var autoReplaceDialog: AskDialog

    /**
     * Parent job of every coroutine launched from this scope. onDestroy cancels it, which also
     * stops a deleteDraft coroutine still running.
     */
    private val job = Job()

    /**
     * The context holds only the job and no dispatcher, so a launch without an explicit dispatcher
     * runs on Dispatchers.Default. deleteDraft passes Dispatchers.IO itself.
     */
    override val coroutineContext: CoroutineContext

        get() = job

    /**
     * Single-button upload error notice built in initDialog. UploadListener.onError checks
     * isInitialized before showing it, because an error may come back before initDialog has run.
     */
    protected lateinit var askDialog: AskDialog

    /**
     * Becomes true in onPostCreate. refreshAttachments uses it to choose between progressDialog
     * and showLoading, and onProgress only reports progress once it is set.
     */
    protected var editorReady: Boolean = false

    /**
     * A property named isFullScreen would compile to a getter isFullScreen(), which clashes with
     * the open function of the same name below. The annotation renames the getter to
     * getFullScreenFlag. applyOrientation reads this field, not the function.
     */
    @get:JvmName("getFullScreenFlag")
    protected var isFullScreen = false

    /**
     * Draft menu: its save row calls onBeforeSave and its delete row calls deleteDraft.
     */
    protected val draftDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    /**
     * Image source menu (take photo or album), opened by PermissionClickListener after the
     * permissions are granted.
     */
    protected val menuDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    /**
     * Menu for a file block; the index it acts on comes from fileIndex.
     */
    protected val fileDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    /**
     * Menu for a link card; the index it acts on comes from currentEditorIndex.
     */
    protected val linkDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    /**
     * Menu for an image block; the index it acts on comes from cursorIndex.
     */
    protected val imageDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    /**
     * Menu for a parsed web video block; the index it acts on comes from audioCount.
     */
    protected val htmlVideoDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    /**
     * Menu for an audio block; the index it acts on comes from audioIndex.
     */
    protected val audioDialog: ListDialog by lazy {
        ListDialog.newInstance()
    }

    /**
     * Created on first use. onActivityResult passes it the result for audioRequestCode.
     */
    protected val audioRecordDialog: AudioController by lazy { AudioController(this) }

    /**
     * Upload progress dialog. UploadListener.onProgress sets its percentage, and finishUploads and
     * onError dismiss it.
     */
    protected val progressDialog: LoadingProgressDialog by lazy { LoadingProgressDialog(this) }

    /**
     * Backs recycle_labels and holds Label and AddLabelModel entries. labelAdapter2 returns this
     * same instance.
     */
    protected val labelAdapter: MoreAdapter by lazy { MoreAdapter() }

    /**
     * Set by openCamera to the name of the photo it asks for. deleteCaptureFile checks
     * isInitialized, because no capture may have happened.
     */
    protected lateinit var captureFileName: String

    /**
     * Upload queue whose head is uploaded next. refreshFileLists fills it, and uploadNextFile
     * removes entries once their url starts with "http".
     */
    protected val needUploadFiles: MutableList<FileData> by lazy { mutableListOf<FileData>() }

    /**
     * FileData of every media block that has a path, in editor order. The position of an entry is
     * the attachment id that buildHtml2 writes.
     */
    protected val fileAttachments: MutableList<FileData> by lazy { mutableListOf<FileData>() }

    /**
     * One listener for the activity's lifetime, reused on every refreshAttachments run. Its
     * counters and current file are reset through its setters.
     */
    private val uploadListener: UploadListener by lazy { UploadListener(this) }

    /**
     * Read once from the intent. It is null when no extra was passed, and most callers then fall
     * back to an empty identifier.
     */
    protected val coterie: Coterie? by lazy { intent.getSerializableExtra(IntentKeys.coterieKey) as Coterie? }

    /**
     * Default label from the intent. loadPinnedLabels marks as clicked the pinned label with the
     * same id.
     */
    protected val label by lazy { intent.getSerializableExtra(IntentKeys.defaultLabelKey) as Label? }

    protected var contentChanged: Boolean = false

    /**
     * Index of the image block whose menu is open; the delete row removes the block at this index.
     */
    protected var cursorIndex: Int = 0

    /**
     * Index of the video block whose menu is open; both the video menu and the failed-upload menu
     * delete at this index.
     */
    protected var blockEnd: Int = 0

    /**
     * Index of the parsed web video block whose menu is open, set by showHtmlVideoDialog and read
     * by the edit and delete rows.
     */
    protected var audioCount: Int = 0

    /**
     * Index of the audio block whose menu is open; the audio menu's delete row uses it.
     */
    protected var audioIndex: Int = 0

    /**
     * Index of the file block whose menu is open; the file menu's delete row uses it.
     */
    protected var fileIndex: Int = 0

    /**
     * Also set by the editor's focus callback and by showLinkDialog. audioClickListener sets it to
     * -1 when the link screen is opened for text rather than for a link card.
     */
    protected var currentEditorIndex: Int = 0  // 记录当前操作的 editor_index

    /**
     * Text selection saved before leaving for the link screen, as (start, end). The value -1 to -1
     * means none, and onActivityResult resets it to that after use.
     */
    internal var selectionRange: Pair<Int, Int> = -1 to -1

    /**
     * Scoped to this activity through ViewModelProviders, so repeated reads return the same
     * instance.
     */
    protected val topicModel: TopicEditorViewModel by lazy {
        ViewModelProviders.of(this).get(TopicEditorViewModel::class.java)
    }

    /**
     * Lowercase manufacturer names. checkAudioPermission compares them with Build.MANUFACTURER,
     * also lowercased, to decide whether to make a test recording.
     */
    private val mediaUrls = mutableListOf("huawei", "xiaomi", "oppo", "vivo", "meizu", "smartisan")

    /**
     * The bold, italic and quote listeners only forward to the editor's toggle methods.
     */
    protected val boldClickListener = BoldClickListener(this)

    protected val italicClickListener = ItalicClickListener(this)

    protected val quoteClickListener = QuoteClickListener(this)

    /**
     * Close button: handled as a back press.
     */
    private val onCloseClick = View.OnClickListener {
        onBackPressed()
    }

    /**
     * Does the same as clearClickListener, which opens or closes the extra tools panel.
     */
    protected val moreClickListener = View.OnClickListener { clearClickListener.onClick(it) }

    /**
     * Asks the editor to change the list style of the focused paragraph. paragraphClickListener is
     * this same object.
     */
    protected val listClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.Id.editor).onListClick()
    }

    protected val headingClickListener = View.OnClickListener { findViewById<KoalaRichEditorView>(ViewIds.Id.editor).onHeadingClick() }

    /**
     * Runs audioClickListener, which opens the link entry screen.
     */
    protected val linkClickListener = View.OnClickListener { audioClickListener.onClick(it) }

    /**
     * openGallery checks permissions and the video cap before opening the picker.
     */
    protected val imageClickListener = View.OnClickListener {
        openGallery()
    }

    protected val onUnderlineClick = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.Id.editor).onUnderlineClick()
    }

    /**
     * Opens the system document picker through openFilePicker.
     */
    protected val fileClickListener = View.OnClickListener {
        openFilePicker()
    }

    /**
     * Opens AddLinkUrlActivity. For a KoalaLinkView it is prefilled from that card's link data;
     * otherwise it is prefilled from a link in the focused text selection. It is open, so
     * subclasses can swap it. Nothing opens when the coterie has no identifier.
     */
    protected open val audioClickListener = View.OnClickListener {
        var selectedLink: String? = null
        var selectedTitle: String? = null
        // A null view, which newContentListener passes, skips both branches, so the screen opens
        // empty and currentEditorIndex is left unchanged.
        it?.run {
            // Any other view: reads the link, if there is one, from the selection in the focused
            // text block.
            if (it !is KoalaLinkView) {
                val view = this@AbsEditorActivity.findViewById<KoalaRichEditorView>(ViewIds.Id.editor).currentFocusView
                if (view is KoalaEditTextView) {
                    selectedLink = view.selectionLinkData?.url
                    selectedTitle = view.selectionLinkData?.title
                    // The range is saved only when the selection already carries a link; otherwise
                    // the earlier selectionRange stays.
                    if (!selectedLink.isNullOrEmpty()) {
                        selectionRange = Pair(view.selectionStart, view.selectionEnd)
                    }
                }
                // onActivityResult looks this index up with getViewAt and only rebinds a card when
                // it finds a KoalaLinkView there. Setting -1 sends the result to the text path
                // instead.
                currentEditorIndex = -1
            } else {
                // A link card keeps the currentEditorIndex that showLinkDialog stored, so the
                // result rebinds the same card.
                selectedLink = it.linkData?.url
                selectedTitle = it.linkData?.title
            }
        }
        coterie?.identifier?.let {
            AddLinkUrlActivity.start(
                this,
                it,
                when {
                    // The screen title reads "insert" when there is no existing link and "edit"
                    // otherwise.
                    selectedLink.isNullOrEmpty() -> string(R.string.insert_link)
                    else -> string(R.string.editor_link)
                },
                selectedTitle ?: "",
                selectedLink ?: ""
            )
        }
    }

    /**
     * Opens or closes the extra tools panel, using the panel's current visibility as the state and
     * swapping the more icon to match.
     */
    protected val clearClickListener = View.OnClickListener {
        val morePanelView = findViewById<RecyclerView>(ViewIds.Id.recycleMore)
        when {
            // Closing: restores the plain icon, hides the panel and clicks the editor.
            morePanelView.isShown -> {
                val morePaneIconImageView =
                    findViewById<AppCompatImageView>(ViewIds.Id.font_menu_more_icon)
                morePaneIconImageView.setBackground(drawable(R.drawable.svg_editor_more))
                findViewById<RecyclerView>(ViewIds.Id.recycleMore).visibility = View.GONE
                findViewById<KoalaRichEditorView>(ViewIds.Id.editor).performClick()
            }
            else -> {
                // Opening: switches to the green icon, shows the panel and reapplies the screen
                // mode.
                val morePaneIconImageView =
                    findViewById<AppCompatImageView>(ViewIds.Id.font_menu_more_icon)
                morePaneIconImageView.setBackground(drawable(R.drawable.svg_editor_more_color_green))
                findViewById<RecyclerView>(ViewIds.Id.recycleMore).visibility = View.VISIBLE
                applyOrientation()
            }
        }
    }

    /**
     * Camera shortcut. It calls openCamera directly, with no permission request.
     */
    private val onCameraClick = View.OnClickListener { openCamera() }

    private val clickListener = View.OnClickListener { openGallery() }

    /**
     * Receives the editor's focus changes, @ taps and link span taps.
     */
    private val editorCallback = object : KoalaRichEditorView.EditorCallbacks.EditorActionListener {
        override fun onFocusChanged(index: Int) {
            currentEditorIndex = index
        }

        override fun onAtClick() {
            openAtUserPicker()
        }

        // Remembers the span so that onActivityResult updates it in place instead of inserting a
        // new link.
        override fun onLinkSpanClick(span: KoalaEditTextView.Spans.LinkSpan) {
            currentSpan = span
            AddLinkUrlActivity.start(
                this@AbsEditorActivity,
                coterie?.identifier ?: "",
                string(R.string.editor_link),
                span.linkData.title,
                span.linkData.url ?: ""
            )
        }
    }

    /**
     * Replaces the pending topics with the editor's list and inserts each one without a trailing
     * space.
     */
    private val editorListener = object : KoalaRichEditorView.EditorCallbacks.TopicChangeListener {
        override fun onTopicsChanged(list: List<String>) {
            tempContentList.let {
                it.clear()
                it.addAll(list)
            }
            insertItemsDelayed(false)
        }
    }

    /**
     * The add-label tile refuses when the selected count has already reached maxCount. Otherwise
     * it shows a DSLEditDialog tinted with the coterie colour, or colorAccent when there is none,
     * whose confirm button only dismisses it.
     */
    private val addLabelItemListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            val localList = labelAdapter.a().filter {
                val element = it as? Label
                element?.isClicked == true
            }
            // Uses >= because adding would go past the limit. For example, with maxCount 5 and
            // five labels clicked, the toast shows and no dialog opens.
            if (localList.size >= maxCount) {
                ToastUtils.show(
                    this@AbsEditorActivity,
                    String.format(
                        string(R.string.labels_max_size),
                        maxCount.toString()
                    )
                )
                return
            }

            DSLEditDialog.newInstance().run {
                setTitle(string(R.string.add_label_title))
                setThemeColor(
                    coterie?.theme_color?.let {
                        it.color()
                    } ?: color(R.color.colorAccent)
                )

                setOnConfirmListener {
                    dismiss()
                }

                show(
                    this@AbsEditorActivity.supportFragmentManager,
                    DSLEditDialog::class.java.simpleName
                )
            }
        }
    }

    /**
     * Scoped to this activity; addLabelEvent uses it to create labels on the server.
     */
    protected val labelViewModel: LabelViewModel by lazy {
        ViewModelProviders.of(this).get(LabelViewModel::class.java)
    }

    /**
     * Spacing for the single horizontal label row: 10dp at the outer ends and 5dp between items,
     * with 10dp above and below.
     */
    protected val itemSpacing = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Without an adapter the offsets stay as the superclass set them.
            if (parent.adapter == null) return

            val index: Int = parent.getChildAdapterPosition(view)
            when (index) {
                // With three items, the first gets 10/5, the middle 5/5 and the last 5/10
                // (left/right dp). A lone item takes the first branch.
                0 -> outRect.set(dp(10f), dp(10f), dp(5f), dp(10f))
                parent.adapter!!.itemCount - 1 -> outRect.set(dp(5f), dp(10f), dp(10f), dp(10f))
                else -> outRect.set(dp(5f), dp(10f), dp(5f), dp(10f))
            }
        }
    }

    /**
     * Spacing for the flow layout: the first two positions get 16dp on top; every later one gets
     * 16dp below, except position 10, which gets 20dp.
     */
    private val defaultDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // A missing layout manager gives null, which falls to the else branch and its 16dp
            // bottom gap.
            val position: Int? = parent.layoutManager?.getPosition(view)
            if (position == 0 || position == 1) {
                outRect.set(
                    view.context.dp(0f),
                    view.context.dp(16f),
                    view.context.dp(0f),
                    0
                )
            } else {
                outRect.set(
                    view.context.dp(0f),
                    view.context.dp(0f),
                    view.context.dp(0f),
                    if (position == 10) {
                        view.context.dp(20f)
                    } else { // 其他
                        view.context.dp(16f)
                    }
                )
            }
        }
    }

    /**
     * Opens AddVideoUrlActivity. Only a KoalaHtmlVideoView fills the two extras from its link
     * data; any other view, or none, passes empty strings.
     */
    protected val videoClickListener = View.OnClickListener {
        var selectedLink = ""
        var selectedTitle = ""
        val currentView = it
        currentView.run {
            if (this is KoalaHtmlVideoView) {
                selectedLink = linkData.title ?: ""
                selectedTitle = linkData.url ?: ""
            }
        }

        AddVideoUrlActivity.start(
            this,
            coterie?.identifier ?: "",
            selectedLink,
            selectedTitle
        )
    }

    /**
     * Handles taps on a label chip: flips its clicked state, undoes the flip if the selection then
     * goes over maxCount, and keeps the add tile's count in step.
     */
    private val labelClickListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)

            when (view.id) {
                R.id.labelContain -> {
                    val label = labelAdapter.a()[position] as? Label
                    label?.run {
                        // Flips first and checks afterwards, so deselecting always passes the
                        // check.
                        isClicked = !isClicked
                        val list = labelAdapter.a().filter {
                            val element = it as? Label
                            element?.isClicked == true
                        }

                        val size = list.size
                        // For example, with maxCount 5: selecting a fifth label gives size 5 and
                        // is kept; selecting a sixth gives 6, which is undone.
                        if (size <= maxCount) {
                            // Only the last AddLabelModel found holds the count.
                            labelAdapter.a().findLast { it is AddLabelModel }?.let {
                                val data = it as AddLabelModel
                                data.count = size
                            }

                            labelAdapter.notifyDataSetChanged()
                        } else {
                            // over the limit: undo the toggle
                            isClicked = !isClicked
                            ToastUtils.show(
                                this@AbsEditorActivity,
                                String.format(
                                    string(R.string.labels_max_size),
                                    maxCount.toString()
                                )
                            )
                        }
                        // Called after every chip tap, whether it was kept or undone.
                        onEditorIdle()
                    }
                }
            }
        }
    }

    /**
     * Link span being edited, set by onLinkSpanClick. The link result of onActivityResult clears
     * it after use.
     */
    private var currentSpan: KoalaEditTextView.SpanHolder.Span? = null

    private var _confirmDialog: AskDialog? = null

    /**
     * lateinit and not set in initDialog; onAdjustMaxEnd checks isInitialized before reading it.
     */
    protected lateinit var dropDraftDialog: AskDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /** The screen has set its editor up: an upload from now on shows its progress. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        editorReady = true
    }

    /**
     * Plays the closing slide after super.finish.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    /**
     * Hides loading, removes the camera temp file, clears drafts, releases the editor and swaps in
     * an empty layout. The coroutine job is cancelled before super.onDestroy.
     */
    override fun onDestroy() {
        showLoading(false)

        deleteCaptureFile()
        DraftManager.clear()
        pendingData = null
        // findViewById returns a platform type here, so the null check is valid when the layout
        // has no editor.
        if (findViewById<KoalaRichEditorView>(ViewIds.id.editor) != null)
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).release()
        // Replacing the content after release drops the editor hierarchy from the window.
        setContentView(R.layout.layout_null)
        job.cancel()
        super.onDestroy()
    }

    /**
     * A subclass can take the recording by returning true from onAudioEvent; otherwise it is
     * inserted as an audio block.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioRecordFinishEvent(event: AudioRecordFinishEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AudioRecordFinishEvent $event")
        if (!onAudioEvent(event)) insertAudio(event.audio)
    }

    /**
     * Updates the image, audio and video buttons to their enabled or disabled look from the
     * editor's current counts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun mediaViewAttachEvent(event: MediaViewAttachEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} MediaViewAttachEvent $event")

        // Skipped while blocks are being sorted.
        if (dirty) return
        // Grey out each media button once the editor holds its maximum of that media type
        if (findViewById<KoalaRichEditorView>(ViewIds.id.editor).getImageCount() >= 50) {
            findViewById<AppCompatImageView>(ViewIds.id.image).background =
                    getCompatDrawable(this, R.drawable.svg_font_image_disable)
        } else {
            findViewById<AppCompatImageView>(ViewIds.id.image).background =
                    getCompatDrawable(this, R.drawable.svg_font_image)
        }
        // The caps are 50 images, 1 audio and 10 videos. For example, 49 images keep the normal
        // image icon and 50 switch it to disabled.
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

    // Builds the block action menus and the confirmation dialogs.
    open fun initDialog() {
        // Every menu here is built the same way: labels, a Line, then cancel, with a Division
        // inserted at size - 2. Here that gives take photo, album, Division, Line, cancel, so only
        // positions 0 and 1 do something.
        val itemsImage = mutableListOf<Any>(
            resString(R.string.take_photo),
            resString(R.string.album),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        // Registers ActionTextHolder rows with ImageSourceMenuListener on menuDialog's adapter.
        val adapterImage = ImageSourceMenuListener().let { listener ->
            menuDialog.adapter.apply {
                a(RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listener))
                c()
            }
        }
        // separator placed before the trailing line and cancel entries
        itemsImage.add(itemsImage.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterImage.b(itemsImage)

        val itemsFile = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.delete_file),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        // File menu: row 0 enters sort mode and row 1 removes the file block at fileIndex.
        val listenerFile = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                fileDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        applyOrientation()
                        enterEditMode()
                        // While sorting, the publish button shows the confirm text in level-one
                        // title colour. The same steps repeat in each menu's sort row.
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        findViewById<KoalaRichEditorView>(R.id.editor).removeFile(fileIndex)
                    }
                }
            }
        }
        val adapterFile = fileDialog.adapter.apply {
            a(RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerFile))
            c()
        }
        itemsFile.add(itemsFile.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterFile.b(itemsFile)

        // Link menu rows: 0 sorts, 1 turns the card into an inline anchor, 2 edits it through the
        // link screen, 3 deletes it. The Division lands at index 4.
        val itemsLink = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.modify_link_change_text),
            resString(R.string.edit),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerLink = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                linkDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        // The same currentEditorIndex value goes to getBlock, removeLink and
                        // insertHtml, so the plain anchor takes the link card's place. The removal
                        // has to come before the insert.
                        val index = findViewById<KoalaRichEditorView>(R.id.editor).getBlock(currentEditorIndex)
                        // Only a KoalaLinkView block is converted; any other block at that index
                        // is left alone.
                        if (index != null && index is KoalaLinkView) {
                            findViewById<KoalaRichEditorView>(R.id.editor).removeLink(currentEditorIndex)
                            // The url and the title are HTML-escaped, and the title falls back to
                            // the url's link text. For example, the url a&b becomes a&amp;b inside
                            // href.
                            findViewById<KoalaRichEditorView>(R.id.editor).insertHtml(
                                "<a href=\"" + index.linkData.url.toHtmlText() + "\">" + (index.linkData
                                    .title ?: (index.linkData.url ?: "").toLinkText()).toHtmlText() + "</a>",
                                currentEditorIndex
                            )
                        }
                    }
                    // Passes the card to audioClickListener, which reads its link data and keeps
                    // currentEditorIndex, so the result rebinds this same card.
                    2 -> {
                        val index = findViewById<KoalaRichEditorView>(R.id.editor).getBlock(currentEditorIndex)
                        if (index != null) {
                            // A block that is not a View arrives as null, which opens an empty
                            // link screen.
                            audioClickListener.onClick(index as? View)
                        }
                    }

                    3 -> {
                        findViewById<KoalaRichEditorView>(R.id.editor).removeLink(currentEditorIndex)
                    }
                }
            }
        }
        val adapterLink = linkDialog.adapter.apply {
            a(RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerLink))
            c()
        }
        itemsLink.add(itemsLink.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterLink.b(itemsLink)
        // Parsed video menu rows: 0 sorts, 1 edits through videoClickListener, 2 removes the block
        // at audioCount.
        val itemsHtml = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.edit_link),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerHtml = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                htmlVideoDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        // Looks up the block at the index that showHtmlVideoDialog stored.
                        val index = findViewById<KoalaRichEditorView>(R.id.editor).getBlock(audioCount)
                        if (index != null) {
                            videoClickListener.onClick(index as? View)
                        }
                    }
                    2 -> {
                        findViewById<KoalaRichEditorView>(R.id.editor).removeHtmlVideo(audioCount)
                    }
                }
            }
        }
        val adapterHtml = htmlVideoDialog.adapter.apply {
            a(RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerHtml))
            c()
        }
        itemsHtml.add(itemsHtml.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterHtml.b(itemsHtml)
        // Image menu rows: 0 sorts, 1 removes the image at cursorIndex.
        val itemsImage2 = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerImage2 = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                imageDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        findViewById<KoalaRichEditorView>(R.id.editor).removeImage(cursorIndex)
                    }
                }
            }
        }
        val adapterImage2 = imageDialog.adapter.apply {
            a(RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerImage2))
            c()
        }
        itemsImage2.add(itemsImage2.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterImage2.b(itemsImage2)

        // Video menu rows: 0 sorts, 1 removes the video at blockEnd.
        val itemsVideo = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerVideo = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                videoDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        findViewById<KoalaRichEditorView>(R.id.editor).removeVideo(blockEnd)
                    }
                }
            }
        }
        val adapterVideo = videoDialog.adapter.apply {
            a(RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerVideo))
            c()
        }
        itemsVideo.add(itemsVideo.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterVideo.b(itemsVideo)
        // Failed upload menu rows: 0 re-uploads and 1 deletes the video block at blockEnd.
        val itemsFailed = mutableListOf<Any>(
            resString(R.string.new_upload),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerFailed = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                videoFailedDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        // Restarts a full upload pass: the queue is rebuilt from the editor and
                        // begins again at its head.
                        refreshAttachments()
                    }
                    1 -> {
                        findViewById<KoalaRichEditorView>(R.id.editor).removeVideo(blockEnd)
                    }
                }
            }
        }
        val adapterFailed = videoFailedDialog.adapter.apply {
            a(RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerFailed))
            c()
        }
        itemsFailed.add(itemsFailed.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterFailed.b(itemsFailed)

        // Audio menu rows: 0 sorts, 1 removes the audio at audioIndex.
        val itemsAudio = mutableListOf<Any>(
            resString(R.string.modify_order),
            resString(R.string.delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerAudio = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                audioDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        applyOrientation()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(resColor(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        findViewById<KoalaRichEditorView>(R.id.editor).removeAudio(audioIndex)
                    }
                }
            }
        }
        val adapterAudio = audioDialog.adapter.apply {
            a(RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerAudio))
            c()
        }
        itemsAudio.add(itemsAudio.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterAudio.b(itemsAudio)

        // Asks before dropping changes; confirming reapplies the screen mode and finishes.
        confirmDialog = AskDialog.newInstance().apply {
            content(resString(R.string.drop_changes))
            positive {
                applyOrientation()
                finish()
            }
        }

        // Draft menu rows: 0 saves through onBeforeSave and 1 deletes through deleteDraft.
        val itemsDraft = mutableListOf<Any>(
            resString(R.string.draft_save),
            resString(R.string.draft_delete),
            Line(1, dp2px(3f)),
            resString(R.string.cancel)
        )
        val listenerDraft = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                draftDialog.dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        onBeforeSave()
                    }

                    1 -> {
                        deleteDraft()
                    }
                }
            }
        }
        val adapterDraft = draftDialog.adapter.apply {
            a(RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, listenerDraft))
            c()
        }
        itemsDraft.add(itemsDraft.size - 2, Division(0, MyApp.instance.dp2px(10f)))
        adapterDraft.b(itemsDraft)

        // Both answers insert the pending topics; the answer only decides whether a space follows
        // each one.
        autoReplaceDialog = AskDialog.newInstance().apply {
            content(resString(R.string.need_auto_replace_empty_line))
            positive(resString(R.string.need)) {
                insertItemsDelayed(true)
            }
            negative(resString(R.string.no_need)) {
                insertItemsDelayed(false)
            }
        }

        // One button only; UploadListener.onError shows it.
        askDialog = AskDialog.newInstance().apply {
            content(resString(R.string.upload_error))
            setSingleButton(true)
        }
    }

    /**
     * lateinit; onAdjustMaxEnd checks it with isInitialized before use.
     */
    private lateinit var autoRemoveEmptyDialog: AskDialog

    private lateinit var uploadErrorDialog: AskDialog

    /**
     * Same object as listClickListener.
     */
    protected val paragraphClickListener: View.OnClickListener = listClickListener

    /**
     * Takes a View visibility constant, not a count, and applies it to the menu bar and the label
     * list. GONE also hides editorTitlePunch; other values leave it as it is.
     */
    protected fun setMaxCount(i: Int) {
        findViewById<RelativeLayout>(R.id.menu).visibility = i
        findViewById<RecyclerView>(R.id.recycle_labels).visibility = i
        if (i == View.GONE) {
            findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = i
        }
    }

    /**
     * Dismisses every menu or dialog that is showing. The lateinit dialogs are checked with
     * isInitialized first, because reading an unset one throws.
     */
    private fun onAdjustMaxEnd() {
        if (imageDialog.isAdded) imageDialog.dismissAllowingStateLoss()
        if (videoDialog.isAdded) videoDialog.dismissAllowingStateLoss()
        if (htmlVideoDialog.isAdded) htmlVideoDialog.dismissAllowingStateLoss()
        if (audioDialog.isAdded) audioDialog.dismissAllowingStateLoss()
        if (fileDialog.isAdded) fileDialog.dismissAllowingStateLoss()
        if (progressDialog.isShowing) progressDialog.dismiss()
        if (this::dropDraftDialog.isInitialized && dropDraftDialog.isAdded) dropDraftDialog.dismissAllowingStateLoss()
        if (this::autoRemoveEmptyDialog.isInitialized && autoRemoveEmptyDialog.isAdded) autoRemoveEmptyDialog.dismissAllowingStateLoss()
        if (this::uploadErrorDialog.isInitialized && uploadErrorDialog.isAdded) uploadErrorDialog.dismiss()
    }

    /**
     * After a grant, refuses when 10 videos are already in the editor; otherwise it opens a
     * three-column picker from the current image count up to 50. A denial does nothing.
     */
    private fun openGallery() {
        Azure(this)
            .permissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
            .subscribe {
                if (it) {
                    // The video cap is checked here rather than in insertVideo, which only checks
                    // size.
                    val videoCount = findViewById<KoalaRichEditorView>(R.id.editor).getVideoCount()
                    if (videoCount >= 10) {
                        ToastUtils.show(this, textOf(this, R.string.limit_video_upload_count))
                        return@subscribe
                    }
                    val cotId = coterie?.identifier ?: ""
                    // An empty key is used when there is no coterie.
                    PhotoPickLauncher.PhotoPickBuilder(this, cotId)
                        .setMaxCount(50)
                        .setMinCount(findViewById<KoalaRichEditorView>(R.id.editor).getImageCount())
                        .setSpanCount(3)
                        .start()
                }
            }.request()
    }

    /**
     * Opens the video url screen with no prefill.
     */
    private fun openVideoUrl() {
        val cotId = coterie?.identifier ?: ""
        AddVideoUrlActivity.start(this, cotId)
    }

    // On the listed manufacturers, the permission is checked by recording a short test file.
    fun checkAudioPermission(): Boolean {
        // Both values are assigned only inside the try, and every exception path returns true, so
        // they are definitely set after it.
        val tempFile: File
        val isStartSuccess: Boolean
        try {
            val currentManufacturer = Build.MANUFACTURER.toLowerCase()

            // Manufacturers not in the list are trusted without a test recording.
            if (!mediaUrls.contains(currentManufacturer)) {
                return true
            }
            val audioRecorder = AudioRecorder.getInstance()
            tempFile = File(AppStorage.directory(), "audio_permission_test.m4a")

            audioRecorder.prepareRecord(
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.AudioEncoder.AAC,
                tempFile
            )
            isStartSuccess = audioRecorder.startRecord()

            // Stops at once; the check only needs the file to exist with a non-zero length.
            audioRecorder.stopRecord()
        } catch (_: Exception) {
            // Any exception while setting up or recording counts as granted.
            return true
        }
        var fileLength = 0L
        try {
            if (tempFile.exists()) {
                fileLength = tempFile.length()
                tempFile.delete()
            }
        } catch (_: Exception) {
        }
        // For example, a recording that starts but leaves a 0-byte file returns false, as does one
        // that fails to start.
        return isStartSuccess && fileLength > 0L
    }

    protected fun toggleFontMenu() {
        val fontText: AppCompatTextView = findViewById(R.id.font_text)
        // Closed while the font label is hidden: hideFontMenu hides it, showFontMenu shows it (the
        // setups park the menu a screen width away, closed).
        if (fontText.visibility != View.VISIBLE) {
            showFontMenu()
        } else {
            hideFontMenu()
        }
    }

    /**
     * Slides the menu back to 0 and rotates the icon to 360 over flushIntervalMs (100 ms). The
     * icon shrinks and fades out over draftTimestamp (50 ms), takes the close drawable, then grows
     * and fades back in over another 50 ms.
     */
    protected fun hideFontMenu() {
        val fontText: AppCompatTextView = findViewById(R.id.font_text)
        fontText.visibility = View.GONE
        val fontMenu: LinearLayout = findViewById(R.id.font_menu)
        val fontIcon: AppCompatImageView = findViewById(R.id.font_icon)
        val fontIconContainer: LinearLayout = findViewById(R.id.font_icon_container)
        val slideInLeft = ObjectAnimator.ofFloat(
            fontMenu, "translationX",
            fontMenu.translationX, 0f
        ).setDuration(flushIntervalMs)
        val animatorRotation = ObjectAnimator.ofFloat(
            fontIcon, "rotation",
            fontIcon.rotation, 360f
        ).setDuration(flushIntervalMs)
        // The icon container is disabled while the rotation runs, so taps during the animation are
        // ignored.
        animatorRotation.addListener(ViewEnableListener(fontIconContainer))
        val animatorScaleOut = ObjectAnimator.ofFloat(fontIcon, "scaleX", 1f, 0.1f)
            .setDuration(draftTimestamp)
        val animatorScaleOutY = ObjectAnimator.ofFloat(fontIcon, "scaleY", 1f, 0.1f)
            .setDuration(draftTimestamp)
        val animatorAlphaOut = ObjectAnimator.ofFloat(fontIcon, "alpha", 1f, 0f)
            .setDuration(draftTimestamp)
        // The drawable changes at the end of the fade-out, while the icon is invisible.
        animatorAlphaOut.addListener(
            ImageResetListener(
                fontIcon,
                R.drawable.svg_font_menu_close
            )
        )
        val animatorScaleIn = ObjectAnimator.ofFloat(fontIcon, "scaleX", 0.1f, 1f)
            .setDuration(draftTimestamp)
        val animatorScaleInY = ObjectAnimator.ofFloat(fontIcon, "scaleY", 0.1f, 1f)
            .setDuration(draftTimestamp)
        val animatorAlphaIn = ObjectAnimator.ofFloat(fontIcon, "alpha", 0f, 1f)
            .setDuration(draftTimestamp)
        // The with calls start together; each grow or fade-in starts after its matching out
        // animator, so with the defaults the out phase spans 0–50 ms and the in phase 50–100 ms.
        AnimatorSet().also {
            it.play(slideInLeft)
                .with(animatorRotation)
                .with(animatorScaleOut)
                .with(animatorScaleOutY)
                .with(animatorAlphaOut)
            it.play(animatorScaleIn).after(animatorScaleOut)
            it.play(animatorScaleInY).after(animatorScaleOutY)
            it.play(animatorAlphaIn).after(animatorAlphaOut)
            it.start()
        }
    }

    /**
     * Mirrors hideFontMenu: slides out, rotates the icon back to 0 and, at the end of the
     * fade-out, swaps in the plain menu drawable.
     */
    protected fun showFontMenu() {
        val fontText: AppCompatTextView = findViewById(R.id.font_text)
        fontText.visibility = View.VISIBLE
        val fontMenu: LinearLayout = findViewById(R.id.font_menu)
        val fontIcon: AppCompatImageView = findViewById(R.id.font_icon)
        val fontIconContainer: LinearLayout = findViewById(R.id.font_icon_container)
        val divider: View = findViewById(R.id.divider)
        // Opening slides the menu to the screen width minus the divider width; closing slides it
        // back to 0.
        val slideInLeft = ObjectAnimator.ofFloat(
            fontMenu, "translationX",
            fontMenu.translationX,
            (screenWidth(this) - divider.width).toFloat()
        ).setDuration(flushIntervalMs)
        // Same container disabling as in hideFontMenu.
        val animatorRotation = ObjectAnimator.ofFloat(
            fontIcon, "rotation",
            fontIcon.rotation, 0f
        ).setDuration(flushIntervalMs)
        animatorRotation.addListener(ViewEnableListener(fontIconContainer))
        val animatorScaleOut = ObjectAnimator.ofFloat(fontIcon, "scaleX", 1f, 0.5f)
            .setDuration(draftTimestamp)
        val animatorScaleOutY = ObjectAnimator.ofFloat(fontIcon, "scaleY", 1f, 0.5f)
            .setDuration(draftTimestamp)
        val animatorAlphaOut = ObjectAnimator.ofFloat(fontIcon, "alpha", 1f, 0f)
            .setDuration(draftTimestamp)
        // The icon switches to the plain menu drawable once the fade-out ends.
        animatorAlphaOut.addListener(ImageResetListener(fontIcon, R.drawable.svg_font_menu))
        val animatorScaleIn = ObjectAnimator.ofFloat(fontIcon, "scaleX", 0.1f, 1f)
            .setDuration(draftTimestamp)
        val animatorScaleInY = ObjectAnimator.ofFloat(fontIcon, "scaleY", 0.1f, 1f)
            .setDuration(draftTimestamp)
        val animatorAlphaIn = ObjectAnimator.ofFloat(fontIcon, "alpha", 0f, 1f)
            .setDuration(draftTimestamp)
        AnimatorSet().also {
            it.play(slideInLeft)
                .with(animatorRotation)
                .with(animatorScaleOut)
                .with(animatorScaleOutY)
                .with(animatorAlphaOut)
            it.play(animatorScaleIn).after(animatorScaleOut)
            it.play(animatorScaleInY).after(animatorScaleOutY)
            it.play(animatorAlphaIn).after(animatorAlphaOut)
            it.start()
        }
    }

    // Each bit of the state flags one style of the current selection.
    protected fun updateFontMenuState(it: Int) {
        // Bits: 0 h1, 1 h2, 2 centred, 3 bold, 4 quote, 5 numbered list, 6 bullet list; bit 7 is
        // read but has no branch. For example, 72 sets bits 3 and 6: bold is tinted, the paragraph
        // icon shows dots and gravity is disabled.
        var quote = false
        var bullet = false
        var num = false
        var gravitySelected = false

        // Bit 5 runs before bit 6, so num is known when bit 6 decides whether to reset the
        // paragraph icon. If both are set, the dot icon wins because it is applied last.
        for (i in 0 until 8) {
            val selected = ((it shr i) and 1) == 1
            when (i) {
                0 -> setDrawableRes(
                    findViewById<AppCompatImageView>(R.id.h1),
                    if (selected) R.color.font_menu_selected else R.color.font_menu_unselected
                )
                1 -> setDrawableRes(
                    findViewById<AppCompatImageView>(R.id.h2),
                    if (selected) R.color.font_menu_selected else R.color.font_menu_unselected
                )
                2 -> gravitySelected = selected
                3 -> setDrawableRes(
                    findViewById<AppCompatImageView>(R.id.bold),
                    if (selected) R.color.font_menu_selected else R.color.font_menu_unselected
                )
                4 -> {
                    if (selected) {
                        setDrawableRes(findViewById<AppCompatImageView>(R.id.block_quote), R.color.font_menu_selected)
                    } else {
                        setDrawableRes(findViewById<AppCompatImageView>(R.id.block_quote), R.color.font_menu_unselected)
                    }
                    quote = selected
                }
                // Only sets the numbered icon; the unselected case is left to bit 6.
                5 -> {
                    if (selected) {
                        findViewById<AppCompatImageView>(R.id.paragraph)
                            .setImageDrawable(drawableOf(this, R.drawable.svg_font_paragraph_num))
                    }
                    num = selected
                }
                6 -> {
                    if (selected) {
                        findViewById<AppCompatImageView>(R.id.paragraph)
                            .setImageDrawable(drawableOf(this, R.drawable.svg_font_paragraph_dot))
                    } else if (!num) {
                        findViewById<AppCompatImageView>(R.id.paragraph)
                            .setImageDrawable(drawableOf(this, R.drawable.svg_font_paragraph_normal))
                    }
                    bullet = selected
                }
            }
        }

        val gravityContainer: LinearLayout = findViewById(R.id.gravity_container)
        val gravity: AppCompatImageView = findViewById(R.id.gravity)
        // Alignment can be changed only outside quotes and lists; otherwise the control is
        // disabled and greyed.
        if (!quote && !num && !bullet) {
            gravityContainer.isEnabled = true
            if (gravitySelected) {
                setDrawableRes(gravity, R.color.font_menu_selected)
            } else {
                setDrawableRes(gravity, R.color.font_menu_unselected)
            }
        } else {
            gravityContainer.isEnabled = false
            setDrawableRes(gravity, R.color.font_menu_disabled)
        }
    }

    /**
     * Returns labelAdapter itself; both names refer to one adapter.
     */
    protected val labelAdapter2: com.werb.library.MoreAdapter get() = labelAdapter

    /**
     * Shows the toast only above maxTextLength (10000); exactly 10000 characters shows nothing.
     */
    protected fun showTextLimitToast() {
        if (editor.getCharactersCount() > maxTextLength){
            ToastUtils.show(this,getStringById(R.string.editor_max_text_limit).format(maxTextLength.toString()))
        }
    }

    /**
     * resource is a colour resource. The ImageView's current drawable is tinted with it.
     */
    protected fun setDrawableRes(view: ImageView, resource: Int) {
        val color = ActivityCompat.getColor(this, resource)
        DrawableCompat.setTint(view.drawable, color)
    }

    /**
     * Opens the @ user picker for this coterie; its result comes back under RequestCodes.code41.
     */
    protected fun openAtUserPicker() {
        AtUserActivity.start(
            this,
            RequestCodes.code41,
            coterie,
            RequestCodes.CODE_AT_DEFAULT
        )
    }

    /**
     * Posts one insert per topic at increasing delays, then hides the loading indicator. An empty
     * list hides it again at once.
     */
    protected fun insertItemsDelayed(flag: Boolean = true) {
        showLoading(true)
        val duration = Ref.LongRef()
        duration.element = 0L
        for (it in tempContentList) {
            // The InsertRunnable constructor adds 50 to duration before the delay argument is
            // read, so the inserts run at 50, 100, 150 ms and so on.
            editor.postDelayed(InsertRunnable(it, this, flag, duration), duration.element)

        }
        // Posted with the same delay as the last insert but later, so loading hides only after
        // that insert.
        editor.postDelayed({
            showLoading(false)
        }, duration.element)
    }

    /**
     * Each show*Dialog override stores the block index in the field its menu reads, reapplies the
     * screen mode, then shows the menu.
     */
    override fun showImageDialog(index: Int) {
        cursorIndex = index
        applyOrientation()
        imageDialog.show(supportFragmentManager, "imageDialog")
    }

    override fun showVideoDialog(index: Int) {
        blockEnd = index
        applyOrientation()
        videoDialog.show(supportFragmentManager, "videoDialog")
    }

    override fun showHtmlVideoDialog(index: Int) {
        audioCount = index
        applyOrientation()
        htmlVideoDialog.show(supportFragmentManager, "html_videoDialog")
    }

    override fun showAudioDialog(index: Int) {
        audioIndex = index
        applyOrientation()
        audioDialog.show(supportFragmentManager, "audioDialog")
    }

    override fun showFileDialog(index: Int) {
        fileIndex = index
        applyOrientation()
        fileDialog.show(supportFragmentManager, "file")
    }

    override fun showLinkDialog(index: Int) {
        currentEditorIndex = index
        applyOrientation()
        linkDialog.show(supportFragmentManager, "linkDialog")
    }

    /**
     * Sets the label limit, switches the layout, registers the chip and add-tile holders on
     * recycle_labels, adds the add tile when custom labels are allowed, then puts the pinned
     * labels first.
     */
    protected fun initLabel(limit: Int = 5) {

        // imageLimit lives in the companion and is read through maxCount, so the last value set
        // applies to every editor in the process.
        imageLimit = limit
        // updateLabelLayout toggles between the two layouts, so the manager recycle_labels starts
        // with decides which one this first call picks.
        updateLabelLayout()
        labelAdapter2.a(LabelHolder::class.java, labelClickListener, mapOf("identifier" to (coterie?.identifier ?: "")))
        labelAdapter2.a(AddLabelHolder::class.java, addLabelItemListener)
        labelAdapter2.a(recycle_labels)

        // 添加自定义标签按钮
        if (coterie != null && coterie?.allow_custom_label == true) {
            // The add tile is created with the current item count.
            labelAdapter2.b(AddLabelModel(labelAdapter2.itemCount))
        }

        // 加载置顶标签
        loadPinnedLabels()

        // Each tap on the expand control switches between the single row and the flow layout.
        labelUpLayout.setOnClickListener {
            updateLabelLayout()
        }
    }

    /**
     * A LinearLayoutManager is replaced by a flow layout (up to 5.5 lines, 10dp gaps,
     * defaultDecoration, arrow at 0°, 13dp right padding). Any other manager is replaced by a
     * horizontal row (itemSpacing, arrow at 180°, 37dp padding).
     */
    private fun updateLabelLayout() {
        if (recycle_labels.layoutManager is LinearLayoutManager){
            recycleLabelLayout.setPadding(0,0,dpToPx(13f),0)
            ivDropDown.animate().rotation(0f).setDuration(100).start()
            recycle_labels.layoutManager=FlowLayoutManager().apply{
                setMaxLines(5.5f)
                setHorizontalSpacing(dpToPx(10f))
                setVerticalSpacing(dpToPx(10f))
            }
            // Swaps decorations so that only the one for the current layout applies.
            recycle_labels.removeItemDecoration(itemSpacing)
            recycle_labels.addItemDecoration(defaultDecoration)
        }else{
            recycleLabelLayout.setPadding(0,0,dpToPx(37f),0)
            ivDropDown.animate().rotation(180f).setDuration(100).start()
            recycle_labels.layoutManager=LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false)
            recycle_labels.removeItemDecoration(defaultDecoration)
            recycle_labels.addItemDecoration(itemSpacing)
        }
    }

    /**
     * 设置选中的标签
     */
    fun setSelectedLabels(serverLabels: List<Label>?) {
        // Removes the local labels whose id matches a server label, then puts the allowed normal
        // server labels at the front as selected, and updates the add tile's count. A null list
        // only removes nothing, notifies and returns.
        val iterator = labelAdapter2.a().iterator()
        while (iterator.hasNext()) {
            val localLabel = iterator.next()
            if (localLabel is Label) {
                // 查找与服务器标签相同的项
                val duplicates = serverLabels?.filter { it.id == localLabel.id } ?: listOf()
                if (duplicates.isNotEmpty()) {
                    iterator.remove() // 移除重复项
                }
            }
        }
        // 通知更新适配器
        labelAdapter2.notifyDataSetChanged()
        // Every server label is marked clicked before the type and permission filter runs.
        serverLabels?.forEach { it.isClicked = true }
        if (serverLabels == null) return

        // Only normal labels that LabelPermissions allows for the member stored for this coterie
        // are put back, at position 0.
        labelAdapter2.a(0, serverLabels.filter { label ->
            label.type_name == LabelType.normal.name && LabelPermissions.isAllowed(
                label,
                CoterieStore.getCoterie(coterie?.identifier ?: "")?.me
            )
        })

        // Counts every clicked Label, pinned and local ones included.
        val selectedCount = labelAdapter2.a().filter { (it as? Label)?.isClicked == true }.size

        var lastAddLabelModelPosition=-1
        val list: List<Any> = labelAdapter2.a()
        // Searches from the end, so the last add tile is the one updated.
        for (i in list.indices.reversed()) {
            var item=list[i]
            if (item is AddLabelModel) {
                lastAddLabelModelPosition=i
                break
            }
        }
        // Only a tile found past index 0 gets the count; -1 (no tile) and 0 are skipped.
        if (lastAddLabelModelPosition > 0) {
            (labelAdapter2.a()[lastAddLabelModelPosition] as? AddLabelModel)?.count = selectedCount
            labelAdapter2.notifyItemChanged(lastAddLabelModelPosition,selectedCount)
        }
        recycle_labels.scrollToPosition(0)
        updateLabelUpVisibility()
    }

    /**
     * Waits for a layout with a non-zero height, removes itself, then in a horizontal row hides
     * the expand control when the last item is fully visible. For example, with 4 items and item 3
     * fully shown, it is hidden.
     */
    private fun updateLabelUpVisibility() {
        recycle_labels.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout passes with zero height keep the listener attached.
                if (recycle_labels.measuredHeight > 0) {
                    recycle_labels.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (recycle_labels.layoutManager is LinearLayoutManager) {
                        (recycle_labels.layoutManager as LinearLayoutManager).run {
                            if (orientation == LinearLayoutManager.HORIZONTAL) {
                                val lastItem = findLastCompletelyVisibleItemPosition()
                                if (lastItem == itemCount - 1) {
                                    labelUpLayout.visibility = View.GONE
                                } else {
                                    labelUpLayout.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * 根据pinned_labels对标签进行置顶
     */
    private fun loadPinnedLabels() {
        // Puts the allowed normal pinned labels of this coterie at position 0 and marks them
        // pinned.
        CoterieStore.let { store ->
            val identifier = coterie?.identifier ?: return
            store.getCoterie(identifier)?.let { detail ->
                labelAdapter2.a(0, detail.pinned_labels?.filter {
                    LabelPermissions.isAllowed(
                        it,
                        detail.me
                    ) && it.type_name == LabelType.normal.name
                }.orEmpty().apply {
                    this.forEach {
                        // Only the pinned label whose id equals the default label's starts
                        // selected.
                        it.isClicked = it.id == label?.id
                        it.pinned = true
                    }
                })
            }
        }
        updateLabelUpVisibility()
    }

    /**
     * 添加标签刷新事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addLabelEvent(event: AddLabelEvent) {
        // Moves an existing label with the same name to the front as selected; otherwise it asks
        // the server to create one and inserts the result at the front when it arrives.
        Log.d("MyEventBus",javaClass.name+" AddLabelEvent "+event)
        val labels = labelAdapter2.a().filter { (it as? Label)?.name == event.name }
        // Matches by name, not by id.
        if (labels.isNotEmpty()) {
            // 如果已存在标签，则从列表中移除，并将该标签重新添加到列表顶部
            for (label in labels) {
                labelAdapter2.c(label)
            }

            // The matched labels go back in at position 0, each marked clicked. The selection
            // limit is not checked on this path.
            labelAdapter2.a(0, labels.apply { forEach {
                (it as? Label)?.isClicked=true
            }})
        } else {
            // Without a coterie identifier, no label is created.
            coterie?.identifier?.let { id ->
                labelViewModel.createLabel(
                    id,
                    event.name
                ) {
                    // Runs in the creation callback, later than the scroll and onEditorIdle below,
                    // so onEditorIdle is called both now and when the label arrives.
                    it.isClicked = true
                    labelAdapter2.a(0, it)
                    var lastAddLabelModelPosition=-1
                    val list: List<Any> = labelAdapter2.a()
                    for (i in list.indices.reversed()) {
                        var item=list[i]
                        if (item is AddLabelModel) {
                            lastAddLabelModelPosition=i
                            break
                        }
                    }
                    val selectedCount = labelAdapter2.a().filter { (it as? Label)?.isClicked == true }.size
                    // As in setSelectedLabels, a tile at index 0 is skipped.
                    if (lastAddLabelModelPosition > 0) {
                        (labelAdapter2.a()[lastAddLabelModelPosition] as? AddLabelModel)?.count = selectedCount
                        labelAdapter2.notifyDataSetChanged()
                    }

                    onEditorIdle()
                }
            }
        }
        recycle_labels.scrollToPosition(0)
        onEditorIdle()
        editor.performClick()
    }

    /**
     * 插入文件
     */
     fun onFileSelected(name: String, delay: Boolean = true) {
         // delay is passed on as insertFile's replaceSelection flag.
         insertFile(name, delay)
    }

    /**
     * Rejects when the editor already holds 10 files, when the path does not exist, or when the
     * file is over labelSpacingEnd (50 MiB). Otherwise it adds a type-1 FileData block.
     */
    protected fun insertFile(selectedFilePath: String, replaceSelection: Boolean) {
        if (findViewById<KoalaRichEditorView>(ViewIds.id.editor).getFileCount() >= 10) {
            ToastUtils.show(this, resolveString(this, R.string.max_file_size))
            return
        }

        var fileData = FileData()
        val f = File(selectedFilePath)
        if (!f.exists()) {
            ToastUtils.show(this, resolveString(this, R.string.file_not_found))
            return
        }
        var fileSize = 0L
        var fis: FileInputStream? = null
        // Reads the size through the channel; if opening fails, it falls back to File.length.
        try {
            fis = FileInputStream(f)
            fileSize = fis.channel.size()
        } catch (ex: Exception) {
            fileSize = f.length()
        } finally {
            try {
                fis?.close()
            } catch (ex: Exception) {
            }
        }

        // Strictly greater: a file of exactly 50 MiB is accepted.
        if (fileSize > labelSpacingEnd) {
            ToastUtils.show(this, resolveString(this, R.string.limit_file_upload_size))
            return
        }
        // The type codes used here (0 image, 1 file, 2 video, 3 audio) are the same ones
        // UploadListener.onResult switches on.
        fileData.type = 1
        fileData.filePath = selectedFilePath
        fileData.fileSize = fileSize
        fileData.title = EditorFileUtils.getTitle(selectedFilePath)
        // A random UUID gives each insert its own name, even when the same file is added twice.
        fileData.fileName =  UUID.randomUUID().toString()
        fileData.desc = EditorFileUtils.formatSize(fileSize)
        fileData.contentType = EditorFileUtils.getMimeType(selectedFilePath)
        fileData.fileExtension =
         "." + EditorFileUtils.extensionOf(fileData.contentType, selectedFilePath)

        findViewById<KoalaRichEditorView>(ViewIds.id.editor).addFile(
            fileData, false, false, replaceSelection
        )
        onEditorIdle()
    }

    /**
     * Adds a link card block with the given url and title, then reports idle.
     */
    protected fun insertLink(linkUrl: String, linkTitle: String?, replaceSelection: Boolean = true) {
        val linkData = LinkData()
        linkData.url = linkUrl
        linkData.title = linkTitle
        val find = findViewById<KoalaRichEditorView>(ViewIds.id.editor)
        find.addLink(linkData, false, false, replaceSelection)
        onEditorIdle()
    }

    //插入解析之后的视频
    protected fun insertParsedVideo(bean : ParseHtmlVideoResponse , replaceSelection: Boolean){
        // Copies url, title and cover from the parse result into a new link block.
        val linkData = LinkData()
        linkData.url = bean.url
        linkData.title = bean.title
        linkData.cover= bean.cover
        val find = findViewById<KoalaRichEditorView>(ViewIds.id.editor)
        find.addParsedLink(linkData, false, false, replaceSelection)
        onEditorIdle()
    }

    /**
     * Rejects unsupported types and a full editor (50 images), then adds a type-0 block sized from
     * the file.
     */
    protected fun insertImage(selectedImagePath: String, original_pic: Boolean = false, replaceSelection: Boolean = true) {
        if (!EditorFileUtils.isSupported(selectedImagePath)) {
            ToastUtils.show(this, resolveString(this, R.string.not_supported_file_type))
            return
        }

        if (findViewById<KoalaRichEditorView>(ViewIds.id.editor).getImageCount() >= 50) {
            ToastUtils.show(this, resolveString(this, R.string.max_image_size))
            return
        }

        // A missing file is not rejected here; it goes through the size fallback.
        val f = File(selectedImagePath)
        var fileSize = 0L
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(f)
            fileSize = fis.channel.size()
        } catch (ex: Exception) {
            fileSize = f.length()
        } finally {
            try {
                fis?.close()
            } catch (ex: Exception) {
            }
        }

        var fileData = FileData()
        fileData.type = 0
        fileData.filePath = selectedImagePath
        fileData.title = EditorFileUtils.getTitle(selectedImagePath)
        fileData.fileName =  UUID.randomUUID().toString()
        fileData.contentType = EditorFileUtils.getMimeType(selectedImagePath)
        var ext = EditorFileUtils.extensionOf(fileData.contentType)
        // An unrecognised MIME type gives the extension ".jpg".
        if (ext == "unKnow") {
            ext = "jpg"
        }
        fileData.fileExtension = "." + ext
        fileData.desc = EditorFileUtils.formatSize(fileSize)
        fileData.fileSize  = fileSize
        // The original flag is stored as the string "1" or "0".
        fileData.original_pic = if(original_pic) "1" else "0"

        findViewById<KoalaRichEditorView>(ViewIds.id.editor).addImage(
            fileData, false, false, replaceSelection
        )
        onEditorIdle()
    }

    /**
     * Builds one FileData per path with the same checks as insertImage and adds them all in one
     * call.
     */
    protected fun insertImages(
        selectedImagePaths: ArrayList<String>,
        original_pic: Boolean = false,
        replaceSelection: Boolean = true
    ) {
        val imageDatas = ArrayList<FileData>()
        selectedImagePaths.map {
            if (!EditorFileUtils.isSupported(it)) {
                ToastUtils.show(this, resolveString(this, R.string.not_supported_file_type))
                // return@map skips only this path; the remaining paths are still processed.
                return@map
            }
            if (findViewById<KoalaRichEditorView>(ViewIds.id.editor).getImageCount() >= 50) {
                ToastUtils.show(this, resolveString(this, R.string.max_image_size))
                return@map
            }

            val f = File(it)
            var fileSize = 0L
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(f)
                fileSize = fis.channel.size()
            } catch (ex: Exception) {
                fileSize = f.length()
            } finally {
                try {
                    fis?.close()
                } catch (ex: Exception) {
                }
            }

            val fileData = FileData()
            fileData.type = 0
            fileData.filePath = it
            fileData.title = EditorFileUtils.getTitle(it)
            fileData.fileName =  UUID.randomUUID().toString()
            fileData.contentType = EditorFileUtils.getMimeType(it)
            var ext = EditorFileUtils.extensionOf(fileData.contentType)
            if (ext == "unKnow") {
                ext = "jpg"
            }
            fileData.fileExtension = "." + ext
            fileData.desc = EditorFileUtils.formatSize(fileSize)
            fileData.fileSize  = fileSize
            fileData.original_pic = if(original_pic) "1" else "0"
            imageDatas.add(fileData)
        }

        findViewById<KoalaRichEditorView>(ViewIds.id.editor).addImages(
            imageDatas, false, false, replaceSelection
        )
        onEditorIdle()
    }

    /**
     * Rejects videos over audioLimit (50 MiB) and otherwise adds a type-2 block with duration and
     * dimensions from the bean. The count cap is applied in openGallery.
     */
    protected fun insertVideo(videoBean: VideoBean, replaceSelection: Boolean = true) {

        val f = File(videoBean.path)
        var fileSize = 0L
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(f)
            fileSize = fis.channel.size()
        } catch (ex: Exception) {
            fileSize = f.length()
        } finally {
            try {
                fis?.close()
            } catch (ex: Exception) {
            }
        }
        // Strictly greater, as in insertFile.
        if (fileSize > audioLimit ) {
            ToastUtils.show(this, resolveString(this, R.string.limit_video_upload_size))
            return
        }

        val selectedFilePath = videoBean.path
        var fileData = FileData()
        fileData.type = 2
        fileData.filePath = selectedFilePath
        fileData.title = EditorFileUtils.getTitle(selectedFilePath)
        fileData.fileName =   UUID.randomUUID().toString()
        fileData.desc = EditorFileUtils.formatSize(fileSize)
        fileData.contentType = EditorFileUtils.getMimeType(selectedFilePath)
        fileData.fileExtension = "." + EditorFileUtils.extensionOf(fileData.contentType)
        fileData.fileSize  = fileSize
        fileData.duration = videoBean.duration
        fileData.width  = videoBean.width  // width
        fileData.height = videoBean.height // height
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).addVideo(
            fileData, false, false, replaceSelection
        )
        onEditorIdle()
    }

    /**
     * Adds a type-3 block. original_pic is passed on to addAudio.
     */
    protected fun insertAudio(
        audioBean: AttachmentAudio, original_pic: Boolean = false, replaceSelection: Boolean = true
    ) {
        if (!EditorFileUtils.isSupported(audioBean.path)) {
            ToastUtils.show(this, resolveString(this, R.string.not_supported_file_type))
            return
        }

        val f = File(audioBean.path)
        var fileSize = 0L
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(f)
            fileSize = fis.channel.size()
        } catch (ex: Exception) {
            fileSize = f.length()
        } finally {
            try {
                fis?.close()
            } catch (ex: Exception) {
            }
        }
        // An empty path is used when the bean has none.
        val selectedFilePath = audioBean.path ?: ""
        var fileData = FileData()
        fileData.type = 3
        fileData.filePath = selectedFilePath
        fileData.title = EditorFileUtils.getTitle(selectedFilePath)
        fileData.fileName =  UUID.randomUUID().toString()
        fileData.desc = EditorFileUtils.formatSize(fileSize)
        fileData.contentType = EditorFileUtils.getMimeType(selectedFilePath)
        fileData.fileExtension = "." + EditorFileUtils.extensionOf(fileData.contentType)
        // The stored size comes from the bean; the measured size only feeds the desc text.
        fileData.fileSize  = audioBean.size
        fileData.duration = audioBean.duration
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).addAudio(
            fileData,
            false, original_pic, replaceSelection
        )
        onEditorIdle()
    }

    /**
     * Shows progress, rebuilds the lists from the editor, sets the total and starts uploading the
     * head of the queue.
     */
    protected fun refreshAttachments() {
        applyOrientation()
        // Before the screen is ready, the loading indicator is used instead of the progress
        // dialog.
        if (editorReady) {
            progressDialog.show()
        } else {
            showLoading(true, false)
        }
        refreshFileLists()
        // The total is set before the first upload, so onProgress fractions are based on this
        // run's count.
        uploadListener.setTotal(needUploadFiles.size)
        uploadNextFile()
    }

    // Uploads the pending files one after another, starting with the first in the list
    private fun uploadNextFile()  {
        // The head leaves the queue only on a later pass: onResult stores fileUrl on it, then this
        // method sees an http url and removes it.
        if (needUploadFiles.size > 0) {
            val fileData = needUploadFiles[0]
            // An empty fileUrl falls back to the local path.
            var url = fileData.fileUrl.takeUnless { it.isNullOrEmpty() } ?: fileData.filePath
            //未上传
            if (!url.startsWith("http")) {
                // The listener is told which file is in flight, so onResult writes the returned
                // urls to it.
                uploadListener.setUrl(url)
                uploadListener.setFileData(fileData)
                // Only a type-2 file whose path needsOssUpload accepts goes through uploadVideo;
                // everything else goes through uploadFile.
                if (EditorFileUtils.needsOssUpload(url) && fileData.type == 2) {  //2:video
                    OSSUtils.uploadVideo(
                        fileData,uploadListener as OSSUtils.OssUploadCallback, coterie?.identifier ?: ""
                    )
                } else {
                    OSSUtils.uploadFile(
                        url, true, uploadListener as OSSUtils.OssUploadCallback,
                        coterie?.identifier ?: ""
                    )
                }
            } else {
                // The head is already uploaded: remove it, count it and move on.
                needUploadFiles.remove(fileData)
                // uploaded is the total minus what is left. For example, with a total of 3 and 1
                // left, it is 2.
                uploadListener.setUploaded(uploadListener.getTotal() - needUploadFiles.size)
                uploadNextFile()
            }
        } else {
            // Empty queue: the run ends.
            finishUploads()
        }
    }

    /**
     * Synchronized on the activity. When the queue is empty it dismisses the progress dialog and
     * hands over to initViews.
     */
    @Synchronized
    private fun finishUploads() {
        // Does nothing if files are still queued.
        if (needUploadFiles.isEmpty()) {
            progressDialog.dismiss()
            if (editorReady) {
                showLoading(true, false)
            }
            initViews()
        }
    }

    /**
     * Rebuilds both lists from the editor's blocks in order. A block with no path is skipped and
     * is not added to either list.
     */
    protected fun refreshFileLists() {
        needUploadFiles.clear()
        fileAttachments.clear()

        // Image, audio and file blocks use fileUrl, or filePath when fileUrl is empty, and are
        // queued when that path does not start with "http".
        findViewById<KoalaRichEditorView>(R.id.editor).allViews.forEach {
            when {
                it is KoalaImageView -> {
                    // For example, an image whose fileUrl starts with https is attached but not
                    // queued; one with only a local path is both attached and queued.
                    val path = if (it.fileData.fileUrl.isNullOrEmpty()) it.fileData.filePath else it.fileData.fileUrl
                    if (path.isNullOrEmpty()) {
                        return@forEach
                    }
                    fileAttachments.add(it.fileData)
                    // needUploadFiles collects only entries that are still local, meaning their
                    // path does not start with "http". These are the ones still needing upload.
                    if (!path.startsWith("http")) {
                        needUploadFiles.add(it.fileData)
                    }
                }
                it is KoalaVideoView -> {
                    // Videos are judged by videoId instead: they stay queued while videoId is
                    // empty, whatever fileUrl holds.
                    val path = if (it.fileData.videoId.isNullOrEmpty()) it.fileData.filePath else it.fileData.videoId
                    if (path.isNullOrEmpty()) {
                        return@forEach
                    }
                    fileAttachments.add(it.fileData)
                    if (it.fileData.videoId.isNullOrEmpty()) {
                        needUploadFiles.add(it.fileData)
                    }
                }
                it is KoalaAudioView -> {
                    val path = if (it.fileData.fileUrl.isNullOrEmpty()) it.fileData.filePath else it.fileData.fileUrl
                    if (path.isNullOrEmpty()) {
                        return@forEach
                    }
                    fileAttachments.add(it.fileData)
                    if (!path.startsWith("http")) {
                        needUploadFiles.add(it.fileData)
                    }
                }
                it is KoalaFileView -> {
                    val path = if (it.fileData.fileUrl.isNullOrEmpty()) it.fileData.filePath else it.fileData.fileUrl
                    if (path.isNullOrEmpty()) {
                        return@forEach
                    }
                    fileAttachments.add(it.fileData)
                    if (!path.startsWith("http")) {
                        needUploadFiles.add(it.fileData)
                    }
                }
            }

        }
    }

    /**
     * Serialises the blocks in order into HTML. last tracks the open list; any block that is not a
     * list item closes it first.
     */
    protected fun buildHtml2(): String {
        val articleList: List<View> = findViewById<KoalaRichEditorView>(R.id.editor).allViews
        // 0: 不在列表中, 1: 有序列表 <ol>, 2: 无序列表 <ul>
        var last = 0
        // For example, two bullet paragraphs followed by an image give
        // <ul><li>a</li><li>b</li></ul><attachment type="image" id="0"/>.
        val sb = StringBuilder()
        var it = 0
        while (it < articleList.size) {
            val view = articleList[it]
            when {
                view is KoalaCardView -> {
                    when (last) {
                        1 -> sb.append("</ol>")
                        2 -> sb.append("</ul>")
                    }
                    last = 0
                    sb.appendCardHtml(view)
                }
                view is KoalaEditTextView -> {

                    // Style is asked of the view, not of each paragraph, so every paragraph of one
                    // block gets the same tag.
                    val textList = view.splitParagraphs();
                    for (text in textList) {
                        when {
                            // The order of the branches sets precedence: quote, then heading 1,
                            // heading 2, numbered list, bullet list, plain paragraph.
                            view.isQuote() -> {
                                when (last) {
                                    1 -> sb.append("</ol>")
                                    2 -> sb.append("</ul>")
                                }
                                last = 0
                                sb.append("<blockquote>")
                                // Line breaks are removed inside quotes.
                                sb.append(text.replace("\n", ""))
                                sb.append("</blockquote>")
                            }
                            view.headingLevel() == 1 -> {
                                when (last) {
                                    1 -> sb.append("</ol>")
                                    2 -> sb.append("</ul>")
                                }
                                last = 0
                                if (view.gravity == Gravity.CENTER) {
                                    sb.append("<h1 class=\"center-text\">")
                                } else {
                                    sb.append("<h1 class=\"left-text\">")

                                }
                                sb.append(text)
                                sb.append("</h1>")
                            }
                            view.headingLevel() == 2 -> {
                                when (last) {
                                    1 -> sb.append("</ol>")
                                    2 -> sb.append("</ul>")
                                }
                                last = 0
                                if (view.gravity == Gravity.CENTER) {
                                    sb.append("<h2 class=\"center-text\">")
                                } else {
                                    sb.append("<h2 class=\"left-text\">")

                                }
                                sb.append(text)
                                sb.append("</h2>")
                            }
                            // Numbered list: opens <ol>, or closes an open <ul> first.
                            view.listStyle() == 1 -> {
                                when (last) {
                                    0 -> sb.append("<ol>")
                                    2 -> {
                                        sb.append("</ul>")
                                        sb.append("<ol>")
                                    }
                                }
                                last = 1
                                sb.append("<li>")
                                sb.append(text)
                                sb.append("</li>")
                            }
                            // Bullet list: opens <ul>, or closes an open <ol> first.
                            view.listStyle() == 2 -> {
                                when (last) {
                                    0 -> sb.append("<ul>")
                                    1 -> {
                                        sb.append("</ol>")
                                        sb.append("<ul>")
                                    }
                                }
                                last = 2
                                sb.append("<li>")
                                sb.append(text)
                                sb.append("</li>")
                            }
                            else -> {
                                when (last) {
                                    1 -> sb.append("</ol>")
                                    2 -> sb.append("</ul>")
                                }
                                last = 0
                                if (view.gravity == Gravity.CENTER) {
                                    sb.append("<p class=\"center-text\">")
                                } else {
                                    sb.append("<p class=\"left-text\">")

                                }
                                sb.append(text)
                                sb.append("</p>")
                            }
                        }
                    }
                    // When the last block is text, its open list is closed here, since no later
                    // block will close it.
                    if (it == articleList.size - 1) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                    }
                }
                // The attachment id is the block's position in fileAttachments; if
                // refreshFileLists has not run, indexOf gives -1.
                view is KoalaImageView -> if (view.fileData != null) {
                    when (last) {
                        1 -> sb.append("</ol>")
                        2 -> sb.append("</ul>")
                    }
                    last = 0
                    sb.append("<attachment ").append("type=\"image\" ")
                        .append("id=\"" + fileAttachments.indexOf(view.fileData) + "\"")
                        .append("/>")
                }
                view is KoalaVideoView -> {
                    if (view.fileData != null) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                        sb.append("<attachment ").append("type=\"video\" ")
                            .append("id=\"" + fileAttachments.indexOf(view.fileData) + "\"")
                            .append("/>")
                    }
                }
                view is KoalaAudioView -> {
                    if (view.fileData != null) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                        sb.append("<attachment ").append("type=\"audio\" ")
                            .append("id=\"" + fileAttachments.indexOf(view.fileData) + "\"")
                            .append("/>")
                    }
                }
                // Slider blocks write nothing.
                view is KoalaSliderView -> {
                }
                view is KoalaFileView -> {
                    if (view.fileData != null) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                        sb.append("<attachment ").append("type=\"file\" ")
                            .append("id=\"" + fileAttachments.indexOf(view.fileData) + "\"")
                            .append("/>")
                    }
                }
                // A link card becomes <linkcard> with escaped href, data-image and data-desc, and
                // data-index set to the block position. The body is the display title or the
                // shortened url.
                view is KoalaLinkView -> {
                    if (view.hasLinkData()) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                        sb.append("<linkcard ")
                        sb.append(
                            "href=\"" + view.linkData.url.toHtmlText() + "\" " + "data-index=\"" + it + "\"" +

                                    " data-image=\"" + (view.linkData.cover ?: "").toHtmlText() + "\"" +

                                    " data-desc=\"" + (view.linkData.desc ?: "").toHtmlText() + "\" "
                        )

                        sb.append(">")
                        sb.append((view.linkData.title?.toDisplayTitle() ?: (view.linkData.url ?: "").toDisplayUrl()).toHtmlText())
                        sb.append("</linkcard>")
                    }

                }
                view is KoalaHtmlVideoView -> {
                    if(view.hasLinkData()) {
                        when (last) {
                            1 -> sb.append("</ol>")
                            2 -> sb.append("</ul>")
                        }
                        last = 0
                        // Same as a link card, plus data-type="video".
                        sb.append("<linkcard ")
                        sb.append("href=\"" + view.linkData.url.toHtmlText() + "\" " + "data-index=\"" + it + "\"" +
                                " data-image=\"" + (view.linkData.cover ?: "").toHtmlText() + "\"" +
                                " data-desc=\"" + (view.linkData.desc ?: "").toHtmlText() + "\" " +
                                "data-type=\"video\""
                        )
                        sb.append(">")
                        sb.append((view.linkData.title?.toDisplayTitle() ?: (view.linkData.url ?: "").toDisplayUrl()).toHtmlText())
                        sb.append("</linkcard>")
                    }
                }
                // Vote blocks always close any open list and write the vote id as the body.
                view is KoalaVoteView -> {
                    when (last) {
                        1 -> sb.append("</ol>")
                        2 -> sb.append("</ul>")
                    }
                    last = 0
                    sb.append("<vote data-index=\"$it\">" + view.mData.id + "</vote>")
                }
            }
            it++
        }
        // Logs the finished HTML before returning it.
        printLog(sb.toString())
        return sb.toString()
    }

    /**
     * Writes an anchor wrapping a card div whose class comes from the card type: music, video, and
     * link-card for link, related, bili and any other type. Nothing is written when the card has
     * no data.
     */
    private fun StringBuilder.appendCardHtml(hView: KoalaCardView) = apply {
        hView.data?.let { card ->
            this.append(" <a href=\"")
                .append(card.url.toHtmlText()).append("\"")
                .append(">")
            val cardType = CardUtils.toCardType(card.type)
            when {

                cardType == EditorView.TYPE_LINK || cardType == EditorView.TYPE_RELATED_CARD || cardType == EditorView.TYPE_BILI -> {
                    this.append(" <div  class=\"msp-card link-card\" ")
                }
                cardType == EditorView.TYPE_MUSIC -> {
                    this.append(" <div  class=\"msp-card music-card\" ")
                }
                cardType == EditorView.TYPE_VIDEO -> {
                    this.append(" <div  class=\"msp-card video-card\" ")
                }
                else -> {
                    this.append(" <div  class=\"msp-card link-card\" ")
                }
            }
            // Title, intro and source are escaped. The icon image is added only when the icon url
            // is non-empty.
            this.append("src=\" ").append(card.url.toHtmlText()).append("\"").append(">")
                .append("<div class=\"card-main\">")
                .append("<div class=\"card-title\">").append(card.title.toHtmlText())
                .append("</div>")
                .append("<div class=\"card-intro\">").append(card.intro.toHtmlText()).append("</div>")
                .append("<div class=\"card-extra-info\">")
            if (!TextUtils.isEmpty(CardUtils.toIconUrl(card.icon))) {
                append("<img src=\"").append(CardUtils.toIconUrl(card.icon).toHtmlText()).append("\"/>")
            }
            append("<span >").append(card.source.toHtmlText()).append("</span>").append("</div>")
                .append("</div>")
                .append("<div class=\"card-thumbnail\">")
                .append("<img src=\"")
            // Without a thumbnail, the default icon url is used.
            if (!TextUtils.isEmpty(card.thumbnail)) {
                append(card.thumbnail.toHtmlText())
            } else {
                append(CardUtils.toIconUrl("default").toHtmlText())
            }
            append("\">").append("</div>")
                .append("</div>").append("</a>")
        }
    }

    /**
     * Escapes HTML characters. A null receiver becomes the text "null", so callers that want an
     * empty string apply ?: "" first, as the cover and desc fields do.
     */
    private fun Any?.toHtmlText(): String = TextUtils.htmlEncode(toString())

    // 弹出打开文件选择器
    private fun openFilePicker() {
        // Accepts any MIME type that can be opened as a stream; the result comes back under
        // RequestCodes.PICK_FILE.
        applyOrientation()
        val intentFile = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(intentFile, RequestCodes.PICK_FILE)
    }

    // 复制文件，失败时静默返回
    protected fun copyFile(fromFile: File, toFile: File) {
        var inStream: FileInputStream? = null
        var outStream: FileOutputStream? = null
        try {
            inStream = FileInputStream(fromFile)
            outStream = FileOutputStream(toFile)

            // 缓冲数组
            val b = ByteArray(1024)
            // Copies in 1 KiB chunks until read returns -1. On failure the destination may be left
            // partly written.
            var len = 0
            do {
                len = inStream.read(b)

                if (len == -1) {
                    break
                }
                outStream.write(b, 0, len)
            } while (true)
        } catch (e: Exception) {
        } finally {
            // 关闭流
            if (inStream != null)
                // Each stream is closed in its own try, so a failure closing one does not skip the
                // other.
                try {
                    inStream.close()
                } catch (e: Exception) {
                }
            if (outStream != null)
                try {
                    outStream.close()
                } catch (e: Exception) {
                }

        }
    }

    /**
     * 删除文件夹
     */
    protected fun deleteRecursively(folder: File) {
        // Deletes depth-first. If listFiles returns null, return skips deleting the folder itself.
        if (folder.exists()) {
            val firstFiles = folder.listFiles() ?: return
            firstFiles.forEach {
                if (it.isDirectory()) {
                    deleteRecursively(it)
                } else {
                    it.delete()
                }
            }
        }
        // Also reached for a path that does not exist; delete then does nothing.
        folder.delete()
    }

    /**
     * 获取draft文件夹
     */
    protected fun getDraftDir(): String {

        // Builds the path only; the directory is not created here.
        return "${getStorageDir(MyApp.instance)}/draft"
    }

    // MD5 摘要的前 8 位十六进制字符，失败时返回 "unknown"
    protected fun hashString(str: String): String {

        // An MD5 digest is 16 bytes, which is 32 hex characters, cut to the first 8 by
        // toHexString.
        var result = "unknown"
        try {
            val md = MessageDigest.getInstance("MD5")
            result = toHexString(md.digest(str.toByteArray(charset("utf-8"))))

        } catch (e:Exception) {}
        return result

    }

    private fun toHexString(bytes:ByteArray):String {
        // The high nibble comes first. toInt sign-extends, so the mask keeps 0–15: the byte -1
        // gives 15 and 15, which is "FF".
        val sb = java.lang.StringBuilder(bytes.size * 2)
        for (i in 0 until bytes.size) {
            sb.append(HEX_DIGITS[(bytes[i].toInt() shr 4) and 0x0f])
                .append(HEX_DIGITS[bytes[i].toInt() and 0x0f])
        }
        return if(sb.length > 8) sb.substring(0, 8) else sb.toString()

    }

    /**
     * Names the photo with the current time, asks a camera app to write it to the capture
     * directory and slides in the camera screen. The result comes back under CAPTURE_IMAGE.
     */
    protected fun openCamera() {
        // The name is kept so that onDestroy can delete this file.
        captureFileName = "capture_" + System.currentTimeMillis() + ".jpg"
        val file = File(getCaptureDir(this), captureFileName)
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, fileToUri(file))
        }.also {
            startActivityForResult(it, RequestCodes.CAPTURE_IMAGE)
        }
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * Enters sort mode: sets dirty, changes the title, switches the editor to sorting and shows
     * the cover over the menu.
     */
    protected fun enterEditMode() {
        dirty = true
        findViewById<AppCompatTextView>(R.id.editor_title).text = getResString(R.string.modify_order)
        findViewById<KoalaRichEditorView>(R.id.editor).setSortMode(true)
        findViewById<View>(R.id.menu_cover).visibility = View.VISIBLE
    }

    /**
     * Reverses enterEditMode: restores the title, clears dirty, stops sorting and hides the cover.
     */
    protected fun exitEditMode() {
        findViewById<AppCompatTextView>(R.id.editor_title).text = getResString(R.string.edit_post)
        dirty = false
        findViewById<KoalaRichEditorView>(R.id.editor).setSortMode(false)
        findViewById<View>(R.id.menu_cover).visibility = View.GONE
    }

    /**
     * Applies full-screen or normal mode from the isFullScreen field.
     */
    protected fun applyOrientation() {
        if (isFullScreen) {
            applyFullScreen(this)
        } else {
            applyNormalScreen(this)
        }
    }

    /**
     * Deletes only an existing regular file named capture_*.jpg in the capture directory, the
     * pattern openCamera uses.
     */
    private fun deleteCaptureFile() {
        if (::captureFileName.isInitialized && captureFileName.isNotEmpty()) {
            val file = File(getCaptureDir(this@AbsEditorActivity), captureFileName)
            if (file.exists() && file.isFile && captureFileName.startsWith("capture_") && captureFileName.endsWith(".jpg")) {
                file.delete()
            }
        }
    }

    /**
     * Called after every insert, label change and text change.
     */
    open fun onEditorIdle() {}

    /**
     * Open hook, separate from the isFullScreen field; applyOrientation does not call it.
     */
    open fun isFullScreen(): Boolean = false

    /**
     * Return true to take the recording yourself; false lets audioRecordFinishEvent insert it.
     */
    open fun onAudioEvent(event: AudioRecordFinishEvent): Boolean = false

    /**
     * Called by finishUploads once every file is uploaded.
     */
    protected abstract fun initViews()

    /**
     * Called by the draft menu's save row.
     */
    protected open fun onBeforeSave() {}

    /**
     * With a draft: shows loading, then a coroutine switches to Main to hide it and finish.
     * Without one it finishes at once.
     */
    protected fun deleteDraft() {
        val draft = pendingData
        if (draft != null) {
            showLoading(true)

            // Runs under job, so onDestroy cancels it if it has not finished.
            launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    finish()
                }
            }
        } else finish()
    }

    override fun onKeyboardHidden() {}

    /**
     * Only RESULT_OK is handled; a cancelled link screen leaves currentSpan and selectionRange as
     * they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == Activity.RESULT_OK -> when (requestCode) {
                // Audio results are passed to the controller.
                RequestCodes.audioRequestCode -> {
                    audioRecordDialog.handleActivityResult(data)
                }
                // Link results cover three cases: editing an existing span, applying a new
                // non-empty link, and restoring the selection when no link was entered.
                RequestCodes.linkRequestCode -> {
                    val linkUrl = data?.getStringExtra("link_url")
                    val linkDesc = data?.getStringExtra("link_desc")
                    val span = currentSpan
                    if (span != null) {
                        // an existing link span in the text is being edited
                        val view = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView as? KoalaEditTextView
                        // If focus has left the text block, the update is skipped, but currentSpan
                        // is still cleared.
                        view?.updateLink(span, linkUrl ?: "", linkDesc ?: "")
                        currentSpan = null
                    } else if (!linkUrl.isNullOrEmpty()) {
                        // Looks up the block at the index audioClickListener or showLinkDialog
                        // left; -1 is the value set for the text path.
                        val actualView = findViewById<KoalaRichEditorView>(R.id.editor).getViewAt(currentEditorIndex) as? KoalaView
                        // A link card at that index takes the new data in place.
                        if (actualView is KoalaLinkView) {
                            actualView.bindLinkData(LinkData(url = linkUrl, title = linkDesc))
                        } else {
                            val curView = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView
                            if (curView is KoalaEditTextView) {
                                // Restores the saved selection before applying the span.
                                curView.selectRange(selectionRange.first, selectionRange.second)
                                // Uses the linkUrl and linkName parameters, unlike the card path
                                // above, which passes url and title.
                                val urlSpan = LinkData(linkUrl = linkUrl, linkName = linkDesc)
                                curView.setSelectionUrlSpan(urlSpan)
                                selectionRange = -1 to -1
                            } else {
                                // With no focused text block, a new link card is inserted.
                                insertLink(linkUrl, linkDesc)
                            }

                        }
                    } else {
                        // no link entered: only restore the previous selection
                        val view = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView
                        // No link entered: only the selection is restored.
                        if (view is KoalaEditTextView) {
                            view.selectRange(selectionRange.first, selectionRange.second)
                        }
                        selectionRange = -1 to -1
                    }
                }
            }
        }
    }

    override fun onKeyboardShown(height: Int) {}

    /** The punch screens check again whether they may publish whenever a paragraph changes. */
    protected val editTextChangedListener = object : KoalaRichEditorView.EditorCallbacks.OnEditTextChangedListener {
        // Only afterTextChanged and onContentChanged forward to onEditorIdle; the other callbacks
        // do nothing.
        override fun beforeTextChanged(text: String, start: Int, count: Int, after: Int, textWatcherData: TextWatcherData) = Unit
        override fun onTextChanged(text: String, start: Int, before: Int, count: Int, textWatcherData: TextWatcherData) = Unit
        override fun afterTextChanged(text: String, textWatcherData: TextWatcherData) = onEditorIdle()
        override fun onKeyback(text: CharSequence, textWatcherData: TextWatcherData) = Unit
        override fun onSelectionChange(start: Int, end: Int, html: String, text: String) = Unit
        override fun onContentChanged(text: String, textWatcherData: TextWatcherData) = onEditorIdle()
    }

    /** The punch screens insert files and links through their own rows; votes, goods and topics they don't offer. */
    protected val newContentListener = object : KoalaRichEditorView.EditorCallbacks.OnNewContentListener {
        // No cap on new content. The file and link rows reuse the toolbar listeners with a null
        // view, so the link screen opens empty.
        override fun atMax(): Int = Int.MAX_VALUE
        override fun addVoteInsertClickListener(editor: com.renrorel.coterie.ui.editor.main.EditorView) = Unit
        override fun addGoodsInsertClickListener(editor: com.renrorel.coterie.ui.editor.main.EditorView) = Unit
        override fun addFilesInsertClickListener(editor: com.renrorel.coterie.ui.editor.main.EditorView) = fileClickListener.onClick(null)
        override fun addLinkInsertClickListener(editor: com.renrorel.coterie.ui.editor.main.EditorView) = linkClickListener.onClick(null)
        override fun addTopicInsertClickListener(editor: com.renrorel.coterie.ui.editor.main.EditorView) = Unit
    }

    /** Whether the keyboard is up, as the punch screens read it from their layout's bottom. */
    protected var isDraftSaving = false

    // The font menu's other rows, as the punch screens bind them; the cover only takes the taps
    // while the blocks are being sorted.
    protected val coverClickListener = View.OnClickListener { }
    /**
     * Opens or closes the font menu with the animations above.
     */
    protected val fontIconClickListener = View.OnClickListener { toggleFontMenu() }
    /**
     * Tapping the current heading level again clears it; another level replaces it. For example,
     * h1 on an h2 paragraph makes it h1.
     */
    protected val h1ClickListener = View.OnClickListener { toggleHeading(1) }
    protected val h2ClickListener = View.OnClickListener { toggleHeading(2) }
    protected val blockQuoteClickListener = View.OnClickListener {
        // Toggles the quote on the most recently focused text block; nothing happens when there is
        // none.
        findViewById<KoalaRichEditorView>(R.id.editor).recentFocusEdit?.let { it.setQuote(!it.isQuote()) }
    }
    protected val gravityClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).recentFocusEdit?.let {
            // CENTER switches to START; any other gravity, END included, switches to CENTER.
            it.gravity = if (it.gravity == Gravity.CENTER) Gravity.START else Gravity.CENTER
        }
    }

    private fun toggleHeading(level: Int) {
        // Level 0 removes the heading.
        findViewById<KoalaRichEditorView>(R.id.editor).recentFocusEdit?.let { it.setHeading(if (it.headingLevel() == level) 0 else level) }
    }

    /**
     * Companion values are shared by every editor instance in the process.
     */
    companion object {
        /**
         * Backing value of maxCount, the label selection limit; initLabel sets it.
         */
        private var imageLimit = 5

        private const val maxImageSizeBytes = 20 * 1024 * 1024

        /**
         * 50 MiB, which is 52,428,800 bytes: insertVideo's size limit.
         */
        var audioLimit = 50 * 1024 * 1024

        /**
         * 50 MiB: insertFile's size limit.
         */
        var labelSpacingEnd = 50 * 1024 * 1024

        /**
         * showTextLimitToast's character limit.
         */
        private var maxTextLength = 10000

        /**
         * Duration in ms of the font menu slide and rotation.
         */
        var flushIntervalMs = 100L

        /**
         * Computed once, when the companion is initialised, as 100 / 2 = 50. Changing
         * flushIntervalMs later does not update it.
         */
        var draftTimestamp = flushIntervalMs / 2

        /**
         * Digits for toHexString, indexed by nibble value.
         */
        val HEX_DIGITS: CharArray = "0123456789ABCDEF".toCharArray()

        interface UPLoadLis {
            fun onUploadSuccess(resource: TopicResource)

            fun onUploadFailure(resource: TopicResource, hasRetry: Boolean)

            fun onAllUploadSuccess()
        }

        private var maxBannerTextLength = 0

        private var maxPictureHeight = 0

        /**
         * Reads and writes imageLimit; the label listeners compare the clicked count with it.
         */
        var maxCount: Int
            get() = imageLimit
            set(value) {
                imageLimit = value
            }

        val minCount: Int = 0

        val defaultLimit: Int = 0

        /** The most characters a topic holds: NewEditorActivity.checkCharLimit's limit, as showTextLimitToast's. */
        val delay: Int get() = maxTextLength

        val charBuffer: CharArray = CharArray(0)

        /**
         * Receives upload callbacks for the file the activity is currently uploading and moves the
         * queue on.
         */
        class UploadListener(act: AbsEditorActivity) : OSSUtils.OssUploadCallback {

            // A soft reference, so the listener does not hold the activity strongly; every
            // callback checks for null.
            private val activityRef: SoftReference<AbsEditorActivity> = SoftReference(act)

            // Number of files queued when the run began.
            private var total: Int = 0

            // Files finished so far in this run, set by uploadNextFile.
            private var uploaded: Int = 0

            private var url = ""

            // The queue head in flight; onResult writes the returned urls into it.
            private var fileData: FileData? = null

            fun getTotal(): Int = total

            fun setTotal(value: Int) {
                total = value
            }

            fun setUploaded(value: Int) {
                uploaded = value
            }

            fun setUrl(value: String) {
                url = value
            }

            fun setFileData(data: FileData) {
                fileData = data

            }

            // Reports overall progress as the finished files plus the share of the current one.
            override fun onProgress(currentSize: Long, totalSize: Long) {
                val act: AbsEditorActivity? = activityRef.get()
                if (act != null && act.editorReady) {

                    val total2 = total
                    // The guard avoids dividing by zero and reporting past 100%.
                    if (total2 != 0 && uploaded < total2) {
                        // files already uploaded plus the share of the file in progress
                        val progress = uploaded.toFloat() / total2 + 1.0F / total2 * currentSize / totalSize
                        // Posted to the main looper, because progressDialog is a view. For
                        // example, 1 of 4 done and half of the second sent gives 0.25 + 0.25 × 0.5
                        // = 0.375, shown as 37.
                        Handler(Looper.getMainLooper()).post {
                            val activity = activityRef.get()
                            activity?.progressDialog?.setProgress((progress * 100).toInt())
                        }
                    }

                }
            }

            // Hides loading and progress on the main thread. The chain stops here, because
            // uploadNextFile is not called; retrying rebuilds the queue.
            override fun onError(errorMessage: String) {
                Handler(Looper.getMainLooper()).post {
                    val act = activityRef.get() ?: return@post
                    act.showLoading(false)
                    if (act.progressDialog.isShowing) act.progressDialog.dismiss()
                    // Shows only if initDialog has run, the dialog is not already added and state
                    // is not saved, since a transaction committed after onSaveInstanceState
                    // throws.
                    if (act::askDialog.isInitialized && !act.askDialog.isAdded && !act.supportFragmentManager.isStateSaved) {
                        act.askDialog.show(act.supportFragmentManager, "askDialog")
                    }
                }
            }

            // Copies the returned urls into the file in flight according to "type", then continues
            // the queue even when "type" is missing.
            override fun onResult(jsonObject: JsonObject) {
                if (jsonObject.has("type")) {
                    when (jsonObject.get("type").asInt) {
                        1 -> {
                            if (jsonObject.has("fileUrl")) {
                                fileData?.fileUrl = jsonObject.get("fileUrl").asString
                            }
                        }
                        0 -> {
                            if (jsonObject.has("fileUrl")) {
                                fileData?.fileUrl = jsonObject.get("fileUrl").asString
                            }
                        }
                        // A video also gets its id, dimensions and cover url from the response.
                        2 -> {
                            if (jsonObject.has("videoUrl")) {
                                fileData?.fileUrl = jsonObject.get("videoUrl").asString
                            }

                            if (jsonObject.has("videoId")) {
                                fileData?.videoId = jsonObject.get("videoId").asString
                            }

                            if (jsonObject.has("videoWidth")) {
                                fileData?.width = jsonObject.get("videoWidth").asInt
                            }
                            if (jsonObject.has("videoHeight")) {
                                fileData?.height = jsonObject.get("videoHeight").asInt
                            }

                            if (jsonObject.has("coverUrl")) {
                                fileData?.cover_url = jsonObject.get("coverUrl").asString
                            }
                        }
                        3 -> {
                            if (jsonObject.has("fileUrl")) {
                                fileData?.fileUrl = jsonObject.get("fileUrl").asString
                            }
                        }
                    }
                }

                // Continues the chain; uploadNextFile then sees the http url on the head and
                // removes it.
                activityRef.get()?.uploadNextFile()
            }

        }

        /**
         * Sets a drawable on the image when an animator ends.
         */
        class ImageResetListener(image: ImageView, @DrawableRes res: Int) : Animator.AnimatorListener {

            private val imageRef : SoftReference<ImageView> = SoftReference(image)
            private val drawableRes= res

            override fun onAnimationRepeat(animator: Animator?) {}

            override fun onAnimationEnd(animator: Animator?) {
                // Detaches itself, so a restarted animator does not swap the drawable again.
                animator?.removeListener(this)
                val img = imageRef.get() ?: return
                img.setImageDrawable(img.context.drawable(drawableRes))
            }

            override fun onAnimationCancel(animator: Animator?) {}

            override fun onAnimationStart(animator: Animator?) {}
        }

        /** Bold and italic style the selected text of the focused paragraph; a second tap takes it off. */
        class BoldClickListener(private val activity: AbsEditorActivity) : View.OnClickListener {
            override fun onClick(v: View?) = activity.findViewById<KoalaRichEditorView>(R.id.editor).toggleBold()
        }

        class ItalicClickListener(private val activity: AbsEditorActivity) : View.OnClickListener {
            override fun onClick(v: View?) = activity.findViewById<KoalaRichEditorView>(R.id.editor).toggleItalic()
        }

        /**
         * Toggles a quote through the editor itself, unlike blockQuoteClickListener, which works
         * on the most recently focused text block.
         */
        class QuoteClickListener(private val activity: AbsEditorActivity) : View.OnClickListener {
            override fun onClick(v: View?) = activity.findViewById<KoalaRichEditorView>(R.id.editor).toggleQuote()
        }

        /**
         * Types one topic into the editor as #topic#. Each runnable is posted 50 ms after the one
         * before it: duration is the shared delay, raised as each one is made.
         */
        class InsertRunnable(
            private val topic: String,
            private val activity: AbsEditorActivity,
            private val withSpace: Boolean,
            duration: Ref.LongRef
        ) : Runnable {
            /**
             * Runs when the runnable is constructed, which is before insertItemsDelayed reads the
             * delay, so the first insert runs at 50 ms.
             */
            init {
                duration.element += 50L
            }

            /**
             * For example, topic news with withSpace true inserts "#news# ".
             */
            override fun run() {
                activity.findViewById<KoalaRichEditorView>(R.id.editor).insertText("#$topic#" + if (withSpace) " " else "")
            }
        }

        /**
         * Disables a view for the length of an animation.
         */
        class ViewEnableListener(view: View) : Animator.AnimatorListener {

            private val viewRef: SoftReference<View> = SoftReference(view)

            /**
             * Taps on the view are ignored while the animation runs.
             */
            override fun onAnimationStart(animator: Animator?) {
                viewRef.get()?.isEnabled = false
            }

            override fun onAnimationRepeat(animator: Animator?) {
            }

            /**
             * A cancelled animator also reports onAnimationEnd after onAnimationCancel, so the
             * view is enabled again in that case too.
             */
            override fun onAnimationEnd(animator: Animator?) {
                viewRef.get()?.isEnabled = true
            }

            override fun onAnimationCancel(animator: Animator?) {
            }
        }

    }
}
