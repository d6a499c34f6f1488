package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.ui.home.coterie.punch.originate.OriginatePunchActivity
import android.Manifest
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.date
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.formatDate as toDateString
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.network.bindAutoDispose
import com.renrorel.coterie.network.loadingTransformer
import com.renrorel.coterie.network.scheduler
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.setting.AddLabelEvent
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.EnableScrollView
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.DSLEditDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.Date
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.model.RecycleGridItem
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.MoreAdapter
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import android.graphics.Rect
import android.view.Gravity
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.CoterieStore as CoterieCache
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.RecycleGridItemBuilder
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.editor.main.KoalaExtView
import com.renrorel.coterie.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.coterie.ui.editor.main.KoalaLinkView
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.media.audio.AudioController as AudioRecordDialog
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils.log as debugLog
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.utils.hideKeyboard as hideSoftKeyboard
import com.renrorel.coterie.utils.hideKeyboard
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.findIndexWithTitle
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.editor.main.KBaseView
import com.renrorel.coterie.ui.editor.main.KoalaGoodsView
import com.renrorel.coterie.ui.editor.main.KoalaVoteView
import com.renrorel.coterie.ui.mall.model.isGoodGoods
import kotlinx.android.synthetic.main.activity_editor.*
import kotlinx.android.synthetic.main.activity_editor.font_menu_more_icon as moreIcon
import kotlinx.android.synthetic.main.activity_editor.font_menu_more_icon
import kotlinx.android.synthetic.main.activity_editor.font_menu as mMenuPlaneView
import com.renrorel.coterie.extension.setVisible as toggle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.res.ColorStateList
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.formatBanEnd
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.drawableOf as resSvgDrawable
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.ui.editor.info.EditorFactory
import com.renrorel.coterie.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.coterie.utils.JsonUtils
import org.kodein.di.android.kodein
import android.util.TypedValue
import android.widget.ImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.extension.stringOf as getStringCompat
import com.renrorel.coterie.extension.spToPx as getTextSizePx
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.bindGrid
import com.renrorel.coterie.extension.setVisible as setShown
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.screenWidth as screenWidth
import android.text.SpannableString
import android.text.Spanned
import android.widget.TextView
import com.google.gson.JsonObject
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.widget.OffsetImageSpan
import com.renrorel.coterie.widget.pickerview.builder.TimePickerBuilder
import com.renrorel.coterie.widget.pickerview.listener.CustomLayoutListener
import com.renrorel.coterie.widget.pickerview.listener.DatePickListener
import com.renrorel.coterie.widget.pickerview.view.TimePickerView
import java.util.Calendar
import android.app.Activity
import android.content.Intent
import com.renrorel.coterie.model.LinkData
import com.renrorel.coterie.model.ParseHtmlVideoResponse
import com.renrorel.coterie.ui.common.photopicker.PhotoPicker
import com.renrorel.coterie.ui.common.photopicker.PhotoPickLauncher
import com.renrorel.coterie.ui.common.photopicker.data.VideoBean
import com.renrorel.coterie.ui.editor.main.MentionInfo
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.utils.RequestCodes
import java.io.File
import kotlin.Pair
import android.util.Log
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.commonErrorHandler
import com.renrorel.coterie.network.defaultSchedulers
import com.renrorel.coterie.network.req.LabelRequests as LabelReq
import com.renrorel.coterie.ui.editor.label.AddLabelHolder as AddLabelViewType
import com.renrorel.coterie.ui.editor.label.LabelHolder as LabelViewType
import com.renrorel.coterie.utils.LabelPermissions
import com.renrorel.coterie.widget.FlowLayoutManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.titleFromUrl as displayUrl
import com.renrorel.coterie.extension.stringOf as textRes
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.utils.LogUtils.log as logD
import com.renrorel.coterie.widget.card.ActionTextHolder
import com.renrorel.coterie.widget.dialog.ListDialog as MenuDialog
import com.renrorel.coterie.model.AttachmentAudio
import java.io.FileInputStream
import java.util.UUID
import android.annotation.SuppressLint
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.ui.editor.main.KoalaAudioView
import com.renrorel.coterie.ui.editor.main.KoalaFileView
import com.renrorel.coterie.ui.editor.main.KoalaImageView
import com.renrorel.coterie.ui.editor.main.KoalaVideoView
import com.renrorel.coterie.widget.pickerview.view.BasePickerView as PickerView
import io.reactivex.Observable
import io.reactivex.functions.Function3
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.media.MediaRecorder
import android.os.Build
import androidx.annotation.ColorRes
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.common.AtUserActivity
import com.renrorel.coterie.utils.ScreenUtils
import kotlin.jvm.internal.Ref
import java.util.Locale
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.colorOf
import android.provider.MediaStore
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.ui.home.coterie.live.EditorCreateLiveActivity.Companion.JsonImg
import com.renrorel.coterie.ui.home.coterie.live.EditorCreateLiveActivity.Companion.JsonText
import java.io.FileOutputStream
import java.security.MessageDigest
import android.text.TextUtils
import com.renrorel.coterie.extension.titleFromUrl
import com.renrorel.coterie.extension.toLinkTitle
import com.renrorel.coterie.ui.editor.main.CardUtils
import com.renrorel.coterie.ui.editor.main.EditorView
import com.renrorel.coterie.ui.editor.main.KoalaCardView
import com.renrorel.coterie.ui.editor.main.KoalaSliderView
import com.renrorel.coterie.ui.home.coterie.area.PartitionEvent
import com.renrorel.coterie.ui.media.audio.AudioRecordFinishEvent
import com.renrorel.coterie.utils.Serializer
import android.content.Context
import androidx.core.widget.doAfterTextChanged
import android.net.Uri
import com.google.gson.GsonBuilder
import com.renrorel.coterie.extension.drawableOf as getCompatDrawable
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.ui.media.audio.AudioController
import com.renrorel.coterie.ui.media.audio.MediaViewAttachEvent
import com.renrorel.coterie.utils.CommonUtils
import java.io.Serializable

/**
 * 新建Post的编辑器
 * */
open class NewEditorActivity : AbsKeyBoardActivity(),
    KoalaRichEditorView.EditorCallbacks.ImageCallback,
    KoalaRichEditorView.EditorCallbacks.VideoCallback,
    KoalaRichEditorView.EditorCallbacks.HtmlVideoCallback,
    KoalaRichEditorView.EditorCallbacks.AudioCallback,
    KoalaRichEditorView.EditorCallbacks.FileCallback,
    KoalaRichEditorView.EditorCallbacks.LinkCallback,
    KoalaRichEditorView.EditorCallbacks.ContentCallback, KodeinAware,
    KoalaRichEditorView.EditorCallbacks.ClickCallback {
    /**
     * Menu offering to save or delete a draft, with rows filled by initDialog. onCloseClick shows
     * it for a new post (topicLive has no value) whose content is not empty. It is lazy, so the
     * dialog object exists only once something reads it.
     */
    private val draftDialog by lazy { ListDialog.newInstance() }

    /**
     * Menu for a tapped file block. onFileClick stores the block's index in editorStateIndexO
     * before showing it, and the delete row built in initDialog removes the block at that index.
     */
    private val fileDialog by lazy { ListDialog.newInstance() }

    /**
     * Menu for a tapped goods block. onContentClick stores the block index in goodsIndex and adds
     * or removes the edit row for that goods item before showing it.
     */
    private val goodsDialog by lazy { ListDialog.newInstance() }

    /**
     * Menu for a tapped web-video card. onHtmlVideoClick stores the card index in htmlVideoIndex,
     * which the menu's edit and delete rows read.
     */
    private val htmlVideoDialog by lazy { ListDialog.newInstance() }

    /**
     * Menu for a tapped image block; onImageClick stores the index in imageIndex for the delete
     * row.
     */
    private val imageDialog by lazy { ListDialog.newInstance() }

    /**
     * Media blocks in editor order, rebuilt by the view walks in prepareSubmitData and
     * prepareUploadData. A file's position here is the id that buildContentHtml writes into its
     * attachment tag and the key used by prepareAttachmentIndex and buildAttachmentMap. Those
     * readers are only correct after a walk has refilled the list.
     */
    private val indexFiles: MutableList<FileData> by lazy { ArrayList<FileData>() }

    /**
     * Vote data in editor order, cleared and refilled by the same walks; prepareAttachmentIndex
     * passes it on as the second element of its triple.
     */
    private val indexVotes: MutableList<Vote> by lazy { ArrayList<Vote>() }

    class EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * Rx error consumer that only logs; a throwable without a message is logged as the text null.
     */
    class ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            LogUtils.log("Rxjava2.0", e.message.toString())
        }
    }

    /**
     * Confirm callback for the add-label dialog. An empty name shows a toast and posts nothing.
     * Any other name is posted as an AddLabelEvent on the default EventBus, which addLabelEvent in
     * this class subscribes to on the main thread.
     */
    class LabelConfirmCallback(private val dialog: DSLEditDialog) : (String) -> Unit {
        override fun invoke(label: String) {
            if (label.isEmpty()) {
                dialog.context?.let { context ->
                    ToastUtils.show(context, dialog.context?.string(R.string.add_label_empty))
                }
                return
            }
            EventBus.getDefault().post(AddLabelEvent(label))
        }
    }

    /**
     * Asks the editor's scroll view to forceScrollY 10 ms after the call, through the view's
     * message queue rather than inline. The scrollView argument only supplies postDelayed; the
     * scroll itself goes to the editor found by id.
     */
    class EditorScrollCallback(private val activity: NewEditorActivity) : (EnableScrollView) -> Unit {
        override fun invoke(scrollView: EnableScrollView) {
            scrollView.postDelayed({
                activity.findViewById<KoalaRichEditorView>(R.id.editor).scrollView.forceScrollY()
            }, 10L)
        }
    }

    /**
     * Builds a new three-row list dialog on every tap: upload video, add video link, and a grey
     * cancel. It does nothing while the font menu is open, and it closes the first open bottom
     * panel before showing. In the row listener, position 0 opens the font menu, while rows 1 and
     * 2 only reset editorStateIndex and dismiss.
     */
    class MenuClickListener(private val activity: NewEditorActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            if (activity.isFontMenuShown) return
            activity.hideBottomPanels()

            val manager = activity.supportFragmentManager
            val listDialog = ListDialog.newInstance()
            val listener = object : MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    activity.editorStateIndex = -1
                    listDialog.dismiss()
                    when (position) {
                        0 -> activity.showFontMenu()
                        3 -> activity.checkCharLimit()
                    }
                }
            }
            // Rows are drawn by MenuViewHolder from layout_menu_feed, and every row tap goes to
            // the listener above.
            listDialog
                .adapter
                .register(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, listener))

            val adapter = listDialog.adapter
            adapter.loadData(MenuItem2(activity.string(R.string.upload_video)))
            listDialog.bindAdapter(adapter)

            adapter.loadData(MenuItem2(activity.string(R.string.add_video_url)))
            listDialog.bindAdapter(adapter)

            adapter.loadData(
                MenuItem2(
                    activity.string(R.string.cancel),
                    activity.color(R.color.color_758C94)
                )
            )
            listDialog.show(manager, ListDialog::class.java.simpleName)
        }
    }

    /**
     * Starts audio recording from the toolbar. When the permission request returns, canRecordAudio
     * runs its probe first: a failed probe shows the permission dialog whatever the request
     * reported. With a passing probe and a granted request, a second recording is refused with a
     * toast, because the editor holds at most one audio. Otherwise the recorder dialog opens, and
     * once it is dismissed the editor gets a click.
     */
    class AudioRecordClickListener(private val activity: NewEditorActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            if (activity.isFontMenuShown) return

            Azure(activity)
                .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { result ->
                    if (activity.canRecordAudio()) {
                        if (result) {
                            if (activity.findViewById<KoalaRichEditorView>(R.id.editor).getAudioCount() >= 1) {
                                ToastUtils.show(activity, activity.string(R.string.limit_audio_upload_one))
                                return@subscribe
                            }
                            activity.hideBottomPanels()
                            activity.audioRecordDialog.show()
                            activity.audioRecordDialog.setOnDismissListener {
                                activity.findViewById<KoalaRichEditorView>(R.id.editor)?.performClick()
                            }
                        }
                    } else {
                        activity.showPermissionDialog()
                    }
                }
                .request()
        }
    }

    /**
     * Publish handler of the note editor (setupEditCoterieMode). In sort mode (hasChanges) it only
     * leaves sorting and sets the finish label. Otherwise it closes a bottom panel, saves a draft
     * and uploads. Each prepare call returns a fresh Observable built with create, so its walk of
     * the editor runs only when EditorOptions subscribes to it.
     */
    class PublishClickListener(private val activity: NewEditorActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            if (activity.hasChanges) {
                activity.pageIndex = 0
                activity.exitEditMode()
                activity.findViewById<AppCompatTextView>(R.id.publish).text = activity.string(R.string.finish)
            } else {
                activity.hideBottomPanels()
                activity.mEditorOptionImpl.saveDraft(activity.prepareUploadData(), activity.prepareAttachmentIndex())
                activity.mEditorOptionImpl.uploadTopic(activity.prepareSubmitData(), activity.prepareAttachmentIndex())
            }
        }
    }

    /**
     * Date-picker callback for the check-in theme. It stores the date in draftDate. When the ext
     * model has a subject id, it asks the server for that date's save flag and shows tips from the
     * answer through applySaveFlag, or the date-only tips on error. It then sets the publish label
     * to publish for today and to save for any other day, and writes the date to tvPunchThemeDate.
     */
    class PublishDateListener(private val activity: NewEditorActivity, private val modelExtModel: TypeEditorExtModel?) : DatePickListener {
        override fun onDateSelected(date: Date, event: View?) {
            activity.draftDate = date
            modelExtModel?.let { model ->
                if (model.subjectId.isNotEmpty()) {
                    // The identifier is read with !!, so a coterieLive without a value throws
                    // here.
                    PunchReq.getSubjectFlag(activity.mEditorOptionImpl.coterieLive?.value?.identifier!!, model.subjectId, date.date())
                        .compose(scheduler())
                        .compose(loadingTransformer(activity.mEditorOptionImpl.coterieLive?.value?.identifier!!))
                        .subscribe({ json ->
                            activity.applySaveFlag(json, date, model)
                        }, {
                            activity.refreshExtTips(date, model)
                        })
                        .bindAutoDispose(activity)
                } else {
                    activity.refreshExtTips(date, model)
                }
            }
            if (date.date() == System.currentTimeMillis().toDateString()) {
                activity.findViewById<AppCompatTextView>(R.id.publish).text = activity.string(R.string.publish)
            } else {
                activity.findViewById<AppCompatTextView>(R.id.publish).text = activity.string(R.string.photo_save)
            }
            activity.findViewById<AppCompatTextView>(R.id.tvPunchThemeDate).text = date.date()
        }
    }

    /**
     * Kodein container that binds this activity as its NewEditorActivity instance, for lookups
     * made through KodeinAware.
     */
    override val kodein: Kodein = Kodein {
        bind<NewEditorActivity>() with instance(this@NewEditorActivity)
    }

    /**
     * Created in initDialog. dismissAllDialogs checks isInitialized before touching it, because it
     * stays unset until one of the mode observers has run initDialog.
     */
    private lateinit var dropDraftDialog: AskDialog

    /**
     * True while the blocks are in sort mode: enterEditMode sets it and exitEditMode clears it.
     * While it is true, the publish and cancel handlers only leave sort mode, and onCloseClick
     * returns at once.
     */
    private var hasChanges: Boolean = false

    /**
     * Records whether editor.getDesc() was empty at the last check by updateCharCount,
     * resetTopicTitleStatus or updatePublishButton. onBackPressed reads it: false, meaning content
     * is present, goes to onCloseClick, and true closes normally.
     */
    private var enabled: Boolean = true

    /**
     * Tracked by onKeyboardShown and onKeyboardHidden. adjustKeyboard hides the keyboard when this
     * is true and shows it on the editor when it is false.
     */
    private var isKeyboardVisible: Boolean = false

    /**
     * Index of the last tapped image block, set by onImageClick and read by the image menu's
     * delete row.
     */
    private var imageIndex: Int = -1

    /**
     * Serves as the index of the last tapped video block: onVideoClick sets it and the video
     * menu's delete row passes it to removeVideo.
     */
    private var selectionStart: Int = -1

    private var selectionEnd: Int = -1

    /**
     * Index of the tapped vote block within editorContainer, set by onContentClick. The vote menu
     * reads it, and the vote result uses it to rebind that block.
     */
    private var voteIndex: Int = -1

    /**
     * Index of the tapped goods block, set by onContentClick and read by the goods menu and by the
     * goods edit result (request 82).
     */
    private var goodsIndex: Int = -1

    /**
     * Index of the tapped audio block, read by the audio menu's delete row.
     */
    private var audioIndex: Int = -1

    private var editorStateIndex: Int = -1

    /**
     * Index of the tapped link card, set by onLinkClick. linkClickListener resets it to -1 when it
     * opens from anything but a card, so the link result then looks up index -1 instead of an old
     * card.
     */
    private var linkIndex: Int = -1

    /**
     * Selection of the existing text link being edited, saved by linkClickListener. The link
     * result re-selects this range before applying the new URL and then resets it to (-1, -1).
     */
    private var selectionRange: Pair<Int, Int> = Pair(-1, -1)

    private var formatKind: KoalaEditTextView.Format.Kind? = null

    private var draftText: String = ""

    /**
     * Menu for a tapped video block, with rows filled in initDialog.
     */
    private val videoDialog: ListDialog by lazy { ListDialog() }

    /**
     * Menu for a tapped audio block, with rows filled in initDialog.
     */
    private val audioDialog: ListDialog by lazy { ListDialog() }

    /**
     * Menu for a tapped vote block; onContentClick drops its delete row when an existing topic is
     * being edited.
     */
    private val voteDialog: ListDialog by lazy { ListDialog() }

    /**
     * Menu for a tapped link card, with rows for sorting, turning the card into text, editing and
     * deleting.
     */
    private val linkDialog: ListDialog by lazy { ListDialog() }

    /**
     * Photo-source menu built in initDialog, with take-photo and album rows.
     */
    private val menuDialog: ListDialog by lazy { ListDialog() }

    /**
     * Recorder dialog, created on first use with this activity. AudioRecordClickListener shows it,
     * and audio request results are forwarded to its handleActivityResult.
     */
    private val audioRecordDialog by lazy { AudioRecordDialog(this) }

    /**
     * Single-button notice built at the end of initDialog.
     */
    private lateinit var uploadErrorDialog: AskDialog

    private var confirmDialog: AskDialog? = null

    /**
     * The same adapter object as mediaAdapter under a second name; both reach the label list in
     * recycle_labels. Because it is lazy, it reads mediaAdapter only when first used, after
     * construction has finished.
     */
    private val labelAdapter: MoreAdapter by lazy { mediaAdapter }

    /**
     * Set when the coterie's cached member has a ban end time; it decides whether the tips bar
     * shows the ban text.
     */
    private var banned: Boolean = false

    /**
     * Latest topic list received from the editor through contentListListener.
     */
    private val tempContentList by lazy { mutableListOf<String>() }

    private val bannedWords: List<String> = emptyList()

    /**
     * Alias of mEditorOptionImpl; reading it before onCreate has set the lateinit throws.
     */
    private val editorOption: EditorOptions get() = mEditorOptionImpl

    /**
     * Tapping the check-in title opens DailySubjectActivity for the current space activity with
     * fromNote set. apply changes the space activity object held by spaceActivityLive itself, and
     * the identifier is read with !!.
     */
    private val defaultClickListener = View.OnClickListener {
        mEditorOptionImpl.spaceActivityLive?.value?.let {
            DailySubjectActivity.start(this, mEditorOptionImpl.coterieLive?.value?.identifier!!, it.apply {
                fromNote = true
            })
        }
    }

    private val htmlChangedCallback: (String) -> Unit = { }

    /**
     * Resolved once, on first use. It tints the grid cells, the toolbar icons in setupMoreMenu,
     * and the more icon.
     */
    private val themeColor by lazy { color(R.color.color_0CD09A) }

    private val moreAtItem by lazy {
        RecycleGridItem(
            RecycleGridItemBuilder()
                .icon(R.drawable.svg_font_menu_more_1)
                .text(R.string.editor_font_menu_more_1)
                .width(dp(85f))
                .drawablePadding(dp(6f))
                .textColor(color(R.color.colorAssistText))
                .textSize(dp(12f))
                .gravity(Gravity.CENTER)
                .tintColor(themeColor)
        )
    }

    /**
     * Check-in cell of the more grid. Its icon is chosen once, at first read: the disabled icon
     * when a space activity is already set. Later changes of spaceActivityLive go through the
     * observer in onCreate, which swaps drawableRes on the cell already in the grid.
     */
    private val morePunchItem by lazy {
        RecycleGridItem(
            RecycleGridItemBuilder()
                .icon(if (mEditorOptionImpl.spaceActivityLive?.value != null) R.drawable.svg_font_menu_more_5_disable else R.drawable.svg_font_menu_more_5)
                .text(R.string.editor_font_menu_more_5)
                .width(dp(85f))
                .drawablePadding(dp(6f))
                .textColor(color(R.color.color_979797))
                .textSize(dp(12f))
                .gravity(Gravity.CENTER)
                .tintColor(themeColor)
        )
    }

    /**
     * Vote cell of the more grid, reached as voteGrid; mediaViewAttachEvent enables it only while
     * the editor holds no vote.
     */
    private val moreVoteItem by lazy {
        RecycleGridItem(
            RecycleGridItemBuilder()
                .icon(R.drawable.svg_font_menu_more_6)
                .text(R.string.editor_font_menu_more_6)
                .width(dp(85f))
                .drawablePadding(dp(6f))
                .textColor(color(R.color.colorAssistText))
                .textSize(dp(12f))
                .gravity(Gravity.CENTER)
                .tintColor(themeColor)
        )
    }

    /**
     * Goods cell, passed to the grid by the permission observer when the member has
     * mall_topic_create. A tap reaches dataListener with a GoodsAddItem.
     */
    private val moreGoodsItem by lazy {
        RecycleGridItem(
            RecycleGridItemBuilder()
                .icon(R.drawable.svg_font_menu_more_8)
                .text(R.string.editor_font_menu_more_8)
                .width(dp(85f))
                .drawablePadding(dp(6f))
                .textColor(color(R.color.colorAssistText))
                .textSize(dp(12f))
                .gravity(Gravity.CENTER)
                .tintColor(themeColor)
        )
    }

    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
        }
    }

    /**
     * Handles taps in the goods panel and the goods cell, ignoring a null item. A GoodsAddItem
     * opens the panel when it already lists goods, and otherwise the empty goods form. A
     * GoodsRecommendItem opens the form filled with that goods' id, title, first image, prices,
     * unit and URL. A DividerItem calls recover on the editor.
     */
    private val dataListener = object : MoreAdapterListener {
        override fun onMoreItemClick(item: AbstractFlexibleItem<RecyclerView.ViewHolder>?, position: Int) {
            item ?: return
            when (item) {
                is GoodsAddItem -> {
                    // Reading goodsDialogLazy.value creates the panel fragment if fillGoodsPanel
                    // has not done so already.
                    if (goodsDialogLazy.value.itemCount > 0) {
                        goodsDialogLazy.value.show(supportFragmentManager, "goods_panel")
                        return
                    }
                    CreateGoodsActivity.Launcher.start(this@NewEditorActivity)
                }
                is GoodsRecommendItem -> {
                    CreateGoodsActivity.Launcher.start(
                        this@NewEditorActivity,
                        item.data.id,
                        item.data.title,
                        item.data.images?.firstOrNull(),
                        item.data.price,
                        item.data.originalPrice,
                        item.data.unit,
                        item.data.url
                    )
                }
                is DividerItem -> {
                    findViewById<KoalaRichEditorView>(ViewIds.editor)?.recover()
                }
            }
        }
    }

    /**
     * Check-in theme event passed in the intent extras; as? leaves it null when the extra is
     * missing or of another type.
     */
    private val createPunchThemeEvent by lazy {
        intent.getSerializableExtra(IntentKeys.punchThemeEvent) as? CreatePunchThemeEvent
    }

    /**
     * Day chosen for the check-in theme. bindPunchTheme sets it from the ext model's punchDate,
     * and each picker choice replaces it.
     */
    private var draftDate: Date? = null

    /**
     * Date picker built at the end of bindPunchTheme; a tap on the check-in title row shows it.
     */
    private var timePicker: TimePickerView? = null

    private var floatEnabled: Boolean = false

    /**
     * Mention button of the check-in theme mode, placed on more_container by setupAtMenu: it types
     * an @ into the editor.
     */
    private val atClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).insertText("@")
    }

    /**
     * This is a getter, not a stored value. indexFilesAdapter is declared further down, and a
     * property initialiser here would read it before it is set and store null.
     */
    private val addLabelClickListener: com.werb.library.action.MoreClickListener get() = indexFilesAdapter

    /**
     * A getter for the same reason: contentAdapter is initialised later in declaration order.
     */
    private val labelClickListener: com.werb.library.action.MoreClickListener get() = contentAdapter

    /**
     * Spacing for the single-row label list. Every cell gets 10 dp above and below, 10 dp on the
     * outer side of the first and last cells, and 5 dp on the inner sides, so neighbours sit 10 dp
     * apart. With three labels the left/right insets run 10/5, 5/5, 5/10. A single label matches
     * only the first case.
     */
    private val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            if (parent.adapter == null) return
            val itemPosition = parent.getChildAdapterPosition(view)
            when (itemPosition) {
                0 -> outRect.set(
                    dp(10f), dp(10f), dp(5f), dp(10f)
                )
                parent.adapter!!.itemCount - 1 -> outRect.set(
                    dp(5f), dp(10f), dp(10f), dp(10f)
                )
                else -> {
                    outRect.set(
                        dp(5f), dp(10f), dp(5f), dp(10f)
                    )
                }
            }
        }
    }

    /**
     * Spacing for the more grid: no top gap and 10 dp to the right of each cell.
     */
    private val bottomDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.top = dpToPx(this@NewEditorActivity, 0f).toInt()
            outRect.right = dpToPx(this@NewEditorActivity, 10f).toInt()
        }
    }

    private val cancelEditCoterieClick = View.OnClickListener {
        // While the blocks are being put in order, cancel leaves that mode and resets the publish
        // button label. Elsewhere it acts as back.
        if (hasChanges) {
            pageIndex = 0
            exitEditMode()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.publish)
        } else {
            onBackPressed()
        }
    }

    /**
     * Cancel in the topic editor. In sort mode it leaves sorting and restores the finish label;
     * otherwise it acts as back.
     */
    private val cancelNewPostClick = View.OnClickListener {
        if (hasChanges) {
            pageIndex = 0
            exitEditMode()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.finish)
        } else {
            onBackPressed()
        }
    }

    /**
     * Cancel in the check-in editor. In sort mode it leaves sorting and restores the check-in
     * label. It shows the check-in title row again only when the space activity has a subject,
     * since setMenuVisibility(GONE) hid that row on entering sort mode.
     */
    private val cancelPunchClick = View.OnClickListener {
        if (hasChanges) {
            pageIndex = 0
            if (mEditorOptionImpl.spaceActivityLive?.value?.subject != null) {
                findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.GONE
            }
            exitEditMode()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.punch)
        } else {
            onBackPressed()
        }
    }

    /**
     * Cancel in the check-in theme editor. The title row is always shown again here, because that
     * mode always displays it.
     */
    private val cancelPunchThemeClick = View.OnClickListener {
        if (hasChanges) {
            pageIndex = 0
            findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.VISIBLE
            exitEditMode()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.photo_save)
        } else {
            onBackPressed()
        }
    }

    /**
     * Cancel in the Im2Topic editor; it follows the same pattern and restores the publish label.
     */
    private val cancelEditPostClick = View.OnClickListener {
        if (hasChanges) {
            pageIndex = 0
            exitEditMode()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.publish)
        } else {
            onBackPressed()
        }
    }

    private val fontIconClickListener = View.OnClickListener {
        // While sorting this returns to editing. While editing it runs the label and
        // partition checks before publishing the post.
        if (hasChanges) {
            pageIndex = 0
            exitEditMode()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.publish)
        } else {
            // a pinned label and, in open areas, a partition are required before publishing
            if (CoterieCache.getCoterie(mEditorOptionImpl.coterieLive?.value?.identifier
                        ?: "")?.isOpenArea() == false && mEditorOptionImpl.coterieLive?.value?.must_pinned_label == true && labelAdapter.list.none { it is Label && it.pinned && it.isClicked }
            ) {
                // Closed areas use the coterie's must_pinned_label rule and open areas the
                // selected partition label's rule. Either way, a clicked pinned label must be in
                // the list.
                toast(string(R.string.top_label_is_necessary))
            } else if (CoterieCache.getCoterie(mEditorOptionImpl.coterieLive?.value?.identifier
                        ?: "")?.isOpenArea() == true && mEditorOptionImpl.partitionLive?.value?.label?.must_pinned_label == true && labelAdapter.list.none { it is Label && it.pinned && it.isClicked }
            ) {
                toast(string(R.string.top_label_is_necessary))
            } else if (CoterieCache.getCoterie(mEditorOptionImpl.coterieLive?.value?.identifier
                        ?: "")?.isOpenArea() == true
                && mEditorOptionImpl.partitionLive?.value?.id?.isNullOrEmpty() == true
            ) {
                toast(string(R.string.partition_is_necessary))
            } else {
                // Also reached when CoterieCache has no entry for the identifier. isOpenArea() is
                // then null, neither == false nor == true holds, and every check is skipped.
                hideSoftKeyboard()
                mEditorOptionImpl.uploadTopic(prepareSubmitData(), prepareAttachmentIndex())
            }
        }
    }

    /**
     * Publish handler of the note editor, bound in setupEditCoterieMode.
     */
    private val coterieSubmitListener: View.OnClickListener = PublishClickListener(this)

    /**
     * Publish handler of the check-in editor. Outside sort mode it checks the space activity's
     * requirements and uploads only when all of them are met. When spaceActivityLive has no value,
     * the tap does nothing.
     */
    private val formatClickListener = View.OnClickListener {
        if (hasChanges) {
            pageIndex = 0
            if (mEditorOptionImpl.spaceActivityLive?.value?.subject != null) {
                findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.VISIBLE
            } else {
                findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.GONE
            }
            exitEditMode()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.punch)
        } else {
            mEditorOptionImpl.spaceActivityLive?.value?.run {
                findViewById<KoalaRichEditorView>(R.id.editor).run {
                    // 最低字数要求/是否要添加音频，视频，图片
                    if ((textCount != 0 && getCharactersCount() < textCount) ||
                        (audioCount != 0 && getAudioCount() == 0) ||
                        (imageCount != 0 && getImageCount() == 0) ||
                        (videoCount != 0 && getVideoCount() == 0)
                    ) {
                        // A requirement of 0 means none. For example, textCount 100 with 80
                        // characters fails the text rule, and imageCount 1 with no image fails the
                        // image rule. The toast text comes from hintLiveData.
                        toast(mEditorOptionImpl.hintLiveData?.value)
                    } else {
                        hideSoftKeyboard()
                        mEditorOptionImpl.uploadTopic(prepareSubmitData(),
                            prepareAttachmentIndex())
                    }
                }
            }
        }
    }

    /**
     * Publish handler of the check-in theme editor; unlike the check-in one, it uploads without
     * checking any requirement.
     */
    private val atUserClickListener = View.OnClickListener {
        if (hasChanges) {
            pageIndex = 0
            findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.VISIBLE
            exitEditMode()
            findViewById<AppCompatTextView>(R.id.publish).text = string(R.string.photo_save)
        } else {
            hideSoftKeyboard()
            mEditorOptionImpl.uploadTopic(prepareSubmitData(), prepareAttachmentIndex())
        }
    }

    /**
     * Opens the system file picker; the chosen file comes back with request code19.
     */
    private val fileClick: View.OnClickListener = View.OnClickListener { openFilePicker() }

    private val imageClick: View.OnClickListener = View.OnClickListener { }

    private val leftClickListener: View.OnClickListener = View.OnClickListener { }

    private val audioClick: View.OnClickListener = View.OnClickListener { }

    private val h1Click: View.OnClickListener = View.OnClickListener { }

    private val h2Click: View.OnClickListener = View.OnClickListener { }

    private val boldListener: View.OnClickListener = View.OnClickListener { }

    private val boldClick: View.OnClickListener = View.OnClickListener { }

    private val alignListener: View.OnClickListener = View.OnClickListener { }

    private val clearFormatListener: View.OnClickListener = View.OnClickListener { }

    private val insertLinkListener: View.OnClickListener = View.OnClickListener { }

    private val insertVideoListener: View.OnClickListener = View.OnClickListener { }

    private val moreClick: View.OnClickListener = View.OnClickListener { }

    private val coverClick: View.OnClickListener = View.OnClickListener { }

    private val fontIconClick: View.OnClickListener = View.OnClickListener { }

    private val editTextChangeListener = object {
        fun callback(view: View?, content: String) {
        }
    }

    private val newContentListener = object {
        fun callback(it: Pair<HashMap<Int, HashMap<String, String?>>, String>) {
        }
    }

    private var isFinish: Boolean = false

    private val extViewCallback = object {
        fun callback(position: String, id: String) {
        }
    }

    private val focusChangeListener: View.OnFocusChangeListener = View.OnFocusChangeListener { _, _ -> }

    /**
     * Lower-case manufacturer names for which canRecordAudio makes a test recording. On other
     * devices it skips the probe and returns true.
     */
    private val audioTestManufacturers: List<String> =
        mutableListOf("huawei", "xiaomi", "oppo", "vivo", "meizu", "smartisan")

    /**
     * Runs after each change of the title box in the topic editors. It stores the title in
     * titleLive, refreshes the editor, and re-evaluates the publish button through
     * resetTopicTitleStatus.
     */
    private val topicTitleChange: (String) -> Unit = {
        mEditorOptionImpl.titleLive?.value = it
        debugLog("topicTitleChange = $it")
        findViewById<KoalaRichEditorView>(R.id.editor).refresh()
        resetTopicTitleStatus()
    }

    /**
     * Written by applySaveFlag and refreshExtTips. It is true when the chosen day is today, or a
     * later day within the ext model's end date. It is false for past days, days after the end
     * date, or a false save flag.
     */
    private var isDraftLoaded = false

    /** The editor's colour theme, which picks the more icon's drawable: 1 light, 2 greenish, 3 dark. */
    private var editorBackgroundTheme = 1

    /**
     * Tap handler for label cells. A tap on labelContain flips isClicked. If that pushes the
     * selected count past AbsEditorActivity.maxCount, the flip is undone with a toast; otherwise
     * the add-label cell's counter is updated. With maxCount 5 and five labels selected, a sixth
     * tap is reverted. Every such tap ends with refreshPublishState.
     */
    private val contentAdapter: MoreClickListener = object : MoreClickListener() {

        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            when (view.id) {
                R.id.labelContain -> {
                    val item = labelAdapter.list[position]
                    if (item is Label) {
                        item.isClicked = !item.isClicked
                        val clickedSize =
                            labelAdapter.list.count { pre -> pre is Label && pre.isClicked }
                        if (clickedSize <= AbsEditorActivity.maxCount) {
                            (labelAdapter.list
                                .findLast { pre -> pre is AddLabelModel } as? AddLabelModel)
                                ?.count = clickedSize
                            labelAdapter.notifyDataSetChanged()
                        } else {
                            item.isClicked = !item.isClicked
                            showToast(
                                string(R.string.labels_max_size)
                                    .format(AbsEditorActivity.maxCount.toString())
                            )
                        }
                        refreshPublishState()
                    }
                }
            }
        }
    }

    /**
     * Tap handler for the add-label cell. It opens the name dialog only while fewer than maxCount
     * labels are selected, so at exactly maxCount it shows the limit toast instead. A confirmed
     * non-empty name is posted through LabelConfirmCallback and closes the dialog; an empty name
     * keeps it open.
     */
    private val indexFilesAdapter: MoreClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            val clickedSize = labelAdapter.list.count { pre -> pre is Label && pre.isClicked }
            if (clickedSize < AbsEditorActivity.maxCount) {
                supportFragmentManager.run {
                    DSLEditDialog.newInstance().apply {
                        setTitle(string(R.string.add_label_title))
                        // The coterie's theme_color passed through color(), or colorAccent when
                        // the coterie or its colour is missing.
                        setThemeColor(mEditorOptionImpl.coterieLive?.value?.theme_color?.color()
                            ?: color(R.color.colorAccent))
                        setOnCancelListener {
                            dismiss()
                        }
                        // a label typed in goes to the editor's list (addLabelEvent)
                        setOnConfirmListener { label -> LabelConfirmCallback(this)(label); if (label.isNotEmpty()) dismiss() }
                    }.show(this, DSLEditDialog::class.java.simpleName)
                }
            } else {
                showToast(
                    string(R.string.labels_max_size)
                        .format(AbsEditorActivity.maxCount.toString())
                )
            }
        }
    }

    /**
     * The toolbar image button goes straight to openGallery.
     */
    private val imageMenuClickListener: View.OnClickListener = View.OnClickListener { openGallery() }

    private val audioMenuClickListener: View.OnClickListener = AudioRecordClickListener(this)

    private val fontMenuClickListener: View.OnClickListener = View.OnClickListener { toggleFontMenu() }

    private val keyboardMenuClickListener: View.OnClickListener = View.OnClickListener { adjustKeyboard() }

    private val boldClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).toggleBold()
    }

    private val italicClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).toggleItalic()
    }

    private val underlineClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).onUnderlineClick()
    }

    private val strikeClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).toggleStrikethrough()
    }

    /**
     * h1_container and h2_container both get this listener; which heading applies is left to
     * onHeadingClick.
     */
    private val headingClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).onHeadingClick()
    }

    private val paragraphClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).onListClick()
    }

    private val quoteClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(R.id.editor).toggleQuote()
    }

    /**
     * Opens AddLinkUrlActivity to add or edit a link, and does nothing once the editor reports too
     * many links. Called with a KoalaLinkView, it edits that card. With any other view, it takes
     * the link under the focused text's selection, if there is one, and resets linkIndex. A null
     * view leaves url and text null, so the page opens for a new link. Nothing opens without a
     * coterie; the answer returns with linkRequestCode.
     */
    private val linkClickListener = View.OnClickListener { view ->
        if (findViewById<KoalaRichEditorView>(R.id.editor).hasTooManyLinks()) {
            return@OnClickListener
        }
        var partitionId: String? = null
        var url: String? = null
        var text: String? = null
        if (view != null) {
            if (view is KoalaLinkView) {
                url = view.linkData?.url
                text = view.linkData?.title
            } else {
                val currentFocusView = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView
                if (currentFocusView is KoalaEditTextView) {
                    url = currentFocusView.selectionLinkData?.url
                    text = currentFocusView.selectionLinkData?.title
                    // remember the selection of an existing link so it can be replaced
                    if (!url.isNullOrEmpty()) {
                        selectionRange = Pair(currentFocusView.selectionStart, currentFocusView.selectionEnd)
                    }
                }
                linkIndex = -1
            }
        }
        mEditorOptionImpl.coterieLive?.value?.let { coterie ->
            val identifier = coterie.identifier
            // A URL that is present means an existing link, so the page gets the edit title.
            val title = if (url.isNullOrEmpty()) {
                string(R.string.insert_link)
            } else {
                string(R.string.editor_link)
            }
            val linkText = text ?: ""
            val linkUrl = url ?: ""
            // Passed on so AddLinkUrlActivity receives the limit state; partitionId is included
            // when an area is selected.
            val tooManyLinks = findViewById<KoalaRichEditorView>(R.id.editor).hasTooManyLinks()
            mEditorOptionImpl.partitionLive?.value?.let { partition ->
                partitionId = partition.id
            }
            AddLinkUrlActivity.start(
                this, identifier, title, linkText, linkUrl, tooManyLinks, partitionId, RequestCodes.linkRequestCode
            )
        }
    }

    /**
     * Opens AddVideoUrlActivity. A tapped KoalaHtmlVideoView prefills its title and URL; any other
     * view opens the page empty for a new video link.
     */
    private val videoUrlClickListener = View.OnClickListener { view ->
        var text = ""
        var url = ""
        if (view is KoalaHtmlVideoView) {
            text = view.linkData.title ?: ""
            url = view.linkData.url ?: ""
        }
        AddVideoUrlActivity.start(this, mEditorOptionImpl.coterieLive?.value?.identifier ?: "", text, url)
    }

    /**
     * Toggles the more grid. Closing restores the plain more icon, hides the grid and clicks the
     * editor. Opening hides the keyboard, colours the icon and shows the grid 400 ms later.
     * onBackPressed and hideBottomPanels call this listener to close the grid, passing recycleMore
     * only because a View is required.
     */
    private val moreMenuClickListener = View.OnClickListener {
        if (findViewById<RecyclerView>(R.id.recycleMore).isShown) {
            findViewById<AppCompatImageView>(R.id.font_menu_more_icon)
                .setImageDrawable(drawable(R.drawable.svg_editor_more))
            findViewById<RecyclerView>(R.id.recycleMore).visibility = View.GONE
            findViewById<KoalaRichEditorView>(R.id.editor).performClick()
        } else {
            hideSoftKeyboard()
            findViewById<AppCompatImageView>(R.id.font_menu_more_icon)
                .setImageDrawable(drawable(R.drawable.svg_editor_more_color_green))
            findViewById<AppCompatImageView>(R.id.font_menu_more_icon).setColorFilter(themeColor)
            // show the menu once the keyboard has had time to hide
            findViewById<RecyclerView>(R.id.recycleMore).postDelayed({
                findViewById<RecyclerView>(R.id.recycleMore).visibility = View.VISIBLE
            }, 400L)
        }
    }

    /**
     * The quote toggle under another name; it forwards the view to quoteClickListener.
     */
    private val blockClickListener: View.OnClickListener = View.OnClickListener { quoteClickListener.onClick(it) }

    /**
     * Opens the area list for the coterie, filtered by the create_topic permission name.
     */
    private val partitionClickListener = View.OnClickListener {
        AreaListActivity.start(this, mEditorOptionImpl.coterieLive?.value?.identifier ?: "", Permissions.create_topic.name)
    }

    /**
     * Editor change callbacks. Format-state bits go to updateFormatState, and content changes save
     * a draft. A tapped text link is stored in editTextCallback before the link page opens, so the
     * link result updates that span.
     */
    private val editorListener = object : KoalaRichEditorView.EditorCallbacks.OnEditorChangeListener {
        override fun onStateChanged(state: Int) {
            updateFormatState(state)
        }

        override fun onContentChanged() {
            // No draft is saved while loadingLive is true.
            if (mEditorOptionImpl.loadingLive?.value == true) {
                return
            }
            mEditorOptionImpl.saveDraft(prepareUploadData(), prepareAttachmentIndex())
        }

        override fun onLinkClick(span: KoalaEditTextView.Spans.LinkSpan) {
            editTextCallback = span
            AddLinkUrlActivity.start(
                this@NewEditorActivity,
                mEditorOptionImpl.coterieLive?.value?.identifier ?: "",
                string(R.string.editor_link),
                span.linkData.title,
                span.linkData.url ?: "",
                findViewById<KoalaRichEditorView>(R.id.editor).hasTooManyLinks(),
                requestCode = RequestCodes.linkRequestCode
            )
        }
    }

    /**
     * Stores the topic list from the editor and clears needSyncContent.
     */
    private val contentListListener = object : KoalaRichEditorView.EditorCallbacks.OnContentListListener {
        override fun onContentListChanged(list: List<String>) {
            tempContentList.clear()
            tempContentList.addAll(list)
            needSyncContent = false
        }
    }

    /**
     * Re-checks the publish button once the ext editor is idle; setupAtMenu passes it to
     * setExtData.
     */
    private val extChangeListener = object : KoalaExtView.Listeners.ExtViewCallback {
        override fun onEditorIdle() {
            refreshPublishState()
        }
    }

    /**
     * Hides the bottom menu while the title box has focus, and shows it again when focus leaves.
     */
    private val titleFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            findViewById<RelativeLayout>(R.id.menuContain).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.menuContain).visibility = View.VISIBLE
        }
    }

    private var isEditable: Boolean = true

    /**
     * When true, resetTopicTitleStatus, updatePublishButton and refreshPublishState disable the
     * publish button at once.
     */
    private var dirty: Boolean = false

    /**
     * Makes the max-length toast in updateCharCount show only once.
     */
    private var hasPendingChanges: Boolean = false

    private var needSyncContent: Boolean = false

    /**
     * Set in dealRelativeOptionWithImpl from onCreate. Nearly every method reads it, so none of
     * them may run before onCreate.
     */
    private lateinit var mEditorOptionImpl: EditorOptions

    private var lastEditedDate: Date? = null

    /**
     * Index of the tapped file block, set by onFileClick and read by the file menu's delete row.
     */
    private var editorStateIndexO: Int = -1

    override fun onKeyboardHidden() {
        isKeyboardVisible = false
    }

    /**
     * Resets the more icon and hides the more grid 400 ms after the keyboard appears. The delay
     * runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
     */
    override fun onKeyboardShown(height: Int) {
        isKeyboardVisible = true
        font_menu_more_icon.setImageDrawable(
            drawableOf(
                this, R.drawable.svg_editor_more
            )
        )
        lifecycleScope.launch {
            delay(400)
            recycleMore.visibility = View.GONE
        }
    }

    /**
     * Stores the tapped image's index, toggles the keyboard through adjustKeyboard (hiding it when
     * shown, showing it otherwise), and opens the image menu.
     */
    override fun onImageClick(index: Int) {
        imageIndex = index
        adjustKeyboard()

        imageDialog.show(supportFragmentManager, "imageDialog")
    }

    /**
     * The same flow for videos, with the index kept in selectionStart.
     */
    override fun onVideoClick(index: Int) {
        selectionStart = index
        adjustKeyboard()

        videoDialog.show(supportFragmentManager, "videoDialog")
    }

    /**
     * The same flow for web-video cards, with the index kept in htmlVideoIndex.
     */
    override fun onHtmlVideoClick(index: Int) {
        htmlVideoIndex = index
        adjustKeyboard()
        htmlVideoDialog.show(supportFragmentManager, "html_videoDialog")
    }

    /**
     * The same flow for audio blocks, with the index kept in audioIndex.
     */
    override fun onAudioClick(index: Int) {
        audioIndex = index
        adjustKeyboard()
        audioDialog.show(supportFragmentManager, "audioDialog")
    }

    /**
     * The same flow for file blocks, with the index kept in editorStateIndexO.
     */
    override fun onFileClick(index: Int) {
        editorStateIndexO = index
        adjustKeyboard()
        fileDialog.show(supportFragmentManager, "file")
    }

    /**
     * The same flow for link cards, with the index kept in linkIndex.
     */
    override fun onLinkClick(index: Int) {
        linkIndex = index
        adjustKeyboard()
        linkDialog.show(supportFragmentManager, "linkDialog")
    }

    /**
     * Handles taps on vote and goods blocks; a tap for which isFastClick(1000) is true is dropped.
     * The block's position in editorContainer becomes voteIndex or goodsIndex, and the matching
     * menu's rows are adjusted to that block before the menu opens.
     */
    override fun onContentClick(witch: KBaseView) {
        if (LogUtils.isFastClick(1000)) {
            return
        }
        val index = editor.editorContainer.indexOfChild(witch as View)
        when (witch) {
            is KoalaVoteView -> {
                // A topic id means an existing topic is being edited, so its vote menu loses the
                // delete row; nothing in this method adds the row back.
                val twiceEdit =
                    !mEditorOptionImpl.topicLive?.value?.id.isNullOrEmpty()

                LogUtils.log("onContentClick twiceEdit = $twiceEdit")
                if (twiceEdit) {
                    val indexOf = voteDialog.adapter.list.indexOf(stringOf(this, R.string.delete))
                    if (indexOf >= 0) voteDialog.adapter.removeData(indexOf)
                }

                voteIndex = index
                voteDialog.show(supportFragmentManager, "voteDialog")
            }
            is KoalaGoodsView -> {
                goodsIndex = index
                val findIndexWithTitle =
                    goodsDialog.adapter.findIndexWithTitle(stringOf(this, R.string.goods_edit_title))

                // For goods that isGoodGoods accepts, the edit row is taken out; for others it is
                // put back at position 1, after modify order. The > 0 test matches that position,
                // since position 0 holds modify order.
                if (witch.mData.isGoodGoods()) {
                    LogUtils.log("点击商品时候要不要展示删除条目 index = $findIndexWithTitle")
                    if (findIndexWithTitle > 0) {
                        goodsDialog.adapter.list.removeAt(findIndexWithTitle)
                        goodsDialog.adapter.notifyDataSetChanged()
                    }
                } else {
                    if (findIndexWithTitle < 0) {
                        goodsDialog.adapter.list.add(
                            1,
                            stringOf(this, R.string.goods_edit_title)
                        )
                        goodsDialog.adapter.notifyDataSetChanged()
                    }
                }

                goodsDialog.show(supportFragmentManager, "goodsDialog")
            }
        }
        // The keyboard is toggled after the menu is shown.
        adjustKeyboard()
    }

    /**
     * The layout is set before dealRelativeOptionWithImpl because the observers registered there
     * look up its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.log("NewEditorActivity", "onCreate")
        setContentView(R.layout.activity_editor)
        setupKeyboardListener()
        dealRelativeOptionWithImpl(savedInstanceState)
    }

    /**
     * Chooses and configures the EditorOptions, then wires each of its LiveData to this screen.
     * After a restart, the type and state come from savedInstanceState and restoreState. Otherwise
     * the type is the editorType query parameter of the launch URI, with TOPIC_EDITOR as the
     * default. isCreatedFromSavedInstanceState is passed to RichTextParser so content setup can
     * tell the two cases apart.
     */
    private fun dealRelativeOptionWithImpl(savedInstanceState: Bundle?){
        var isCreatedFromSavedInstanceState = false
        // The run block ends in an assignment, so it yields Unit; editorType is therefore null
        // exactly when there is no saved state.
        val editorType = savedInstanceState?.run {
            mEditorOptionImpl = EditorFactory.create(this@NewEditorActivity, getString(IntentKeys.editorType) ?: "TOPIC_EDITOR")
            mEditorOptionImpl.restoreState(this)
            isCreatedFromSavedInstanceState = true
        }
        if (editorType == null && !isCreatedFromSavedInstanceState) {
            mEditorOptionImpl = EditorFactory.create(this@NewEditorActivity, intent?.data?.getQueryParameter(IntentKeys.editorType) ?: "TOPIC_EDITOR")
        }
        // Runs on both paths, after any restoreState.
        mEditorOptionImpl.handleIntent(intent)

        // Shows the ban notice for the coterie's member. A ban end time fills tips with the
        // permanent or the dated text and tints it in the warn colour. A coterie missing from
        // CoterieStore, or one without a member, hides the notice.
        mEditorOptionImpl.coterieLive?.observe(this, Observer { coterie ->
            coterie?.identifier?.let { identifier ->
                CoterieStore.getCoterie(identifier)?.me?.let { me ->
                    me.ban_end_ts?.let { banEndTs ->
                        val dateStr = banEndTs.formatBanEnd()
                        // formatBanEnd returns the text forever for a permanent ban.
                        if (dateStr == "forever") {
                            tips.text = this.resString(R.string.ban_user_forever)
                        } else {
                            tips.text = this.resources.getString(R.string.ban_user_time, dateStr)
                        }
                        banned = true
                    }
                    tips.visibility = if (banned) {
                        ViewCompat.setBackgroundTintList(tips, ColorStateList.valueOf(this.resColor(R.color.colorWarn)))
                        View.VISIBLE
                    } else View.GONE
                } ?: run {
                    tips.visibility = View.GONE
                }
            }
        })

        // Topic mode sets up the title bar, a visible title box, labels, toolbar, dialogs and more
        // grid. checkCharLimit runs on every emission, true or false.
        mEditorOptionImpl.isTopicEditor()?.observe(this, Observer { isTopicEditor ->
            if (isTopicEditor) {
                setupPublishMode()
                // the title box above the blocks; what is typed there is the topic's title
                editor.titleView.visibility = View.VISIBLE
                // The title box's text goes through topicTitleChange after each change.
                editor.titleView.doAfterTextChanged { topicTitleChange(it.toString()) }
                this.initLabel()
                initTopicFontMenu()
                initTopicDialog()
                setupMoreMenu()
            }
            checkCharLimit()
        })

        // Note mode uses the fixed note toolbar from setupFontMenu, with a non-editable editor
        // filled from the options' content.
        mEditorOptionImpl.isNoteEditor()?.observe(this, Observer {
            if (it) {
                setupEditCoterieMode()
                setupFontMenu()
                setupMoreMenu()
                // the blocks' menus and the leave/upload questions, as every editor has them
                initDialog()
            }
            checkCharLimit()
        })

        // Check-in mode. The character check for this mode runs in the space activity observer.
        mEditorOptionImpl.isPunchEditor()?.observe(this, Observer { isPunchEditor ->
            if (isPunchEditor) {
                setupPunchMode()
                initLabel()
                setupSelectChoiceMenu()
                setupMoreMenu()
                initDialog()
            }
        })

        // Check-in theme mode; the date row and tips come from the ext model in bindPunchTheme.
        mEditorOptionImpl.isSubjectEditor()?.observe(this, Observer { isSubjectEditor ->
            if (isSubjectEditor) {
                setupPunchThemeMode()
                bindPunchTheme(mEditorOptionImpl.typeEditorExtModel()?.value)
                setupAtMenu()
                setupMoreMenu()
                initDialog()
            }
            checkCharLimit()
        })

        // Im2Topic mode uses the topic setup with the edit-post title bar.
        mEditorOptionImpl.isIm2TopicEditor()?.observe(this, Observer { isIm2TopicEditor ->
            if (isIm2TopicEditor) {
                setupEditPostMode()
                this.initLabel()
                initTopicFontMenu()
                initTopicDialog()
                setupMoreMenu()
            }
            checkCharLimit()
        })

        // Shared text is split on line breaks, and each line goes to setContent separately:
        // one\ntwo gives two calls.
        mEditorOptionImpl.sharedText()?.observe(this, Observer { text ->
            text?.apply {
                val texts = split("\n")
                texts.forEach {
                    editor.setContent(it)
                }
            }
        })

        // Each non-empty shared image path goes through onImageSelected, which applies the type
        // check and the 50-image limit.
        mEditorOptionImpl.images()?.observe(this, Observer { imgs ->
            imgs?.apply {
                for (i in imgs) {
                    if (i.isEmpty()) continue
                    onImageSelected(i)
                }
            }
        })

        // Each non-empty shared file path goes through onFileSelected, with its 10-file and size
        // limits.
        mEditorOptionImpl.files()?.observe(this, Observer { fs ->
            fs?.apply {
                for (f in fs) {
                    if (f.isEmpty()) continue
                    onFileSelected(f)
                }
            }
        })

        mEditorOptionImpl.topicLabelLive?.observe(this, Observer { })

        // Controls the area row and area-dependent reloads. The row shows only in the topic and
        // Im2Topic editors, and the placeholder area name (choice_area) is drawn as unselected.
        // The row gets an arrow and a click handler only when partitionId() is null, meaning the
        // caller did not fix the area. Each emission ends with checkCharLimit and
        // onRequestResult(0).
        mEditorOptionImpl.partitionLive?.observe(this, Observer { partition ->
            if (partition != null) {
                if (mEditorOptionImpl.isTopicEditor()?.value == true || mEditorOptionImpl.isIm2TopicEditor()?.value == true) {
                    editorTitlePartition.visibility = View.VISIBLE
                    if (partition.name == this.resString(R.string.choice_area)) {
                        tvPlateText.setTextColor(this.resColor(R.color.colorContentText))
                        ivPlateIcon.background = this.resDrawable(R.drawable.ic_area_no_selected)
                    } else {
                        tvPlateText.setTextColor(this.resColor(R.color.color_87A0A9))
                        ivPlateIcon.background = this.resSvgDrawable(R.drawable.svg_area_has_selected)
                    }
                    tvPlateText.text = partition.name

                    if (mEditorOptionImpl.partitionId()?.value == null) {
                        ivAreaRightArrow.visibility = View.VISIBLE
                        editorTitlePartition.setOnClickListener {
                            onFooterClick()
                            AreaListActivity.start(this, mEditorOptionImpl.coterieLive?.value?.identifier
                                    ?: "", Permissions.create_topic.name)
                        }
                    } else {
                        ivAreaRightArrow.visibility = View.GONE
                    }
                } else {
                    editorTitlePartition.visibility = View.GONE
                }

                // An area with a non-empty id resets the style with selectStyle(0), and so does
                // having no area at all.
                if (partition.id.isNotEmpty()) {
                    mEditorOptionImpl.selectStyle(0)
                }
            } else {
                editorTitlePartition.visibility = View.GONE
                mEditorOptionImpl.selectStyle(0)
            }
            checkCharLimit()
            // the area's labels, permissions and activities follow the area shown
            mEditorOptionImpl.onRequestResult(0)
        })

        //标签列表
        mEditorOptionImpl.labelsLive?.observe(this, Observer {
            labelAdapter.c()
            val newlyLabel = CoterieStore.getCoterie(mEditorOptionImpl.coterieLive?.value?.identifier
                    ?: "")
            // Decides whether the add-label cell, an AddLabelModel holding the current item count,
            // is passed to the adapter. Closed areas need the coterie's allow_custom_label, and
            // open areas need allow_custom_label on the selected area's label. A coterie missing
            // from CoterieStore takes the first branch, whose inner test then fails, so no add
            // cell is passed.
            if (newlyLabel == null || newlyLabel.isOpenArea != false || mEditorOptionImpl.coterieLive?.value?.allow_custom_label != true) {
                if (CoterieStore.getCoterie(mEditorOptionImpl.coterieLive?.value?.identifier
                                ?: "")?.isOpenArea == true
                        && mEditorOptionImpl.partitionLive?.value?.label?.allow_custom_label == true) {
                    labelAdapter.b(AddLabelModel(labelAdapter.itemCount))
                }
            } else {
                labelAdapter.b(AddLabelModel(labelAdapter.itemCount))
            }
            if (it != null) labelAdapter.a(0, it)
            // When editing a topic, its labels are shown, merged with topicLabelLive's label if
            // that label belongs to the selected area and is not already present by id and name.
            // The merge keeps at most five labels and changes the topic's own list: with A to E
            // present, adding F gives B to F.
            mEditorOptionImpl.topicLive?.value?.labels?.apply {
                mEditorOptionImpl.topicLabelLive?.value?.let { label ->
                    if (label.partition?.id == mEditorOptionImpl.partitionLive?.value?.id) {
                        val sameLabel = this.find {
                            it.id == label.id && it.name == label.name
                        }
                        // 标签最多五个，满了则移除最早的
                        if (sameLabel == null && this.size < 5) {
                            this.add(label)
                        } else if (sameLabel == null && this.size == 5) {
                            this.removeAt(0)
                            this.add(label)
                        }
                    }
                }
                this@NewEditorActivity.setLabels(this)
            } ?: run {
                mEditorOptionImpl.topicLabelLive?.value?.let { label ->
                    if (label.partition?.id == mEditorOptionImpl.partitionLive?.value?.id) {
                        this@NewEditorActivity.setLabels(mutableListOf(label))
                    }
                }
            }

            // For a topic draft in a closed area, the labels saved in the draft's tags JSON are
            // restored and merged with topicLabelLive's label under the same five-label rule. In
            // an open area, return@Observer leaves the whole observer, so the note-draft block
            // below is skipped too.
            mEditorOptionImpl.draftTopicLive?.value?.apply {
                if (CoterieStore.getCoterie(mEditorOptionImpl.coterieLive?.value?.identifier
                                ?: "")?.isOpenArea == true) return@Observer
                // Gson returns null for null tags; the else branch then shows only
                // topicLabelLive's label.
                val selectedLabel: MutableList<Label>? = JsonUtils.gson.fromJson(this.tags, object : TypeToken<MutableList<Label>>() {}.type)
                if (selectedLabel != null) {
                    mEditorOptionImpl.topicLabelLive?.value?.let { label ->
                        var tem: Label? = null
                        selectedLabel.forEach {
                            if (it.id == label.id && it.name == label.name) {
                                tem = it
                                // return@forEach only ends this element's lambda. The loop goes
                                // on, and tem ends up as the last matching label.
                                return@forEach
                            }
                        }
                        if (tem == null) {
                            if (selectedLabel.size < 5) {
                                selectedLabel.add(label)
                            } else if (selectedLabel.size == 5) {
                                selectedLabel.removeAt(0)
                                selectedLabel.add(label)
                            }
                        }
                    }
                    this@NewEditorActivity.setLabels(selectedLabel)
                } else {
                    mEditorOptionImpl.topicLabelLive?.value?.let { label ->
                        this@NewEditorActivity.setLabels(mutableListOf(label))
                    }
                }
            }

            // The same restore for a note draft, but only when the draft's partitionId equals the
            // space activity's; otherwise the observer returns.
            mEditorOptionImpl.draftNote()?.value?.apply {
                if (this.partitionId != mEditorOptionImpl.spaceActivityLive?.value?.partitionId) return@Observer
                val selectedLabel: MutableList<Label>? = JsonUtils.gson.fromJson(this.tags, object : TypeToken<MutableList<Label>>() {}.type)
                if (selectedLabel != null) {
                    mEditorOptionImpl.topicLabelLive?.value?.let { label ->
                        var tem: Label? = null
                        selectedLabel.forEach {
                            if (it.id == label.id && it.name == label.name) {
                                tem = it
                                return@forEach
                            }
                        }
                        if (tem == null) {
                            if (selectedLabel.size < 5) {
                                selectedLabel.add(label)
                            } else if (selectedLabel.size == 5) {
                                selectedLabel.removeAt(0)
                                selectedLabel.add(label)
                            }
                        }
                    }
                    this@NewEditorActivity.setLabels(selectedLabel)
                } else {
                    mEditorOptionImpl.topicLabelLive?.value?.let { label ->
                        this@NewEditorActivity.setLabels(mutableListOf(label))
                    }
                }
            }
        })

        //草稿数据
        mEditorOptionImpl.draftTopicLive?.observe(this, Observer { data ->
            data ?: return@Observer
            // Restores a topic draft. Attachments and tags are parsed from their JSON strings and
            // passed with the content to RichTextParser, then the title is set if the draft has
            // one.
            val attachments: Att? = JsonUtils.gson.fromJson(data.attachments, object : TypeToken<Att>() {}.type)
            val label: MutableList<Label>? = JsonUtils.gson.fromJson(data.tags, object : TypeToken<MutableList<Label>>() {}.type)
            RichTextParser.setupContents(this@NewEditorActivity, editor, data.content, attachments, label,
                    mEditorOptionImpl.topicLabelLive?.value, isCreatedFromSavedInstanceState)
            // its title too, as DraftTopicObserver restores it
            if (data.title.isNotEmpty()) editor.setEditorTitle(data.title)
        })

        // Restores a note draft the same way, without setting a title.
        mEditorOptionImpl.draftNote()?.observe(this, Observer { note ->
            note?.apply {
                val label: MutableList<Label>? = JsonUtils.gson.fromJson(this.tags, object : TypeToken<MutableList<Label>>() {}.type)
                val attachments: Att? = JsonUtils.gson.fromJson(this.attachments, object : TypeToken<Att>() {}.type)
                RichTextParser.setupContents(this@NewEditorActivity, editor, this.content, attachments, label,
                        mEditorOptionImpl.topicLabelLive?.value, isCreatedFromSavedInstanceState)
            }
        })

        //圈子话题数据
        mEditorOptionImpl.topicLive?.observe(this, Observer { coterieTopic ->
            coterieTopic?.apply {
                // Loads an existing topic into the editor; a topic with a title then gets it set
                // and the editor scrolled to the top.
                RichTextParser.setupCoterieTopic(this@NewEditorActivity, editor, this, null, isCreatedFromSavedInstanceState)
            }
            if (!coterieTopic?.title.isNullOrEmpty()) {
                editor.setEditorTitle(coterieTopic?.title ?: "")
                editor.scrollView.scrollTo(0, 0)
            }
        })

        //more
        mEditorOptionImpl.spaceActivityLive?.observe(this, Observer { space ->

            val recycleView = this.recycleMore

            // Follows the space activity. The check-in cell's icon turns disabled when a space
            // activity is set and normal when it is cleared. In the check-in editor, a space
            // activity with a subject shows the check-in title row, then the length and publish
            // checks rerun.
            val adapter = recycleView.adapter
            val moreAdapter = if (adapter is com.werb.library.MoreAdapter) {
                adapter
            } else null
            moreAdapter?.let { multiAdapter ->

                val spaceIndex = multiAdapter.a().indexOfFirst {
                    // The cell is found by its title resource, since its position depends on which
                    // cells the permission observer passed in.
                    it is RecycleGridItem && it.layoutParams.titleRes == R.string.editor_font_menu_more_5
                }

                if (spaceIndex > -1) {
                    val t = multiAdapter.a(spaceIndex)
                    if (t is RecycleGridItem) {
                        t.layoutParams.drawableRes = if (space != null) R.drawable.svg_font_menu_more_5_disable else R.drawable.svg_font_menu_more_5
                        multiAdapter.b(spaceIndex, t)
                    }
                }
            }
            if (mEditorOptionImpl.isPunchEditor()?.value == true) {
                space?.apply {
                    if (this.subject != null) {
                        editorTitlePunch.visibility = View.VISIBLE
                    }
                }
                checkCharLimit()
                updatePublishButton()
            }
        })

        // Position of the more-grid cell with the given title resource, or -1 when the grid has no
        // MoreAdapter or no such cell.
        val roleIndex: (id: Int) -> Int = { id ->
            val recycleView = this.recycleMore

            val adapter = recycleView.adapter

            val moreAdapter = if (adapter is com.werb.library.MoreAdapter) {
                adapter
            } else null

            moreAdapter?.let {
                it.a()?.indexOfFirst { item ->
                    item is RecycleGridItem && item.layoutParams.titleRes == id
                } ?: -1
            } ?: -1
        }

        // Cells follow permissions: create_daka governs the check-in cell and mall_topic_create
        // the goods cell. A missing cell is passed to the adapter only when its permission is
        // present. When the permission is absent, a found cell is passed by index only if it sits
        // past position 0. Passing in the goods cell also starts fillGoodsPanel.
        mEditorOptionImpl.permissionLive?.observe(this, Observer {
            val adapter = recycleMore.adapter as? com.werb.library.MoreAdapter

            adapter?.let { mh ->
                val spaceIndex = roleIndex.invoke(R.string.editor_font_menu_more_5)
                val vqIndex = roleIndex.invoke(R.string.editor_font_menu_more_8)

                if (it.permissions.contains(Permissions.create_daka.name)) {
                    if (spaceIndex < 0) {
                        mh.a(1, morePunchItem)
                    }
                } else if (spaceIndex > 0) {
                    mh.b(spaceIndex)
                }

                if (it.permissions.contains(Permissions.mall_topic_create.name)) {
                    if (vqIndex < 0) {
                        mh.b(moreGoodsItem)
                        fillGoodsPanel()
                    }
                } else {
                    if (vqIndex > 0) {
                        mh.b(vqIndex)
                    }
                }
            }
        })

        mEditorOptionImpl.typeEditorExtModel()?.observe(this, Observer { })

        // A non-null hint from EditorOptions becomes the editor hint.
        mEditorOptionImpl.hint()?.observe(this, Observer {
            it?.let { hint -> editor.setHint(hint) }
        })

        // Fills the editor with a stored check-in theme; its attachments are parsed by
        // RichTextParser, and no labels are passed.
        mEditorOptionImpl.getPunchThemeLiveData()?.observe(this, Observer { obj ->
            obj?.apply {
                RichTextParser.setupContents(this@NewEditorActivity, editor, this.content,
                        RichTextParser.parseAttachments(this.attachments), null, null, isCreatedFromSavedInstanceState)
            }
        })

        // Fills the editor with the subject's text and attachments.
        mEditorOptionImpl.subject()?.observe(this, Observer {
            if (it == null) return@Observer
            RichTextParser.setupContents(this@NewEditorActivity, editor, it.subjectText, it.subjectAttachments,
                    null, null, isCreatedFromSavedInstanceState)
        })

        mEditorOptionImpl.moreMenuVisible()?.observe(this, Observer { })

        mEditorOptionImpl.coterieMode()?.observe(this, Observer { })

        // Toast and tip messages from EditorOptions; a null value shows nothing.
        mEditorOptionImpl.toastLive?.observe(this, Observer {
            ToastUtils.show(this, it ?: return@Observer)
        })

        mEditorOptionImpl.tipsLiveData?.observe(this, Observer {
            ToastUtils.show(this, it ?: return@Observer)

        })

        // Rebuilds the editor from a JSON array of JsonItem. An empty array leaves the content
        // alone. Otherwise the editor is cleared, img items without both width and height are
        // skipped, and text items are trimmed and split into lines for setContent. For example, a
        // single text item whose text is a\nb gives two setContent calls. Any parse exception is
        // swallowed.
        mEditorOptionImpl.contentJson()?.observe(this, Observer {
            LogUtils.log("收到的JSON = $it")
            try {
                val elements: JsonArray = JsonParser().parse(it).asJsonArray

                val coterieColleae: List<Companion.JsonItem> = elements.map {
                    Gson().fromJson(it, Companion.JsonItem::class.java)
                }

                if (coterieColleae.isEmpty()) return@Observer
                editor.clearContent()
                coterieColleae.forEach {
                    when (it.type) {
                        "img" -> {
                            if (it.data.width == null || it.data.height == null) return@forEach
                            editor.appendImage(FileData().apply {
                                this.width = it.data.width
                                this.height = it.data.height
                                this.fileUrl = it.data.url
                            }, false, true, false)
                        }
                        "text" -> {
                            it.data.text?.trim()?.split("\n")?.forEach {
                                editor.setContent(it, replaceTag = true)
                            }
                        }
                    }
                }
                // Refreshes the character counter after the rebuild.
                textCount.text = editor.getCharactersCount().toString()

            } catch (e: Exception) {
            }
        })
        // Called last, once every observer above is registered.
        mEditorOptionImpl.loadData()
    }

    private var hasUnsavedChanges = false

    private var askDialog: AskDialog? = null

    private var confirmAskDialog: AskDialog? = null

    private var startIndex = -1

    private var endIndex = -1

    private val textWatcher = EditTextChangeListener()

    private val keyboardListener = NewContentListener()

    /**
     * Topic mode title bar. Publish is labelled finish and runs the label and area checks of
     * fontIconClickListener, and cancel goes through cancelNewPostClick. The editor title comes
     * from titleLive at 17 sp.
     */
    private fun setupPublishMode() {
        findViewById<AppCompatTextView>(R.id.publish).text = getStringCompat(this, R.string.finish)
        findViewById<AppCompatTextView>(R.id.editor_title).text = mEditorOptionImpl.titleLive?.value
        findViewById<AppCompatTextView>(R.id.editor_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizePx(this, 17f))
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(fontIconClickListener)
        findViewById<RelativeLayout>(R.id.cancel).setOnClickListener(cancelNewPostClick)
    }

    /**
     * Im2Topic title bar: edit-post title, coterie name shown, check-in row hidden, with the same
     * publish checks as the topic editor.
     */
    private fun setupEditPostMode() {
        findViewById<AppCompatTextView>(R.id.editor_title).text = getStringCompat(this, R.string.edit_post)
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.GONE

        findViewById<EmojiAppCompatTextView>(R.id.identifier).text = mEditorOptionImpl.coterieLive?.value?.name
        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(fontIconClickListener)
        findViewById<RelativeLayout>(R.id.cancel).setOnClickListener(cancelEditPostClick)
    }

    /**
     * Check-in title bar. Publish is labelled check-in and runs the requirement checks of
     * formatClickListener. The date is hidden, the theme row gets its text, and a tap on that row
     * opens DailySubjectActivity.
     */
    private fun setupPunchMode() {
        findViewById<AppCompatTextView>(R.id.publish).text = getStringCompat(this, R.string.punch)
        findViewById<AppCompatTextView>(R.id.editor_title).text = getStringCompat(this, R.string.editor_punch_note)
        findViewById<AppCompatTextView>(R.id.editor_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizePx(this, 17f))
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvPunchThemeDate).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.tvPunchThemeText).text = getStringCompat(this, R.string.punch_today_theme)
        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(formatClickListener)
        findViewById<RelativeLayout>(R.id.cancel).setOnClickListener(cancelPunchClick)
        findViewById<RelativeLayout>(R.id.editorTitlePunch).setOnClickListener(defaultClickListener)
    }

    /**
     * Note editor title bar; publish and cancel go to the PublishClickListener and
     * cancelEditCoterieClick pair.
     */
    private fun setupEditCoterieMode() {
        findViewById<AppCompatTextView>(R.id.editor_title).text = getStringCompat(this, R.string.edit_post)
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.GONE

        findViewById<EmojiAppCompatTextView>(R.id.identifier).text = mEditorOptionImpl.coterieLive?.value?.name
        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(coterieSubmitListener)
        findViewById<RelativeLayout>(R.id.cancel).setOnClickListener(cancelEditCoterieClick)
    }

    /**
     * Check-in theme title bar: save label and visible theme row, with publish uploading through
     * atUserClickListener.
     */
    private fun setupPunchThemeMode() {
        findViewById<AppCompatTextView>(R.id.publish).text = getStringCompat(this, R.string.photo_save)
        findViewById<AppCompatTextView>(R.id.editor_title).text = getStringCompat(this, R.string.editor_punch_theme_add)
        findViewById<AppCompatTextView>(R.id.editor_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizePx(this, 17f))
        findViewById<EmojiAppCompatTextView>(R.id.identifier).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = View.VISIBLE

        findViewById<AppCompatTextView>(R.id.publish).setOnClickListener(atUserClickListener)
        findViewById<RelativeLayout>(R.id.cancel).setOnClickListener(cancelPunchThemeClick)
    }

    /**
     * Toolbar for the topic editors: icons, one listener per button, and the editor's callbacks
     * pointed at this activity. Both heading buttons share headingClickListener. It ends by
     * passing an empty string to setContent.
     */
    private fun initTopicFontMenu() {

        findViewById<AppCompatImageView>(R.id.image).background = getDrawableCompat(this, R.drawable.svg_font_image)
        findViewById<AppCompatImageView>(R.id.video).background = getDrawableCompat(this, R.drawable.svg_font_video)
        findViewById<AppCompatImageView>(R.id.audio).background = getDrawableCompat(this, R.drawable.svg_font_audio)
        findViewById<AppCompatImageView>(R.id.file).background = getDrawableCompat(this, R.drawable.svg_file)
        findViewById<AppCompatImageView>(R.id.link).background = getDrawableCompat(this, R.drawable.svg_editor_link)

        findViewById<AppCompatImageView>(R.id.font_menu_more_icon).setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_more))
        findViewById<AppCompatTextView>(R.id.font_menu_more_text).text = getStringCompat(this, R.string.more)
        
        findViewById<View>(R.id.menu_cover).setOnClickListener(coverClick)

        findViewById<View>(R.id.font_icon_container).setOnClickListener(fontMenuClickListener)
        // Start offset of the font menu; showFontMenu and hideFontMenu animate translationX from
        // wherever it stands.
        findViewById<View>(R.id.font_menu).translationX = LogUtils.getNavigationInset(this).toFloat()
        findViewById<View>(R.id.image_container).setOnClickListener(imageMenuClickListener)
        findViewById<View>(R.id.video_contain).setOnClickListener(videoUrlClickListener)
        findViewById<View>(R.id.audio_contain).setOnClickListener(audioMenuClickListener)
        findViewById<View>(R.id.file_container).setOnClickListener(fileClick)
        findViewById<View>(R.id.link_container).setOnClickListener(linkClickListener)
        findViewById<View>(R.id.more_container).setOnClickListener(moreMenuClickListener)
        findViewById<View>(R.id.h1_container).setOnClickListener(headingClickListener)
        findViewById<View>(R.id.h2_container).setOnClickListener(headingClickListener)
        findViewById<View>(R.id.gravity_container).setOnClickListener(alignListener)
        findViewById<View>(R.id.bold_container).setOnClickListener(boldClickListener)
        findViewById<View>(R.id.block_quote_container).setOnClickListener(quoteClickListener)
        findViewById<View>(R.id.paragraph_container).setOnClickListener(paragraphClickListener)

        val editor = findViewById<KoalaRichEditorView>(R.id.editor)

        editor.setOnEditTextChangedListener(this.textWatcher)
        editor.setOnNewContentListener(this.keyboardListener)

        editor.setOnImageClickListener(this)
        editor.setOnVideoClickListener(this)
        editor.setOnAudioClickListener(this)
        editor.setOnFileClickListener(this)
        editor.setOnLinkClickListener(this)
        editor.setOnHtmlVideoClickListener(this)
        editor.setOnVoteClickListener(this)
        editor.setOnGoodsClickListener(this)

        editor.setContent("")
    }

    /**
     * 编辑文本监听
     */
    private inner class EditTextChangeListener : KoalaRichEditorView.EditorCallbacks.OnEditTextChangedListener {
        /**
         * Only onSelectionChange and onContentChanged do work here; the text callbacks are
         * required by the interface.
         */
        override fun afterTextChanged(text: String, textWatcherData: TextWatcherData) = Unit
        override fun onKeyback(text: CharSequence, textWatcherData: TextWatcherData) = Unit
        override fun beforeTextChanged(text: String, start: Int, count: Int, after: Int, textWatcherData: TextWatcherData) = Unit
        override fun onTextChanged(text: String, start: Int, before: Int, count: Int, textWatcherData: TextWatcherData) = Unit

        /**
         * Editor 中选中的文字
         */
        override fun onSelectionChange(start: Int, end: Int, html: String, text: String) {
            // A collapsed or negative selection hides the font menu. Otherwise the menu opens, and
            // each button lights when its tag appears in the HTML around the selection, taken as
            // html with every occurrence of the selected text removed. Example: html <b>hi</b>
            // with text hi leaves <b></b>, which lights bold.
            with<NewEditorActivity, Unit>(this@NewEditorActivity) {
                if (start < 0 || start == end) {
                    mMenuPlaneView.toggle(false)
                } else {
                    showFontMenu()
                    mMenuPlaneView.findViewById<ImageView>(R.id.h1).setImageDrawable(
                        if (html.replace(text, "").contains("<h1>")) getDrawableCompat(this, R.drawable.svg_font_h1_active) else
                            getDrawableCompat(this, R.drawable.svg_font_h1)
                    )

                    mMenuPlaneView.findViewById<ImageView>(R.id.h2).setImageDrawable(
                        if (html.replace(text, "").contains("<h2>")) getDrawableCompat(this, R.drawable.svg_font_h2_active) else
                            getDrawableCompat(this, R.drawable.svg_font_h2)
                    )

                    mMenuPlaneView.findViewById<ImageView>(R.id.bold).setImageDrawable(
                        if (html.replace(text, "").run {
                                contains("<strong>") || contains("<b>")
                            }) getDrawableCompat(this, R.drawable.svg_font_bold_active) else
                            getDrawableCompat(this, R.drawable.svg_font_bold)
                    )

                    mMenuPlaneView.findViewById<ImageView>(R.id.italic).setImageDrawable(
                        if (html.replace(text, "").run {
                                contains("<em>")
                            }) getDrawableCompat(this, R.drawable.svg_font_italic_active) else
                            getDrawableCompat(this, R.drawable.svg_font_italic)
                    )

                    mMenuPlaneView.findViewById<ImageView>(R.id.underline).setImageDrawable(
                        if (html.replace(text, "").contains("<u>")
                        ) getDrawableCompat(this, R.drawable.svg_font_underline_active) else
                            getDrawableCompat(this, R.drawable.svg_font_underline)
                    )

                    // 选择文字时，更多按钮弹窗处理
                    when {
                        // The first match wins, in this order: quote, left, center, fav, code,
                        // del, none. Theme value 1, 2 or 3 picks the light, greenish or dark icon;
                        // any other theme value leaves the icon unchanged.
                        html.replace(text, "").run { contains("<blockquote>") } ->
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_quote_light_active))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_quote_greenish_active))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_quote_dark_active))
                                }
                            }
                        html.replace(text, "").run { contains("<left>") } ->
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_light_active))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_greenish_active))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_dark_active))
                                }
                            }
                        html.replace(text, "").run { contains("<center>") } ->
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_light_active))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_greenish_active))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_align_dark_active))
                                }
                            }
                        html.replace(text, "").run { contains("<fav>") } ->
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_fav_active))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_fav_greenish_active))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_fav_dark_active))
                                }
                            }
                        html.replace(text, "").run { contains("<code>") }
                        -> when (editorBackgroundTheme) {
                            1 -> {
                                moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_code_active))
                            }
                            2 -> {
                                moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_code_greenish_active))
                            }
                            3 -> {
                                moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_editor_code_dark_active))
                            }
                        }

                        // Strikethrough lights the generic more icon.
                        html.replace(text, "").run { contains("<del>") } ->
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_active))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_greenish_active))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_dark_active))
                                }
                            }
                        else -> {
                            when (editorBackgroundTheme) {
                                1 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_light))
                                }
                                2 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_greenish))
                                }
                                3 -> {
                                    moreIcon.setImageDrawable(getDrawableCompat(this, R.drawable.svg_font_more_dark))
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Each content change updates the counter and the publish button through updateCharCount.
         */
        override fun onContentChanged(text: String, textWatcherData: TextWatcherData) {
            updateCharCount()
        }
    }

    /**
     * Insert hooks for the editor. atMax returns Int.MAX_VALUE, so there is no cap. Vote, goods,
     * file and link inserts go to the EditorView's inject methods, and topic inserts carry the
     * current topicLive value.
     */
    private inner class NewContentListener : KoalaRichEditorView.EditorCallbacks.OnNewContentListener {
        override fun atMax(): Int {
            return Int.MAX_VALUE
        }

        override fun addVoteInsertClickListener(editor: EditorView) = editor.injectVote()
        override fun addGoodsInsertClickListener(editor: EditorView) = editor.injectGoods()
        override fun addFilesInsertClickListener(editor: EditorView) = editor.injectFile()
        override fun addLinkInsertClickListener(editor: EditorView) = editor.injectLink()
        override fun addTopicInsertClickListener(editor: EditorView) {
            editor.injectTopic(mEditorOptionImpl.topicLive?.value)
        }
    }

    /**
     * Note editor layout. Tips, the font menu and the font button are hidden, and the character
     * counter is shown. Video, file, link, more and audio are hidden, and image shows only when
     * imageEnabled() is true. The editor is made non-editable, filled from content(), and focused
     * on its last edited field; the limit label shows maxTextCount, defaulting to 8000.
     */
    private fun setupFontMenu() {
        val editor = findViewById<KoalaRichEditorView>(ViewIds.editor)
        findViewById<AppCompatTextView>(ViewIds.tips).setVisible(false)
        findViewById<LinearLayout>(ViewIds.font_menu).setVisible(false)
        findViewById<LinearLayout>(ViewIds.font_icon_container).setVisible(false)
        findViewById<FrameLayout>(ViewIds.textCountLayout).setVisible(true)
        findViewById<LinearLayout>(ViewIds.video_contain).setShown(false)
        findViewById<LinearLayout>(ViewIds.file_container).setShown(false)
        findViewById<LinearLayout>(ViewIds.link_container).setShown(false)
        findViewById<LinearLayout>(ViewIds.more_container).setShown(false)
        findViewById<LinearLayout>(ViewIds.audio_contain).setShown(false)
        findViewById<LinearLayout>(ViewIds.image_container).setShown(mEditorOptionImpl.imageEnabled()?.value ?: false)

        findViewById<AppCompatImageView>(ViewIds.image).background = drawableOf(this, R.drawable.svg_font_image)
        findViewById<AppCompatImageView>(ViewIds.video).background = drawableOf(this, R.drawable.svg_font_video)
        findViewById<AppCompatImageView>(ViewIds.score_audio).background = drawableOf(this, R.drawable.svg_font_audio)
        findViewById<AppCompatImageView>(ViewIds.file).background = drawableOf(this, R.drawable.svg_file)
        findViewById<AppCompatImageView>(ViewIds.link).background = drawableOf(this, R.drawable.svg_editor_link)

        findViewById<LinearLayout>(ViewIds.more_container).visibility = View.GONE

        findViewById<View>(ViewIds.menu_cover).setOnClickListener(coverClick)

        findViewById<LinearLayout>(ViewIds.font_icon_container).setOnClickListener(fontMenuClickListener)

        findViewById<LinearLayout>(ViewIds.font_menu).translationX = screenWidth(this).toFloat()

        findViewById<LinearLayout>(ViewIds.image_container).setOnClickListener(imageMenuClickListener)

        findViewById<LinearLayout>(ViewIds.video_contain).setOnClickListener(videoUrlClickListener)

        findViewById<LinearLayout>(ViewIds.file_container).setOnClickListener(fileClick)

        findViewById<LinearLayout>(ViewIds.link_container).setOnClickListener(linkClickListener)

        findViewById<LinearLayout>(ViewIds.more_container).setOnClickListener(moreMenuClickListener)

        findViewById<LinearLayout>(ViewIds.h1_container).setOnClickListener(headingClickListener)

        findViewById<LinearLayout>(ViewIds.h2_container).setOnClickListener(headingClickListener)

        findViewById<LinearLayout>(ViewIds.gravity_container).setOnClickListener(alignListener)

        findViewById<LinearLayout>(ViewIds.bold_container).setOnClickListener(boldClickListener)

        findViewById<LinearLayout>(ViewIds.block_quote_container).setOnClickListener(quoteClickListener)

        findViewById<LinearLayout>(ViewIds.paragraph_container).setOnClickListener(paragraphClickListener)

        editor.setOnEditTextChangedListener(textWatcher)
        editor.setOnNewContentListener(keyboardListener)

        editor.setEditable(false)
        editor.setOnImageClickListener(this@NewEditorActivity)
        editor.setOnVideoClickListener(this@NewEditorActivity)
        editor.setOnAudioClickListener(this@NewEditorActivity)
        editor.setOnFileClickListener(this@NewEditorActivity)
        editor.setOnLinkClickListener(this@NewEditorActivity)

        editor.setContent(mEditorOptionImpl.content()?.value ?: "")

        editor.recentFocusEdit?.requestFocus()

        findViewById<AppCompatTextView>(ViewIds.editorMaxTextCount).text = String.format(stringOf(this@NewEditorActivity, R.string.max_x), mEditorOptionImpl.maxTextCount()?.value ?: 8000)
    }

    /**
     * More grid with an album cell and an attachment cell, the latter enabled only when the
     * options hold no attachment and the editor no vote. A vote cell is added only for the
     * coterie's lord or an open mall. The grid starts hidden, and the toolbar and more icons are
     * tinted with themeColor.
     */
    private fun setupMoreMenu() {
        findViewById<RecyclerView>(ViewIds.recycleMore).bindGrid(4, arrayListOf<RecycleGridItem>().apply {
            add(imageGrid)
            add(attachmentGrid.apply {
                layoutParams.enabled = mEditorOptionImpl.attachment()?.value.isNullOrEmpty() && !hasVote()
            })
            CoterieStore.getCoterie(mEditorOptionImpl.coterieLive?.value?.identifier ?: "").let {
                if (it?.me?.isLord == true || it?.isOpenMall == true) {
                    add(voteGrid)
                }
            }
        }, bottomDecoration, moreGridClickListener)

        findViewById<RecyclerView>(ViewIds.recycleMore).visibility = View.GONE

        findViewById<AppCompatImageView>(ViewIds.h1).setColorFilter(themeColor)
        findViewById<AppCompatImageView>(ViewIds.h2).setColorFilter(themeColor)
        findViewById<AppCompatImageView>(ViewIds.gravity).setColorFilter(themeColor)
        findViewById<AppCompatImageView>(ViewIds.bold).setColorFilter(themeColor)
        findViewById<AppCompatImageView>(ViewIds.block_quote).setColorFilter(themeColor)
        findViewById<AppCompatImageView>(ViewIds.paragraph).setColorFilter(themeColor)
        findViewById<AppCompatImageView>(ViewIds.font_menu_more_icon).setColorFilter(themeColor)
    }

    // 选择性内容编辑
    private fun setupSelectChoiceMenu() {
        // Check-in toolbar: the same buttons as the topic one, audio included, with the editor
        // hint set to a fixed string.
        val editor = findViewById<KoalaRichEditorView>(ViewIds.editor)
        findViewById<AppCompatImageView>(ViewIds.image).background = drawableOf(this, R.drawable.svg_font_image)
        findViewById<AppCompatImageView>(ViewIds.video).background = drawableOf(this, R.drawable.svg_font_video)
        findViewById<AppCompatImageView>(ViewIds.audio).background = drawableOf(this, R.drawable.svg_font_audio)
        findViewById<AppCompatImageView>(ViewIds.file).background = drawableOf(this, R.drawable.svg_file)
        findViewById<AppCompatImageView>(ViewIds.link).background = drawableOf(this, R.drawable.svg_editor_link)

        // INVISIBLE keeps the more button's space in the row while hiding it.
        findViewById<LinearLayout>(ViewIds.more_container).visibility = View.INVISIBLE

        findViewById<View>(ViewIds.menu_cover).setOnClickListener(coverClick)

        findViewById<LinearLayout>(ViewIds.font_icon_container).setOnClickListener(fontMenuClickListener)

        findViewById<LinearLayout>(ViewIds.font_menu).translationX = screenWidth(this).toFloat()

        findViewById<LinearLayout>(ViewIds.image_container).setOnClickListener(imageMenuClickListener)

        findViewById<LinearLayout>(ViewIds.video_contain).setOnClickListener(videoUrlClickListener)

        findViewById<LinearLayout>(ViewIds.audio_contain).setOnClickListener(audioMenuClickListener)

        findViewById<LinearLayout>(ViewIds.file_container).setOnClickListener(fileClick)

        findViewById<LinearLayout>(ViewIds.link_container).setOnClickListener(linkClickListener)

        findViewById<LinearLayout>(ViewIds.more_container).setOnClickListener(moreMenuClickListener)

        findViewById<LinearLayout>(ViewIds.h1_container).setOnClickListener(headingClickListener)

        findViewById<LinearLayout>(ViewIds.h2_container).setOnClickListener(headingClickListener)

        findViewById<LinearLayout>(ViewIds.gravity_container).setOnClickListener(alignListener)

        findViewById<LinearLayout>(ViewIds.bold_container).setOnClickListener(boldClickListener)

        findViewById<LinearLayout>(ViewIds.block_quote_container).setOnClickListener(quoteClickListener)

        findViewById<LinearLayout>(ViewIds.paragraph_container).setOnClickListener(paragraphClickListener)

        editor.setOnEditTextChangedListener(textWatcher)
        editor.setOnNewContentListener(keyboardListener)

        editor.setOnImageClickListener(this@NewEditorActivity)
        editor.setOnVideoClickListener(this@NewEditorActivity)
        editor.setOnAudioClickListener(this@NewEditorActivity)
        editor.setOnFileClickListener(this@NewEditorActivity)
        editor.setOnLinkClickListener(this@NewEditorActivity)
        editor.setOnHtmlVideoClickListener(this@NewEditorActivity)

        // The empty editor's hint is a fixed string resource (the note is the user's to write).
        editor.editorHint = stringOf(this, R.string.select_choice)
    }

    // @人选择
    private fun setupAtMenu() {
        // Check-in theme toolbar. The more button becomes a mention button (svg_font_at with
        // atClickListener), and the ext data goes to the editor with extChangeListener. The editor
        // starts with the theme hint string as its content.
        val editor = findViewById<KoalaRichEditorView>(ViewIds.editor)
        findViewById<AppCompatImageView>(ViewIds.image).background = drawableOf(this, R.drawable.svg_font_image)
        findViewById<AppCompatImageView>(ViewIds.video).background = drawableOf(this, R.drawable.svg_font_video)
        findViewById<AppCompatImageView>(ViewIds.audio).background = drawableOf(this, R.drawable.svg_font_audio)
        findViewById<AppCompatImageView>(ViewIds.file).background = drawableOf(this, R.drawable.svg_file)
        findViewById<AppCompatImageView>(ViewIds.link).background = drawableOf(this, R.drawable.svg_editor_link)

        // The more icon and text are replaced with the mention icon and label.
        findViewById<AppCompatImageView>(ViewIds.font_menu_more_icon).setImageDrawable(drawableOf(this, R.drawable.svg_font_at))
        findViewById<AppCompatTextView>(ViewIds.font_menu_more_text).text = stringOf(this, R.string.mentioned)

        findViewById<View>(ViewIds.menu_cover).setOnClickListener(coverClick)

        findViewById<LinearLayout>(ViewIds.font_icon_container).setOnClickListener(fontMenuClickListener)

        findViewById<LinearLayout>(ViewIds.font_menu).translationX = screenWidth(this).toFloat()

        findViewById<LinearLayout>(ViewIds.image_container).setOnClickListener(imageMenuClickListener)

        findViewById<LinearLayout>(ViewIds.video_contain).setOnClickListener(videoUrlClickListener)

        findViewById<LinearLayout>(ViewIds.audio_contain).setOnClickListener(audioMenuClickListener)

        findViewById<LinearLayout>(ViewIds.file_container).setOnClickListener(fileClick)

        findViewById<LinearLayout>(ViewIds.link_container).setOnClickListener(linkClickListener)

        findViewById<LinearLayout>(ViewIds.more_container).setOnClickListener(atClickListener)

        findViewById<LinearLayout>(ViewIds.h1_container).setOnClickListener(headingClickListener)

        findViewById<LinearLayout>(ViewIds.h2_container).setOnClickListener(headingClickListener)

        findViewById<LinearLayout>(ViewIds.gravity_container).setOnClickListener(alignListener)

        findViewById<LinearLayout>(ViewIds.bold_container).setOnClickListener(boldClickListener)

        findViewById<LinearLayout>(ViewIds.block_quote_container).setOnClickListener(quoteClickListener)

        findViewById<LinearLayout>(ViewIds.paragraph_container).setOnClickListener(paragraphClickListener)

        editor.setOnEditTextChangedListener(textWatcher)
        editor.setOnNewContentListener(keyboardListener)

        editor.setOnImageClickListener(this@NewEditorActivity)
        editor.setOnVideoClickListener(this@NewEditorActivity)
        editor.setOnAudioClickListener(this@NewEditorActivity)
        editor.setOnFileClickListener(this@NewEditorActivity)
        editor.setOnLinkClickListener(this@NewEditorActivity)
        editor.setExtData(mEditorOptionImpl.typeEditorExtModel()?.value?.extData, extChangeListener, focusChangeListener)

        editor.setContent(stringOf(this, R.string.editor_punch_theme_hint))
    }

    /**
     * Sets up the check-in theme date row from the ext model: the date text, the publish label
     * (publish for today, save otherwise), and draftDate. Tips come from the server save flag when
     * there is a subject id and no topic id yet, and from the date alone when there is no subject
     * id; with a subject id while editing an existing topic, no tips are set here. The row then
     * opens the date picker.
     */
    private fun bindPunchTheme(typeEditorExtModel: TypeEditorExtModel?) {
        // 初始化根据日期判断
        typeEditorExtModel?.run {

            val date = punchDate
            val title = findViewById<AppCompatTextView>(R.id.tvPunchThemeDate)
            title.text = punchDate

            if (punchDate == DateUtils.formatDate(System.currentTimeMillis())) {
                findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.publish)
            } else {
                findViewById<AppCompatTextView>(R.id.publish).text = resString(R.string.photo_save)
            }

            // A null punchDate throws here, as do the identifier lookups below when coterieLive is
            // empty.
            draftDate = DateUtils.parseDate(date ?: throw NullPointerException())

            if (subjectId.isNotEmpty()) {
                if (mEditorOptionImpl.topicIdLive?.value.isNullOrEmpty()) {
                    val subscription =
                            PunchReq
                                    .getSubjectFlag(mEditorOptionImpl.coterieLive?.value?.identifier
                                            ?: throw NullPointerException(), subjectId, date)
                                    .compose(RequestHelper.applySchedulers())
                                    .compose(RequestHelper.handleError(mEditorOptionImpl.coterieLive?.value?.identifier
                                            ?: throw NullPointerException()))
                                    .subscribe({ json ->
                                        applySaveFlag(json, DateUtils.parseDate(punchDate!!) ?: Date(), this)
                                    }, {
                                        refreshExtTips(DateUtils.parseDate(punchDate!!) ?: Date(), this)
                                    })
                    // Ties the request's subscription to this activity's lifecycle.
                    RequestHelper.bindLifecycle(subscription, this@NewEditorActivity)
                }
            } else {
                val draftDate = draftDate ?: throw NullPointerException()
                refreshExtTips(draftDate, this)
            }
        }

        // 绑定Punch主题点击事件
        findViewById<RelativeLayout>(R.id.editorTitlePunch).setOnClickListener {
            // The picker is shown only once it has been built at the end of this method; the
            // keyboard is hidden first.
            timePicker?.let {
                hideKeyboard()
                it.show()
            }
        }

        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        // Calendar months count from 0, so month 0 here is January; these two calls set the
        // picker's lower and upper bounds.
        startDate.set(2018, 0, 1)
        val endDate = Calendar.getInstance()
        endDate.set(2222, 0, 1)

        // A picked day only updates draftDate and the tips; unlike PublishDateListener, this
        // callback leaves the publish label and the date text as they are.
        timePicker = TimePickerBuilder(this, DatePickListener { date, _ ->
            draftDate = date
            typeEditorExtModel?.let { refreshExtTips(date, it) }
        })
                .setLayoutRes(R.layout.pickerview_custom_time, CustomLayoutListener { customeView ->
                    val finshTime = customeView.findViewById<View>(R.id.tv_finish) as TextView
                    val cancelTime = customeView.findViewById<View>(R.id.tv_cancel) as TextView

                    // The custom layout's finish button reports the current wheel value through
                    // returnData before closing.
                    finshTime.setOnClickListener {
                        timePicker?.run {
                            returnData()
                            dismiss()
                        }
                    }
                    cancelTime.setOnClickListener {
                        timePicker?.run {
                            dismiss()
                        }
                    }
                })
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .setLabel("", "", "", "", "", "")
                .setDividerColor(resColor(R.color.colorLineBg))
                .setTextColorCenter(resColor(R.color.colorTitleTextLevel2))
                .setTextColorOut(resColor(R.color.colorTitleTextLevel2))
                .setBgColor(resColor(R.color.colorCardBgLevel1))
                .setTitleColor(resColor(R.color.colorTitleTextLevel2))
                .setContentTextSize(20)
                .setLineSpacingMultiplier(1.6f)
                .setDate(selectedDate)
                .setRangeDate(startDate, endDate)
                .isCenterLabel(false)
                .build()

        // The back key does not close the picker.
        timePicker?.setKeyBackCancelable(false)
    }

    /**
     * 保存标识比较当前时间
     */
    private fun applySaveFlag(json: JsonObject, draftDate: Date, extModel: TypeEditorExtModel) {
        // Shows tips from the server's save flag. A true saveflag, or a missing saveflag key,
        // falls back to the date tips in refreshExtTips; false shows the second warning tip in
        // amber and clears isDraftLoaded.
        if (json.has("saveflag")) {
            val saveFlag = json.get("saveflag")
            if(saveFlag.asBoolean) {
                refreshExtTips(draftDate, extModel)
            } else {
                isDraftLoaded = false
                val lowestImageTips: SpannableString = SpannableString(resString(R.string.editor_punch_theme_tips_02))
                val draw = resDrawable(R.drawable.svg_punch_theme_tips_02)
                draw.setBounds(0, 0, dp2px(18f), dp2px(13f))
                // The drawable, 18 by 13 dp, replaces the first character of the tip text.
                val imageSpan = OffsetImageSpan(draw, 17)
                lowestImageTips.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).setTextColor(resColor(R.color.color_FFC105))
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips)
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).text = lowestImageTips
            }
        } else {
            refreshExtTips(draftDate, extModel)
        }
    }

    /**
     * 比较当前时间
     */
    private fun refreshExtTips(draftDate: Date, extModel: TypeEditorExtModel) {
        // Compares the chosen day with today through their formatDate strings and compareTo, so it
        // relies on formatDate producing strings that sort like dates. Past days get the first
        // warning tip. Later days get the fourth warning when endDate is set and earlier than the
        // day, and otherwise the third tip in the assist colour. Today hides the tips, and the
        // publish button is re-checked at the end.
        when {
            DateUtils.formatDate(System.currentTimeMillis())
                    .compareTo(DateUtils.formatDate(draftDate)) > 0 -> {
                // 草稿日期小于
                isDraftLoaded = false
                val lowestImageTips: SpannableString = SpannableString(resString(R.string.editor_punch_theme_tips_01))
                val draw = resDrawable(R.drawable.svg_punch_theme_tips_02)
                draw.setBounds(0, 0, dp2px(18f), dp2px(13f))
                val imageSpan = OffsetImageSpan(draw, 17)
                lowestImageTips.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).setTextColor(resColor(R.color.color_FFC105))
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips)
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).text = lowestImageTips
            }
            DateUtils.formatDate(draftDate)
                    .compareTo(DateUtils.formatDate(System.currentTimeMillis())) > 0 -> {

                // 草稿日期大于
                var lowestImageTips: SpannableString

                if (extModel.endDate.isNotEmpty()
                        && extModel.endDate.compareTo(DateUtils.formatDate(draftDate)) < 0
                ) {
                    isDraftLoaded = false
                    lowestImageTips = SpannableString(resString(R.string.editor_punch_theme_tips_04))
                    val draw = resDrawable(R.drawable.svg_punch_theme_tips_02)
                    draw.setBounds(0, 0, dp2px(18f), dp2px(13f))
                    val imageSpan = OffsetImageSpan(draw, 17)
                    lowestImageTips.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    findViewById<AppCompatTextView>(R.id.tvTitleExtTips).setTextColor(resColor(R.color.color_FFC105))
                    findViewById<AppCompatTextView>(R.id.tvTitleExtTips)
                            .setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
                } else {
                    isDraftLoaded = true
                    lowestImageTips = SpannableString(resString(R.string.editor_punch_theme_tips_03))
                    val draw = resDrawable(R.drawable.svg_punch_theme_tips_01)
                    draw.setBounds(0, 0, dp2px(18f), dp2px(13f))
                    val imageSpan = OffsetImageSpan(draw, 17)
                    lowestImageTips.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    findViewById<AppCompatTextView>(R.id.tvTitleExtTips).setTextColor(resColor(R.color.colorAssistText))
                    findViewById<AppCompatTextView>(R.id.tvTitleExtTips)
                            .setTextSize(TypedValue.COMPLEX_UNIT_PX, dp2px(13f).toFloat())
                }

                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).text = lowestImageTips
            }
            else -> {
                isDraftLoaded = true
                findViewById<AppCompatTextView>(R.id.tvTitleExtTips).visibility = View.GONE
            }
        }
        refreshPublishState()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Runs after super.finish(), since overridePendingTransition must follow finish to set the
     * exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    /**
     * Saves the editor into the outgoing state only for new content, meaning no topic id;
     * dealRelativeOptionWithImpl restores it through restoreState. Because the upload Observable
     * is passed, the walk of the editor happens only if saveState subscribes to it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtils.log("NewEditorActivity", "save topic to editor")
        val topicId = mEditorOptionImpl.topicIdLive?.value

        if (null == topicId) {
            mEditorOptionImpl.apply {
                saveState(prepareUploadData(), outState)
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        LogUtils.log("NewEditorActivity", "restore topic to editor")
    }

    override fun onBackPressed() {
        // Back closes one layer at a time: expanded labels, font menu, more grid, option panel,
        // and only then the screen. With content present (enabled false), onCloseClick offers the
        // draft dialogs; an empty editor closes directly.
        if (recycle_labels.layoutManager is FlowLayoutManager) {
            toggleLabelLayout()
        } else if (isFontMenuShown) {
            hideFontMenu()
        } else if (findViewById<RecyclerView>(R.id.recycleMore).isShown) {
            moreMenuClickListener.onClick(findViewById(R.id.recycleMore))
        } else if (mEditorOptionImpl.optionPanelVisible()?.value == true) {
            notifyEditorOption()
        } else {
            // Unsaved changes ask for confirmation instead of closing directly: keep or drop the draft.
            if (!enabled) {
                onCloseClick()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Teardown order: loading off, capture file deleted, drafts cleared, and dialogs dismissed
     * allowing state loss, since the state may already be saved. Then the editor is released and
     * the view hierarchy replaced with an empty layout before super.onDestroy().
     */
    override fun onDestroy() {
        // 在onDestroy中关闭Loading
        showLoading(false)
        deleteCaptureFile()
        DraftManager.clear()
        dismissAllDialogs()
        findViewById<KoalaRichEditorView>(R.id.editor)?.release()
        // 清空View hierarchy
        setContentView(R.layout.layout_null)
        super.onDestroy()
    }

    /**
     * Index of the tapped web-video card, read by its menu and by the parse result.
     */
    private var htmlVideoIndex = -1

    /**
     * Text link span being edited; editorListener.onLinkClick sets it, and the link result clears
     * it after applying it.
     */
    private var editTextCallback : KoalaEditTextView.Spans.LinkSpan? = null

    /**
     * Shared player instance; this activity is registered as its play callback on first read.
     */
    private val audioPlayer by lazy {
        com.renrorel.coterie.ui.media.audio.AudioController2.getInstance().apply {
            addPlayCallback(this@NewEditorActivity)
        }
    }

    /**
     * Label adapter for recycle_labels; initLabel registers its cell types and attaches it.
     */
    private val mediaAdapter: MoreAdapter by lazy {
        MoreAdapter()
    }

    /**
     * Picture and video results are taken whenever data is present; every other request also needs
     * RESULT_OK. Where insertFlag applies, keepFocus is its negation.
     */
    override fun onActivityResult(requestCode: Int, sbCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, sbCode, data)
        LogUtils.log("NewEditorActivity", "onActivityResult requestCode = $requestCode sbCode = $sbCode")
        // 拿到图片选择器返回的 paths
        val f = PhotoPicker.photoRequestCode
        if (requestCode == f) {
            data?.let {
                // A cast without a type check; an extra of another type would throw.
                val uris = it.getSerializableExtra(PhotoPicker.photosKey) as ArrayList<String>?
                val r = it.getBooleanExtra(PhotoPicker.originalKey, false)
                if (uris != null) {
                    val isLastValue = mEditorOptionImpl.insertFlag()?.value ?: false
                    addImages(uris, r, !isLastValue)
                }
            }
        } else if (requestCode == PhotoPicker.videoRequestCode) {
            data?.let {
                val videoPath = it.getSerializableExtra(PhotoPicker.videosKey)
                if (videoPath !is ArrayList<*>) {
                    return
                }
                videoPath.let {
                    // Only the last video may keep focus: three videos with insertFlag false get
                    // keepFocus false, false, true.
                    for (index in 0 until videoPath.size) {
                        val item = videoPath[index] as VideoBean
                        val isLast = if (index == videoPath.size - 1)
                            !(mEditorOptionImpl.insertFlag()?.value ?: false)
                        else false
                        addVideo(item, isLast)
                    }
                }
            }
        } else if (sbCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.audioRequestCode) {
                audioRecordDialog.handleActivityResult(data)
            } else if (requestCode == RequestCodes.code21) {
                // 拿到图片的路径
                val path = File(LogUtils.getCacheDir(this), draftText).absolutePath
                if (path.isEmpty()) {
                    return
                }

                val isLastValue = mEditorOptionImpl.insertFlag()?.value ?: false
                onImageSelected(path, keepFocus = !isLastValue)
            } else if (requestCode == RequestCodes.code19) {
                // 拿到文件的路径
                data?.let {
                    val uri = it.data

                    val filePath = LogUtils.getPathFromUri(this, uri)

                    if (filePath.isNullOrEmpty()) {
                        return
                    }

                    val isLastValue = mEditorOptionImpl.insertFlag()?.value ?: false
                    onFileSelected(filePath, !isLastValue)
                }
            } else if (requestCode == RequestCodes.SELECT_LABEL) {
                // 拿到label
                if (data != null) {
                    // In both branches the add-label cell's counter is then set to the number of
                    // clicked labels, and that cell is refreshed, provided it sits past position
                    // 0. Without doubleSelect, the returned label is marked clicked and the list
                    // scrolls back to the top.
                    val doubleSelect = data.getBooleanExtra(IntentKeys.Keys.doubleSelectKey, false)
                    val label = data.getSerializableExtra(IntentKeys.Keys.resultKey)
                    if (label != null) {
                        when (label) {
                            is Label -> {
                                if (doubleSelect) {
                                    // remove the labels with the same id
                                    val innerData = mediaAdapter.a().filter { (it as? Label)?.id == label.id }
                                    if (innerData.isNotEmpty()) {
                                        innerData.forEach {
                                            mediaAdapter.c(it)
                                        }
                                    }
                                    // refresh add label
                                    var clickCount = mediaAdapter.a().count { it is Label && (it as Label).isClicked }
                                    val index = mediaAdapter.a().indexOfLast { it is AddLabelModel }
                                    if (index > 0) {
                                        val labelModel = mediaAdapter.a()[index] as? AddLabelModel
                                        labelModel?.let {
                                            it.count = clickCount
                                        }
                                        mediaAdapter.notifyItemChanged(index, clickCount)
                                    }
                                } else {
                                    val innerData = mediaAdapter.a().filter { (it as? Label)?.id == label.id }
                                    if (innerData.isNotEmpty()) {
                                        innerData.forEach {
                                            mediaAdapter.c(it)
                                        }
                                    }
                                    label.isClicked = true
                                    mediaAdapter.a(0, label)

                                    var clickCount = mediaAdapter.a().count { it is Label && (it as Label).isClicked }
                                    val index = mediaAdapter.a().indexOfLast { it is AddLabelModel }
                                    if (index > 0) {
                                        val labelModel = mediaAdapter.a()[index] as? AddLabelModel
                                        labelModel?.let {
                                            it.count = clickCount
                                        }
                                        mediaAdapter.notifyItemChanged(index, clickCount)
                                    }
                                    findViewById<RecyclerView>(R.id.recycle_labels).scrollToPosition(0)
                                }
                            }
                        }
                    }
                }

                // Posted, so the editor click runs after this result handling has returned.
                findViewById<KoalaRichEditorView>(R.id.editor).post {
                    findViewById<KoalaRichEditorView>(R.id.editor).performClick()
                }
            } else if (requestCode == RequestCodes.code41) {
                if (data != null) {
                    // 拿到user
                    val user = data.getSerializableExtra(IntentKeys.Keys.resultKey)
                    if (user != null) {
                        when (user) {
                            is UserInfo -> {
                                // The mention text is the nickname followed by a space; a null
                                // user id becomes an empty string.
                                findViewById<KoalaRichEditorView>(R.id.editor).insertMention( MentionInfo(user.id.orEmpty(),
                                    "${user.nickname} "
                                ))
                            }
                        }
                    }
                }
            } else if (requestCode == RequestCodes.Codes.restoreRequestCode()) {
                // showConfirm true, which is also the default, clears and refreshes the editor;
                // false closes the screen.
                data?.let {
                    val showConfirm = it.getBooleanExtra(IntentKeys.Keys.showConfirmKey, true)
                    if (showConfirm) {
                        findViewById<KoalaRichEditorView>(R.id.editor).clear()
                        findViewById<KoalaRichEditorView>(R.id.editor).refresh()
                    } else {
                        this.finish()
                    }
                }
            } else if (requestCode == RequestCodes.parseHtmlRequestCode) {
                /*
                 * 视频 解析
                 */
                val data = data?.getSerializableExtra("parseHtml") as? ParseHtmlVideoResponse
                if (data != null) {
                    // A web-video card at htmlVideoIndex is rebound with the parsed link;
                    // otherwise the parsed video is inserted as a new card.
                    val currentView = findViewById<KoalaRichEditorView>(R.id.editor).getViewAt(htmlVideoIndex)
                    if (currentView is KoalaHtmlVideoView) {
                        val link = LinkData()
                        link.setVideoUrl(data.videoUrl())
                        link.setTitle(data.title())
                        link.setCover(data.cover())
                        currentView.bindLinkData(link)
                    } else {
                        addParsedVideoLink(data, true)
                    }
                }
            } else if (requestCode == RequestCodes.voteRequestCode) {
                val response = data?.getSerializableExtra("vote") as? Vote
                if (response == null) return

                LogUtils.log("添加投票返回成功 response = $response")
                // Votes follow the same rule: an edited vote rebinds the block at voteIndex, and a
                // new one is inserted.
                val currentView = findViewById<KoalaRichEditorView>(R.id.editor).getViewAt(voteIndex)
                if (currentView is KoalaVoteView) {
                    currentView.bindData(response)
                } else {
                    findViewById<KoalaRichEditorView>(R.id.editor).insertVote(response)
                }
            } else if (requestCode == RequestCodes.originatePunch) {
                // A check-in that was created (cancelKey false) makes EditorOptions reload through
                // onRequestResult(0).
                if (data?.getBooleanExtra(IntentKeys.cancelKey, true) == false) mEditorOptionImpl.onRequestResult(0)
            } else if (requestCode == 73) {
                // Results of request 73 carry goods to insert.
                addGoods(data)
            } else if (requestCode == 82) {
                val response =
                    (data?.getSerializableExtra("goods_info")) as? GoodsInfo
                        ?: return

                LogUtils.log("编辑商品返回成功 response = $response")
                // The edited goods replace the data of the block at goodsIndex; if that block is
                // not a goods block, nothing changes.
                val currentView = findViewById<KoalaRichEditorView>(R.id.editor).getViewAt(goodsIndex)
                if (currentView is KoalaGoodsView) {
                    currentView.bindData(response)
                }
            } else if (requestCode == RequestCodes.linkRequestCode) {
                // The link page may answer with goods info. The goods are then inserted, or
                // refused at the limit, and the link steps are skipped.
                if (addGoods(data)) {
                    return
                }

                val linkUrl = data?.getStringExtra("link_url")
                val descUrl = data?.getStringExtra("link_desc")

                // An edited inline link span comes first: its URL and text are updated in the
                // focused field, and the span reference is dropped.
                val editTextCallbackCopy = editTextCallback
                if (editTextCallbackCopy != null) {
                    val editTextView = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView
                    if (editTextView is KoalaEditTextView) {
                        editTextView.updateLink(editTextCallbackCopy, linkUrl.orEmpty(), descUrl.orEmpty())
                    }

                    editTextCallback = null
                } else {
                    // not empty deal with link
                    if (!linkUrl.isNullOrEmpty()) {
                        // A non-empty URL rebinds the card at linkIndex, or turns the saved
                        // selection into a link; when no text field has focus, it is inserted as a
                        // new link card.
                        val currentView = findViewById<KoalaRichEditorView>(R.id.editor).getViewAt(linkIndex)

                        if (currentView is KoalaLinkView) {
                            currentView.bindLinkData(LinkData(url = linkUrl, title = descUrl))
                        } else {
                            val editTextView = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView
                            if (editTextView is KoalaEditTextView) {
                                editTextView.selectRange(selectionRange.first, selectionRange.second)
                                editTextView.setSelectionUrlSpan(LinkData(url =  linkUrl, descri = descUrl))
                                selectionRange = Pair(-1, -1)
                            } else {
                                onLinkSelected(linkUrl, descUrl.orEmpty())
                            }
                        }
                    } else {
                        // An empty URL only restores the saved selection.
                        val editTextView = findViewById<KoalaRichEditorView>(R.id.editor).currentFocusView

                        if (editTextView is KoalaEditTextView) {
                            editTextView.selectRange(selectionRange.first, selectionRange.second)
                        }

                        selectionRange = Pair(-1, -1)
                    }
                }
            }
        }
    }

    // returns true when the result carried goods info
    private fun addGoods(intent: Intent?): Boolean {
        val response = intent?.getSerializableExtra("goods_info") as? GoodsInfo
        if (response != null) {
            LogUtils.log("添加商品返回成功 response = $response")
            if (findViewById<KoalaRichEditorView>(R.id.editor).isGoodsLimitReached()) {
                ToastUtils.show(stringOf(this, R.string.add_goods_limit))
                return true
            }
            findViewById<KoalaRichEditorView>(R.id.editor).insertGoods(response)
            refreshPublishState()
            return true
        }
        return false
    }

    private var pendingIndex = -1

    private val labelItemDecoration: RecyclerView.ItemDecoration get() = itemDecoration

    // the wrapping layout spaces its labels itself
    private val gridItemDecoration = object : RecyclerView.ItemDecoration() {}

    /**
     * Closes the first bottom panel that is currently shown.
     */
    fun hideBottomPanels() {
        if (isFontMenuShown) {
            hideFontMenu()
        } else if (findViewById<RecyclerView>(R.id.recycleMore).isShown) {
            moreMenuClickListener.onClick(findViewById(R.id.recycleMore))
        } else if (mEditorOptionImpl.showEmojiPanel?.value == true) {
            // The emoji panel is closed by writing false to showEmojiPanel.
            mEditorOptionImpl.showEmojiPanel?.value = false
        } else if (mEditorOptionImpl.showColorPanel?.value == true) {
            hideFontMenu()
        } else if (recycle_labels.layoutManager is FlowLayoutManager) {
            toggleLabelLayout()
        }
    }

    /**
     * Sets up the label list. The limit is written to the static AbsEditorActivity.maxCount,
     * shared by every editor that reads it. LabelViewType cells get labelClickListener and the
     * coterie identifier, and AddLabelViewType cells get addLabelClickListener. The arrow row
     * toggles the layout.
     */
    private fun initLabel(limit: Int = 5) {
        AbsEditorActivity.maxCount = limit
        toggleLabelLayout()
        mediaAdapter.apply {
            a(
                LabelViewType::class.java,
                labelClickListener,
                mapOf("identifier" to (mEditorOptionImpl.coterieLive?.value?.identifier ?: ""))
            )
            a(AddLabelViewType::class.java, addLabelClickListener)
            attachTo(recycle_labels)
        }
        labelUpLayout.setOnClickListener { toggleLabelLayout() }
    }

    // Switches the label list between the single-row and the wrapping layout.
    private fun toggleLabelLayout() {
        // Switches from the row to the wrapping layout: at most 5.5 lines, 10 dp spacing both
        // ways, the arrow at 0° and 13 dp end padding. The decorations are swapped together with
        // the layout, so the row's edge spacing is never added on top of the flow spacing.
        if (recycle_labels.layoutManager is LinearLayoutManager) {
            recycleLabelLayout.setPadding(0, 0, dpToPx(13f), 0)
            ivDropDown.animate().rotation(0f).setDuration(100L).start()
            recycle_labels.layoutManager = FlowLayoutManager().apply {
                setMaxLines(5.5f)
                setHorizontalSpacing(dpToPx(10f))
                setVerticalSpacing(dpToPx(10f))
            }
            recycle_labels.removeItemDecoration(labelItemDecoration)
            recycle_labels.addItemDecoration(gridItemDecoration)
        } else {
            // Switches back to the row: arrow turned to 180°, 37 dp end padding, and a horizontal
            // LinearLayoutManager.
            recycleLabelLayout.setPadding(0, 0, dpToPx(37f), 0)
            ivDropDown.animate().rotation(180f).setDuration(100L).start()
            recycle_labels.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            recycle_labels.removeItemDecoration(gridItemDecoration)
            recycle_labels.addItemDecoration(labelItemDecoration)
        }
    }

    /**
     * Puts the given labels first, selected. Entries whose id matches any given label are removed
     * first, so a label does not appear twice. Every given label is marked clicked, which changes
     * the caller's objects, but only normal-type labels that pass LabelPermissions for the current
     * member are loaded. The add-label counter is recounted; null labels only notify the adapter.
     */
    fun setLabels(labels: List<Label>?) {
        val iterator = mediaAdapter.list.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next is Label && labels?.any { it.id == next.id } == true) {
                iterator.remove()
            }
        }
        mediaAdapter.notifyDataSetChanged()
        labels?.forEach {
            it.isClicked = true
        }
        if (labels != null) {
            mediaAdapter.apply {
                loadData(0, labels.filter {
                    it.type_name == LabelType.normal.name && LabelPermissions.check(
                        it,
                        CoterieStore.getCoterie(mEditorOptionImpl.coterieLive?.value?.identifier ?: "")?.me
                    )
                })
            }
            val count = mediaAdapter.list.filter {
                it is Label && it.isClicked
            }.size
            val addModelIndex = mediaAdapter.list.indexOfLast {
                it is AddLabelModel
            }
            if (addModelIndex > 0) {
                (mediaAdapter.list[addModelIndex] as? AddLabelModel)?.count = count
                mediaAdapter.notifyItemChanged(addModelIndex, count)
            }

            recycle_labels.scrollToPosition(0)
            observeLabelLayout()
        }
    }

    // Shows the expand button only while the single-row list cannot display every label.
    private fun observeLabelLayout() {
        recycle_labels.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Waits for a layout pass with a non-zero height, then removes itself, so the
                // check runs once per call.
                if (recycle_labels.measuredHeight > 0) {
                    recycle_labels.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val layoutManager = recycle_labels.layoutManager
                    if (layoutManager is LinearLayoutManager) {
                        if (layoutManager.orientation == LinearLayoutManager.HORIZONTAL) {
                            val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
                            labelUpLayout.visibility =
                                if (lastVisible == layoutManager.itemCount - 1) View.GONE else View.VISIBLE
                        }
                    }
                }
            }
        })
    }

    /**
     * Handles a new label name from the add dialog. A name already in the list moves those entries
     * to the top, selected. Otherwise the label is created on the server and put first, selected,
     * with the add counter recounted. Scrolling, closing a bottom panel and clicking the editor
     * happen at once, before any server answer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addLabelEvent(event: AddLabelEvent) {
        Log.d("MyEventBus", this::class.java.name + " AddLabelEvent " + event)
        val existLabels = mediaAdapter.list.filter { (it as? Label)?.name == event.name }
        if (existLabels.isNotEmpty()) {
            existLabels.forEach {
                mediaAdapter.removeData(it)
            }
            mediaAdapter.apply {
                existLabels.forEach {
                    (it as? Label)?.isClicked = true
                }
                loadData(0, existLabels)
            }
        } else {
            mEditorOptionImpl.coterieLive?.value?.identifier?.let { cid ->
                LabelReq.createLabel(cid, event.name, mEditorOptionImpl.partitionLive?.value?.id)
                        .compose(defaultSchedulers())
                        .compose(commonErrorHandler(cid))
                        .subscribe({
                            val label = it as Label
                            mediaAdapter.run {
                                loadData(0, label.apply { isClicked = true })
                                val size = list.count {
                                    it is Label && it.isClicked
                                }
                                val indexOfLast = list.indexOfLast {
                                    it is AddLabelModel
                                }
                                if (indexOfLast > 0) {
                                    (list[indexOfLast] as? AddLabelModel)?.count = size
                                    notifyDataSetChanged()
                                }

                                observeLabelLayout()
                            }

                        }, { it.printStackTrace() })
                        .bindLifecycle(this@NewEditorActivity)
            }
        }

        recycle_labels.scrollToPosition(0)
        hideBottomPanels()
        editor.performClick()
    }

    /**
     * Topic editors also get an ask dialog whose positive button clears the draft and closes the
     * screen.
     */
    private fun initTopicDialog() {
        initDialog()
        val dialog = AskDialog.newInstance()
        dialog.title(stringRes(R.string.drop_share))
        dialog.positive(stringRes(R.string.remove)) {
            mEditorOptionImpl.clearDraft()
            finish()
        }
        askDialog = dialog
    }

    /** Builds the menu dialogs for each kind of editor item and the ask dialogs. */
    private fun initDialog() {

        // Each menu is built from its action rows, a Line and cancel, and then a Division is
        // inserted at size - 2. For the photo menu, take photo, album, Line, cancel becomes take
        // photo, album, Division, Line, cancel. Positions 0 and 1 are the actions, and later
        // positions only dismiss.
        run { // Menu dialog for picking a photo source
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.take_photo))
            items.add(textRes(R.string.album))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val sourceListener = object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, pos: Int) {
                    menuDialog.dismissAllowingStateLoss()
                }
            }

            val holder =
                com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, sourceListener)

            val adapter = menuDialog.adapter
            adapter.a(holder)
            adapter.c()
            // Spacing placed before the separator line and the cancel item
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for file item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.delete_file))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val fileListener = object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, pos: Int) {
                    fileDialog.dismissAllowingStateLoss()

                    // Rows are matched by position here, which holds because this menu's rows do
                    // not change after initDialog.
                    when (pos) {
                        // Modify order hides the menu bar and labels, closes a bottom panel,
                        // enters sort mode, and relabels publish as the confirm action in the
                        // title colour.
                        0 -> {
                            setMenuVisibility(View.GONE)
                            hideBottomPanels()
                            enterEditMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        1 -> { // Delete file
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeFile(editorStateIndexO)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, fileListener)

            val adapter = fileDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for link item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.modify_link_change_text))
            items.add(textRes(R.string.edit))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val linkListener = object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, pos: Int) {
                    linkDialog.dismissAllowingStateLoss()

                    when (pos) {
                        0 -> {
                            setMenuVisibility(View.GONE)
                            hideBottomPanels()
                            enterEditMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        1 -> { // Turn the link card into an inline text link
                            val item = findViewById<KoalaRichEditorView>(R.id.editor).findItem(linkIndex)
                            if (item != null && item is KoalaLinkView) {
                                findViewById<KoalaRichEditorView>(R.id.editor).removeLink(linkIndex)

                                // The card becomes an anchor at the same index, titled with the
                                // card title or, when that is null, with displayUrl of the URL.
                                findViewById<KoalaRichEditorView>(R.id.editor).insertHtml(
                                    "<a href=\"${item.linkData.url}\">${item.linkData.title ?: displayUrl(
                                        item.linkData.url
                                    )}</a>",
                                    linkIndex
                                )
                            }
                        }

                        // Edit menu
                        2 -> {
                            val item = findViewById<KoalaRichEditorView>(R.id.editor).findItem(linkIndex)
                            if (item != null) {
                                // Reuses the link button handler with the card itself, so the link
                                // page opens prefilled and linkIndex still points at this card.
                                linkClickListener.onClick(item as? View)
                            }
                        }

                        3 -> { // Delete link
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeLink(linkIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, linkListener)

            val adapter = linkDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for html video item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.edit_link))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val htmlVideoListener = object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, pos: Int) {
                    htmlVideoDialog.dismissAllowingStateLoss()

                    when (pos) {
                        0 -> {
                            setMenuVisibility(View.GONE)
                            hideBottomPanels()
                            enterEditMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        1 -> {
                            val item = findViewById<KoalaRichEditorView>(R.id.editor).findItem(htmlVideoIndex)
                            if (item != null) {
                                // Reuses the video-link handler with the card itself, so the page
                                // opens prefilled with its title and URL.
                                videoUrlClickListener.onClick(item as? View)
                            }
                        }

                        2 -> { // Delete html video
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeHtmlVideo(htmlVideoIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, htmlVideoListener)

            val adapter = htmlVideoDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for image item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val imageListener = object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, pos: Int) {
                    imageDialog.dismissAllowingStateLoss()

                    when (pos) {
                        0 -> {
                            setMenuVisibility(View.GONE)
                            hideBottomPanels()
                            enterEditMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        1 -> { // Delete image
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeImage(imageIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, imageListener)

            val adapter = imageDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for video item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val videoListener = object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, pos: Int) {
                    videoDialog.dismissAllowingStateLoss()

                    when (pos) {
                        0 -> {
                            setMenuVisibility(View.GONE)
                            hideBottomPanels()
                            enterEditMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        1 -> { // Delete video
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeVideo(selectionStart)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, videoListener)

            val adapter = videoDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for vote item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.edit))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val voteListener = object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, pos: Int) {
                    voteDialog.dismissAllowingStateLoss()

                    // The vote and goods menus match rows by their text, read from the view tag,
                    // rather than by position, because onContentClick removes and re-adds rows in
                    // these two menus.
                    val tag = view.tag as String
                    if (tag == textRes(R.string.modify_order)) {
                        setMenuVisibility(View.GONE)
                        hideBottomPanels()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish)
                            .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                    } else { // Edit or delete
                        if (tag == textRes(R.string.edit)) {
                            // Opens the vote editor with the tapped vote's data; the coterie
                            // identifier is read with !!.
                            val v = findViewById<KoalaRichEditorView>(R.id.editor).findItem(voteIndex) as? KoalaVoteView
                            val voteData = v?.mData

                            logD("编辑进入edit = $voteData ")
                            AddVoteActivity.start(
                                this@NewEditorActivity,
                                editorOption.coterieLive?.value?.identifier!!,
                                voteData
                            )
                        } else if (tag == textRes(R.string.delete)) { // Delete
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeVote(voteIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, voteListener)

            val adapter = voteDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for goods item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.goods_edit_title))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val goodsListener = object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, pos: Int) {
                    super.onItemClick(view, pos)

                    goodsDialog.dismissAllowingStateLoss()

                    val tag = view.tag as String
                    if (tag == textRes(R.string.modify_order)) {
                        setMenuVisibility(View.GONE)
                        hideBottomPanels()
                        enterEditMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish)
                            .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                    } else { // Edit or delete
                        if (tag == textRes(R.string.goods_edit_title)) {
                            val v = findViewById<KoalaRichEditorView>(R.id.editor).findItem(goodsIndex) as? KoalaGoodsView
                            val goodsData = v?.mData

                            // The selected area id is written into the goods data before the edit
                            // page opens.
                            goodsData?.apply {
                                partitionId = editorOption.partitionLive?.value?.id
                                CourseNavigator.navigateToEditGoods(this@NewEditorActivity, 0, this)
                            }
                        } else if (tag == textRes(R.string.delete)) { // Delete
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeGoods(goodsIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, goodsListener)

            val adapter = goodsDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        run { // Menu dialog for audio item
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.modify_order))
            items.add(textRes(R.string.delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val audioListener = object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, pos: Int) {
                    audioDialog.dismissAllowingStateLoss()

                    when (pos) {
                        0 -> {
                            setMenuVisibility(View.GONE)
                            hideBottomPanels()
                            enterEditMode()
                            findViewById<AppCompatTextView>(R.id.publish).text = textRes(R.string.sure)
                            findViewById<AppCompatTextView>(R.id.publish)
                                .setTextColor(colorRes(R.color.colorTitleTextLevel1))
                        }

                        1 -> { // Delete audio
                            setMenuVisibility(View.VISIBLE)
                            findViewById<KoalaRichEditorView>(R.id.editor).removeAudio(audioIndex)
                        }
                    }
                }
            }

            val holder =
                com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, audioListener)

            val adapter = audioDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }

        // Menu Dialog for drop changes
        dropDraftDialog = AskDialog.newInstance().apply {
            // Confirming closes a bottom panel and finishes without saving anything.
            content(textRes(R.string.drop_changes))
            positive {
                hideBottomPanels()
                finish()
            }
        }

        run { // Menu dialog for draft
            val items = mutableListOf<Any>()
            items.add(textRes(R.string.draft_save))
            items.add(textRes(R.string.draft_delete))

            items.add(Line(1, dpToPx(3f)))
            items.add(textRes(R.string.cancel))

            val draftListener = object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, pos: Int) {
                    draftDialog.dismissAllowingStateLoss()

                    // Save writes a draft of the current content and delete clears the stored
                    // draft; neither closes the screen.
                    when (pos) {
                        0 -> {

                            editorOption.saveDraft(
                                prepareUploadData(), prepareAttachmentIndex()
                            )
                        }

                        1 -> {
                            editorOption.clearDraft()
                        }
                    }
                }
            }

            val holder =
                com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, draftListener)

            val adapter = draftDialog.adapter
            adapter.a(holder)
            adapter.c()
            items.add(items.size - 2, Division(0, MyApp.instance.dpToPx(10f)))
            adapter.b(items)
        }
        // Notice with a single button and the upload error text.
        uploadErrorDialog = AskDialog.newInstance().apply {
            content(textRes(R.string.upload_error))
            setSingleButton(true)
        }
    }

    private var selectedDate: Date? = null

    private lateinit var dropShareDialog: AskDialog

    /**
     * Shows or hides the menu bar and the label list together. The check-in title row is only
     * hidden here, never shown; the cancel and publish handlers bring it back when they leave sort
     * mode.
     */
    private fun setMenuVisibility(visibility: Int) {
        findViewById<RelativeLayout>(R.id.menu).visibility = visibility
        findViewById<RecyclerView>(R.id.recycle_labels).visibility = visibility
        if(visibility == View.GONE){
            findViewById<RelativeLayout>(R.id.editorTitlePunch).visibility = visibility
        }
    }

    /**
     * Dismisses the dialogs that may be showing, allowing state loss since this runs from
     * onDestroy. Reading a lazy dialog here creates it if it was never used; lateinit ones are
     * checked with isInitialized first.
     */
    private fun dismissAllDialogs() {
        if (menuDialog.isAdded) {
            menuDialog.dismissAllowingStateLoss()
        }
        if (imageDialog.isAdded) {
            imageDialog.dismissAllowingStateLoss()
        }
        if (fileDialog.isAdded) {
            fileDialog.dismissAllowingStateLoss()
        }
        if (videoDialog.isAdded) {
            videoDialog.dismissAllowingStateLoss()
        }
        if (audioDialog.isAdded) {
            audioDialog.dismissAllowingStateLoss()
        }
        if (this::dropShareDialog.isInitialized) {
            if (dropShareDialog.isAdded) {
                dropShareDialog.dismissAllowingStateLoss()
            }
        }
        if (this::dropDraftDialog.isInitialized) {
            if (dropDraftDialog.isAdded) {
                dropDraftDialog.dismissAllowingStateLoss()
            }
        }
        if (this::uploadErrorDialog.isInitialized) {
            if (uploadErrorDialog.isAdded) {
                uploadErrorDialog.dismissAllowingStateLoss()
            }
        }
    }

    /**
     * 添加文件
     */
    private fun onFileSelected(filePath: String, keepFocus: Boolean = true) {
        /**
         * 当文件数量超过最大限制的时候
         */
        val fileCount = editor.getFileCount()
        // At most 10 file blocks; the eleventh is refused with a toast.
        if (fileCount >= 10) {
            ToastUtils.show(this, stringOf(this, R.string.max_file_size))
            return
        }
        val fileData = FileData()
        val file = File(filePath)
        if (!file.exists()) {
            ToastUtils.show(this, stringOf(this, R.string.file_not_found))
            return
        }

        var fis: FileInputStream? = null
        // The size comes from the file's channel. If opening fails, it falls back to
        // File.length(), which is 0 for a path that cannot be read.
        val fileSize = try {
            fis = FileInputStream(file)
            fis.channel.size()
        } catch (e: Exception) {
            file.length()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                // a failed close does not affect the measured size
            }
        }

        // A size exactly equal to the limit is still accepted; only larger files are rejected.
        if (fileSize > AbsEditorActivity.labelSpacingEnd) {
            /**
             * 文件超大
             */
            ToastUtils.show(this, stringOf(this, R.string.limit_file_upload_size))
            return
        }
        // Type 1 marks a plain file; prepareAttachmentIndex sorts images as 0, videos as 2 and
        // audio as 3. The random UUID gives each block a fresh name, even for the same file picked
        // twice. The extension is built from the MIME type and the path, with a leading dot.
        fileData.apply {
            type = 1
            this.filePath = filePath
            this.fileSize = fileSize
            title = EditorFileUtils.getTitle(filePath)
            fileName = UUID.randomUUID().toString()
            desc = EditorFileUtils.formatSize(fileSize)
            contentType = EditorFileUtils.getMimeType(filePath)
            fileExtension = ".${EditorFileUtils.extensionOf(contentType, filePath)}"
        }
        editor.insertFile(fileData, false, false, keepFocus)
        refreshPublishState()
    }

    /**
     * Inserts a link card with the given URL and title, then re-checks the publish button.
     */
    private fun onLinkSelected(
        url: String,
        title: String,
        keepFocus: Boolean = true
    ) {
        LinkData().apply {
            this.url = url
            this.title = title
        }.let {
            editor.insertLink(it, false, false, keepFocus)
        }
        refreshPublishState()
    }

    private fun onImageSelected(
        filePath: String,
        originalPic: Boolean = false,
        keepFocus: Boolean = true
    ) {
        // Checks the type, then the 50-image limit; unlike files and videos, images have no size
        // limit here.
        if (EditorFileUtils.isSupported(filePath).not()) {
            ToastUtils.show(this, stringOf(this, R.string.not_supported_file_type))
            return
        }

        /**
         * 当图片数量超过最大限制的时候
         */
        val imageCount = editor.getImageCount()
        if (imageCount >= 50) {
            ToastUtils.show(this, stringOf(this, R.string.max_image_size))
            return
        }
        val file = File(filePath)
        var fis: FileInputStream? = null
        val fileSize = try {
            fis = FileInputStream(file)
            fis.channel.size()
        } catch (e: Exception) {
            file.length()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                // a failed close does not affect the measured size
            }
        }
        val fileData = FileData().apply {
            type = 0
            this.filePath = filePath
            title = EditorFileUtils.getTitle(filePath)
            fileName = UUID.randomUUID().toString()
            contentType = EditorFileUtils.getMimeType(filePath)
            // An extension that extensionOf reports as unKnow is written as jpg.
            fileExtension = ".${EditorFileUtils.extensionOf(contentType).let { if (it == "unKnow") "jpg" else it }}"
            desc = EditorFileUtils.formatSize(fileSize)
            this.fileSize = fileSize
            // original_pic is the string 1 when the picker returned originals, and 0 otherwise.
            this.original_pic = if(originalPic) "1" else "0"
        }
        editor.insertImage(fileData, false, false, keepFocus)
        refreshPublishState()
    }

    /**
     * Batch version of onImageSelected. Unsupported paths and paths over the image limit are
     * skipped with a toast each, and the rest are inserted together in one insertImages call, with
     * keepFocus applying to the whole batch.
     */
    private fun addImages(
        imagePart: ArrayList<String>,
        originalPic: Boolean,
        keepFocus: Boolean
    ) {
        val fileDataList = ArrayList<FileData>()
        for (filePath in imagePart) {
            if (EditorFileUtils.isSupported(filePath).not()) {
                ToastUtils.show(
                    this,
                    stringOf(this, R.string.not_supported_file_type)
                )
                continue
            }
            /**
             * 当图片数量超过最大限制的时候
             */
            val imageCount = editor.getImageCount()
            if (imageCount >= 50) {
                ToastUtils.show(this, stringOf(this, R.string.max_image_size))
                continue
            }
            val file = File(filePath)
            var fis: FileInputStream? = null
            val fileSize = try {
                fis = FileInputStream(file)
                fis.channel.size()
            } catch (e: Exception) {
                file.length()
            } finally {
                try {
                    fis?.close()
                } catch (e: Exception) {
                    // a failed close does not affect the measured size
                }
            }
            val fileData = FileData().apply {
                type = 0
                this.filePath = filePath
                title =
                    EditorFileUtils.getTitle(filePath)
                fileName = UUID.randomUUID().toString()
                contentType =
                    EditorFileUtils.getMimeType(filePath)
                fileExtension = ".${
                    EditorFileUtils.extensionOf(contentType)
                        .let { if (it == "unKnow") "jpg" else it }
                }"
                desc = EditorFileUtils.formatSize(fileSize)
                this.fileSize = fileSize
                this.original_pic = if(originalPic) "1" else "0"
            }
            fileDataList.add(fileData)
        }
        editor.insertImages(fileDataList, false, false, keepFocus)
        refreshPublishState()
    }

    /**
     * Builds a type 2 block from the picker's VideoBean, carrying duration, width and height; the
     * size is measured as it is for files.
     */
    private fun addVideo(bean: VideoBean, keepFocus: Boolean) {
        val videoFile = File(bean.path)
        var fis: FileInputStream? = null
        val videoSize = try {
            fis = FileInputStream(videoFile)
            fis.channel.size()
        } catch (e: Exception) {
            videoFile.length()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                // a failed close does not affect the measured size
            }
        }
        // Checked after measuring; a size exactly equal to the limit is accepted.
        if (videoSize > AbsEditorActivity.audioLimit) {
            ToastUtils.show(this, stringOf(this, R.string.limit_video_upload_size))
            return
        }
        val filePath = bean.path

        val fileData = FileData().apply {
            type = 2
            this.filePath = filePath
            title = EditorFileUtils.getTitle(filePath)
            fileName = UUID.randomUUID().toString()
            desc = EditorFileUtils.formatSize(videoSize)
            contentType = EditorFileUtils.getMimeType(filePath)
            fileExtension = ".${EditorFileUtils.extensionOf(contentType)}"
            fileSize = videoSize
            duration = bean.duration
            width = bean.width
            height = bean.height
        }
        editor.insertVideo(fileData, false, false, keepFocus)
        refreshPublishState()
    }

    /**
     * Inserts a parsed web video as a link card with its URL, title and cover.
     */
    private fun addParsedVideoLink(
        response: ParseHtmlVideoResponse,
        keepFocus: Boolean
    ) {
        val linkData = LinkData().apply {
            url = response.url
            title = response.title
            cover = response.cover
        }
        editor.insertVideoLink(linkData, false, false, keepFocus)
        refreshPublishState()
    }

    /**
     * Adds a recorded audio block of type 3. The measured size only feeds desc, while fileSize is
     * copied from the recording. A null path becomes an empty string for the name fields.
     */
    private fun onAudioSelected(
        audio: AttachmentAudio,
        newLine: Boolean = false,
        keepFocus: Boolean = true,
    ) {
        if (EditorFileUtils.isSupported(audio.path).not()) {
            ToastUtils.show(this, stringOf(this, R.string.not_supported_file_type))
            return
        }
        val videoFile = File(audio.path)
        var fis: FileInputStream? = null
        val audioSize = try {
            fis = FileInputStream(videoFile)
            fis.channel.size()
        } catch (e: Exception) {
            videoFile.length()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                // a failed close does not affect the measured size
            }
        }
        val filePath = audio.path ?: ""
        val fileData = FileData().apply {
            type = 3
            this.filePath = filePath
            title = EditorFileUtils.getTitle(filePath)
            fileName = UUID.randomUUID().toString()
            desc = EditorFileUtils.formatSize(audioSize)
            contentType = EditorFileUtils.getMimeType(filePath)
            fileExtension = ".${EditorFileUtils.extensionOf(contentType)}"
            fileSize = audio.fileSize
            duration = audio.duration
        }
        editor.insertAudio(fileData, false, newLine, keepFocus)
        refreshPublishState()
    }

    /**
     * Builds the upload payload lazily, since the create block runs on subscription. It refills
     * indexFiles and indexVotes from the editor's blocks, collects the selected normal labels, and
     * builds the HTML only after the walk, so attachment ids match indexFiles. Images, audio and
     * files use their URL when present, else the local path; videos use videoId, else the path.
     * Blocks with neither are left out.
     */
    @SuppressLint("CheckResult")
    private fun prepareSubmitData(): Observable<Triple<List<Label>, List<FileData>, String>> {
        return Observable.create<Triple<List<Label>, List<FileData>, String>> { emitter ->
            indexFiles.clear()
            indexVotes.clear()
            (findViewById<KoalaRichEditorView>(R.id.editor)).allViews.forEach {
                when (it) {
                    is KoalaImageView -> {
                        val filePath =
                            it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                                if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                            }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        indexFiles.add(it.fileData)
                    }
                    is KoalaVideoView -> {
                        val filePath = it.fileData.videoId.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.videoId
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        indexFiles.add(it.fileData)
                    }
                    is KoalaAudioView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        indexFiles.add(it.fileData)
                    }
                    is KoalaFileView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view

                        indexFiles.add(it.fileData)
                    }
                    is KoalaVoteView -> {
                        indexVotes.add(it.mData)
                    }
                }
            }
            mediaAdapter.list.let {
                val labelList = mutableListOf<Label>()
                it.forEach {
                    if (it is Label && it.type_name == LabelType.normal.name && it.isClicked) {
                        labelList.add(it)
                    }
                }
                val triple = Triple(
                    labelList,
                    indexFiles,
                    buildContentHtml()
                )
                emitter.onNext(triple)
            }
        }
    }

    /**
     * Draft version of the payload, also run on subscription. The walk fills indexFiles and picks
     * out blocks whose path does not start with http. doOnNext copies each of those into the draft
     * folder and points its filePath at the copy. Finally the labels, the index-keyed attachment
     * map and the HTML are zipped into one triple.
     */
    private fun prepareUploadData(): Observable<Triple<List<Label>, Att, String>>{
        //预先分类成map，attachments
        return Observable.create<List<FileData>> {

            indexFiles.clear()
            indexVotes.clear()

            val localFileList = mutableListOf<FileData>()
            (findViewById<KoalaRichEditorView>(R.id.editor)).allViews.forEach {
                when (it) {
                    is KoalaImageView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        indexFiles.add(it.fileData)
                        if (!filePath.startsWith("http")) {
                            localFileList.add(it.fileData)
                        }
                    }

                    is KoalaFileView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view

                        indexFiles.add(it.fileData)
                        if (!filePath.startsWith("http")) {
                            localFileList.add(it.fileData)
                        }
                    }
                    is KoalaVideoView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        indexFiles.add(it.fileData)
                        if (!filePath.startsWith("http")) {
                            localFileList.add(it.fileData)
                        }
                    }
                    is KoalaAudioView -> {
                        val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                            if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                        }
                        if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                        indexFiles.add(it.fileData)
                        if (!filePath.startsWith("http")) {
                            localFileList.add(it.fileData)
                        }
                    }
                    is KoalaVoteView -> {
                        indexVotes.add(it.mData)
                    }
                }
            }
            it.onNext(localFileList)
        }.doOnNext {
            // copy to asset file dir
            it.forEach { fileData ->
                val filePath = "${getDraftDir()}/${mEditorOptionImpl.coterieLive?.value?.identifier ?: ""}"
                if (fileData.filePath.isNullOrEmpty()) return@forEach
                // The copy goes to the draft dir, then the coterie identifier, then the first 8
                // hex characters of the path's MD5, then title plus extension. Paths already under
                // that folder are left alone, so repeated saves do not copy a file again.
                if (!fileData.filePath!!.startsWith(filePath)) {
                    val fileName = "${fileData.title}${fileData.fileExtension}"
                    val importFile = File(fileData.filePath!!)
                    val copyDirPath = "${filePath}/${hashMd5(fileData.filePath!!)}"
                    val copyDir = File(copyDirPath)
                    if (!copyDir.exists()) copyDir.mkdirs()
                    val copyFile = File(copyDirPath, fileName)
                    if (!copyFile.exists()) copyFile.createNewFile()
                    copyFile(importFile, copyFile)

                    fileData.filePath = copyFile.absolutePath
                }
            }

        }.flatMap {
            // buildContentHtml runs when flatMap maps the list, after the copies. The two
            // Observables built by create run when zip subscribes to them.
            Observable.zip(
                getClickedNormalLabels(),
                buildAttachmentMap(),
                Observable.just(buildContentHtml()),
                Function3<List<Label>, Att, String, Triple<List<Label>, Att, String>> { labels, attachments, html ->
                    Triple(labels, attachments, html)
                }
            )
        }
    }

    /**
     * Sorts indexFiles into typed lists, each entry carrying its position in indexFiles: type 0
     * images, 2 videos, 3 audio, anything else files. For example, image, file, video gives images
     * (0), files (1), videos (2). It reads indexFiles when subscribed, so one of the walks must
     * have run before.
     */
    private fun prepareAttachmentIndex(): Observable<Triple<Any, Any, Any>>{
        /*
        * 1。 prepare file data list
        * 2。 return take data
         */

        return Observable.create<Triple<Any, Any, Any>> {
            val attachments = UploadAttachmentObject.Companion.Att()
            indexFiles.forEachIndexed { index, fileData ->
                when {
                    fileData.type == 0 -> {
                        if (attachments.images == null) {
                            attachments.images = mutableListOf()
                        }
                        attachments.images!!.add(AttachmentImage(index, fileData))
                    }
                    fileData.type == 2 -> {
                        if (attachments.videos == null) {
                            attachments.videos = mutableListOf()
                        }
                        attachments.videos!!.add(AttachmentVideo(index, fileData))
                    }
                    fileData.type == 3 -> {
                        if (attachments.audios == null) {
                            attachments.audios = mutableListOf()
                        }
                        attachments.audios!!.add(AttachmentAudio(index, fileData))
                    }
                    else -> {
                        if (attachments.files == null) {
                            attachments.files = mutableListOf()
                        }
                        attachments.files!!.add(AttachmentFile(index, fileData))
                    }
                }
            }

            val triple = Triple(attachments, indexVotes, Any())

            it.onNext(triple)
        }
    }

    /**
     * Emits the selected labels of normal type, in list order.
     */
    @SuppressLint("CheckResult")
    private fun getClickedNormalLabels(): Observable<List<Label>> {
        return Observable.create<List<Label>> { emitter ->

            mediaAdapter.list.let {
                val labelList = mutableListOf<Label>()
                it.forEach {
                    if (it is Label && it.type_name == LabelType.normal.name && it.isClicked) {
                        labelList.add(it)
                    }
                }

                emitter.onNext(labelList)
            }
        }
    }

    /**
     * Sorts like prepareAttachmentIndex, but into maps keyed by the position as text: an image at
     * position 0 lands under the key 0.
     */
    private fun buildAttachmentMap(): Observable<Att> {
        return Observable.create<Att> {
            val attachments = Att()
            indexFiles.withIndex().forEach { indexedValue ->
                val fileData = indexedValue.value
                val index = indexedValue.index
                when {
                    fileData.type == 0 -> {
                        if (attachments.images == null) {
                            attachments.images = mutableMapOf()
                        }
                        attachments.images?.put(index.toString(),
                            AttachmentImage(index, fileData)
                        )
                    }
                    fileData.type == 2 -> {
                        if (attachments.videos == null) {
                            attachments.videos = mutableMapOf()
                        }
                        attachments.videos?.put(index.toString(),
                            AttachmentVideo(index, fileData)
                        )
                    }
                    fileData.type == 3 -> {
                        if (attachments.audios == null) {
                            attachments.audios = mutableMapOf()
                        }
                        attachments.audios?.put(index.toString(),
                            AttachmentAudio(index, fileData)
                        )
                    }
                    else -> {
                        if (attachments.files == null) {
                            attachments.files = mutableMapOf()
                        }
                        attachments.files?.put(index.toString(),
                            AttachmentFile(index, fileData)
                        )
                    }
                }
            }
            it.onNext(attachments)
        }
    }

    private fun collectLocalFiles(): List<FileData> {
        val localFileList = mutableListOf<FileData>()
        indexFiles.clear()
        (findViewById<KoalaRichEditorView>(R.id.editor)).allViews.forEach {
            when (it) {
                is KoalaImageView -> {
                    val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                        if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                    }
                    if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                    indexFiles.add(it.fileData)
                    if (!filePath.startsWith("http")) {
                        localFileList.add(it.fileData)
                    }
                }
                is KoalaVideoView -> {
                    val filePath = it.fileData.videoId.isNullOrEmpty().let { isEmpty ->
                        if (isEmpty) it.fileData.filePath else it.fileData.videoId
                    }
                    if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                    indexFiles.add(it.fileData)
                    if (it.fileData.videoId.isNullOrEmpty()) {
                        localFileList.add(it.fileData)
                    }
                }
                is KoalaAudioView -> {
                    val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                        if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                    }
                    if (filePath.isNullOrEmpty()) return@forEach // ignore empty view
                    indexFiles.add(it.fileData)
                    if (!filePath.startsWith("http")) {
                        localFileList.add(it.fileData)
                    }
                }
                is KoalaFileView -> {
                    val filePath = it.fileData.fileUrl.isNullOrEmpty().let { isEmpty ->
                        if (isEmpty) it.fileData.filePath else it.fileData.fileUrl
                    }
                    if (filePath.isNullOrEmpty()) return@forEach // ignore empty view

                    indexFiles.add(it.fileData)
                    if (!filePath.startsWith("http")) {
                        localFileList.add(it.fileData)
                    }
                }
            }
        }
        return localFileList
    }

    /**
     * Kept as a Lazy object rather than a delegate, so callers read .value explicitly; the panel
     * fragment exists from the first read.
     */
    private val goodsDialogLazy = lazy { GoodsPanelDialogFragment() }

    /** The space's goods in the goods panel, which the goods cell then shows: a goods tapped opens the goods form filled with it. */
    private fun fillGoodsPanel() {
        val panel = goodsDialogLazy.value
        val disposable = com.renrorel.coterie.ui.mall.viewModel.repository.GoodsRepository()
            .goodsList(mEditorOptionImpl.coterieLive?.value?.identifier ?: "")
            .compose(RequestHelper.applySchedulers())
            .subscribe({ response ->
                val items = response.items.map { GoodsRecommendItem(it) }
                // The row listener dismisses the panel and passes items[pos], the goods at the
                // tapped position, to dataListener. The goods titles, with null ones as empty
                // text, are given to the adapter. Request errors are ignored, and the subscription
                // is bound to this activity's lifecycle.
                panel.adapter.a(com.werb.library.link.RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, object : com.werb.library.action.MoreClickListener() {
                    override fun onItemClick(view: View, pos: Int) {
                        panel.dismissAllowingStateLoss()
                        dataListener.onMoreItemClick(items[pos], pos)
                    }
                }))
                panel.adapter.c()
                panel.adapter.b(items.map { it.data.title ?: "" })
            }, { })
        RequestHelper.bindLifecycle(disposable, this)
    }

    /**
     * Asks for storage, camera and audio permissions; a refusal does nothing. With 10 videos
     * already in the editor the picker does not open. The picker gets 50 as its maximum and the
     * current image count as its minimum, and its answer comes back with PhotoPicker's photo or
     * video request code.
     */
    private fun openGallery() {
        Azure(this).apply {
            permissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
            ).subscribe { granted ->
                if (!granted) return@subscribe
                if (findViewById<KoalaRichEditorView>(ViewIds.editor).getVideoCount() >= 10) {
                    ToastUtils.show(this@NewEditorActivity, stringOf(this@NewEditorActivity, R.string.limit_video_upload_count))
                    return@subscribe
                }

                PhotoPickLauncher.PhotoPickBuilder(this@NewEditorActivity, mEditorOptionImpl.coterieLive?.value?.identifier ?: "")
                    .setMaxCount(50)
                    .setMinCount(findViewById<KoalaRichEditorView>(ViewIds.editor).getImageCount())
                    .start()
            }.request()
        }
    }

    private fun addVideo() {
        AddVideoUrlActivity.start(
            this,
            mEditorOptionImpl.coterieLive?.value?.identifier ?: ""
        )
    }

    /**
     * True once the editor holds a vote.
     */
    private fun hasVote(): Boolean = findViewById<KoalaRichEditorView>(ViewIds.editor).getVoteCount() >= 1

    /**
     * On the listed manufacturers' devices, checks that recording works by recording briefly to a
     * test file. The result is true only if recording started and left a non-empty file, which is
     * then deleted. Other devices, and any exception, count as able to record.
     */
    private fun canRecordAudio(): Boolean {
        try {
            // Lower-cased with Locale.ROOT, so the device locale cannot change the letters being
            // compared.
            if (!audioTestManufacturers.contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                return true
            }
            AudioRecorder.getInstance().run {
                val audioFile = File(AppStorage.audioDir(), "audio_permission_test.m4a")

                prepareRecord(
                    MediaRecorder.AudioSource.MIC,
                    MediaRecorder.OutputFormat.MPEG_4,
                    MediaRecorder.AudioEncoder.AAC,
                    audioFile
                )

                val started = startRecord().also {
                    stopRecord()
                }
                var length = 0L
                try {
                    if (audioFile.exists()) {
                        length = audioFile.length()
                        audioFile.delete()
                    }
                } catch (e: Exception) {
                    // a failed cleanup keeps the length measured so far
                }
                return started && length > 0
            }
        } catch (e: Exception) {
            return true
        }
    }

    private fun getContentType(): String = if (mEditorOptionImpl.topicFlagLiveData?.value == true) "TOPIC" else "OTHER"

    /** Open while the font label shows (showFontMenu shows it, hideFontMenu hides it), wherever the menu stands. */
    private val isFontMenuShown: Boolean
        get() = findViewById<AppCompatTextView>(ViewIds.font_text).visibility == View.VISIBLE

    private fun toggleFontMenu() {
        // Open or closed as isFontMenuShown tells, also mid-animation, so a toggle then turns the
        // menu back.
        if (!isFontMenuShown) {
            showFontMenu()
        } else {
            hideFontMenu()
        }
    }

    /**
     * Closes the font menu. font_text is hidden first, so isFontMenuShown is false as soon as this
     * returns. The menu slides to translationX 0 while the button icon turns to 360°, shrinks to
     * 0.1 and fades. When the fade ends, ImageResetListener swaps in the close icon, which then
     * grows and fades back in; each play(..).after(..) starts a growing animation when its
     * shrinking one ends.
     */
    private fun hideFontMenu() {
        findViewById<AppCompatTextView>(ViewIds.font_text).visibility = View.GONE
        ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(ViewIds.font_menu),
            "translationX",
            findViewById<LinearLayout>(ViewIds.font_menu).translationX,
            0f
        ).setDuration(AbsEditorActivity.flushIntervalMs).also { hideFontMenuAnimator ->
            ObjectAnimator.ofFloat(
                findViewById<AppCompatImageView>(ViewIds.font_icon),
                "rotation",
                findViewById<AppCompatImageView>(ViewIds.font_icon).rotation,
                360f
            ).setDuration(AbsEditorActivity.flushIntervalMs).also { rotateHideFontMenuIconAnimator ->
                rotateHideFontMenuIconAnimator.addListener(
                    AbsEditorActivity.Companion.ViewEnableListener(
                        findViewById<LinearLayout>(ViewIds.font_icon_container)
                    )
                )
                ObjectAnimator.ofFloat(
                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                    "scaleX",
                    1f,
                    .1f
                ).setDuration(AbsEditorActivity.draftTimestamp).also { oldIconScaleXShowAnimator ->
                    ObjectAnimator.ofFloat(
                        findViewById<AppCompatImageView>(ViewIds.font_icon),
                        "scaleY",
                        1f,
                        .1f
                    ).setDuration(AbsEditorActivity.draftTimestamp).also { oldIconScaleYShowAnimator ->
                        ObjectAnimator.ofFloat(
                            findViewById<AppCompatImageView>(ViewIds.font_icon),
                            "alpha",
                            1f,
                            0f
                        ).setDuration(AbsEditorActivity.draftTimestamp).also { oldIconAlphaShowAnimator ->
                            oldIconAlphaShowAnimator.addListener(
                                AbsEditorActivity.Companion.ImageResetListener(
                                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                                    R.drawable.svg_font_menu_close
                                )
                            )
                            ObjectAnimator.ofFloat(
                                findViewById<AppCompatImageView>(ViewIds.font_icon),
                                "scaleX",
                                .1f,
                                1f
                            ).setDuration(
                                AbsEditorActivity.draftTimestamp
                            ).also { newIconScaleXShowAnimator ->
                                ObjectAnimator.ofFloat(
                                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                                    "scaleY",
                                    .1f,
                                    1f
                                ).setDuration(
                                    AbsEditorActivity.draftTimestamp
                                ).also { newIconScaleYShowAnimator ->
                                    ObjectAnimator.ofFloat(
                                        findViewById<AppCompatImageView>(ViewIds.font_icon),
                                        "alpha",
                                        0f,
                                        1f
                                    ).setDuration(
                                        AbsEditorActivity.draftTimestamp
                                    ).also { newIconAlphaShowAnimator ->
                                        AnimatorSet().apply {
                                            play(hideFontMenuAnimator)
                                                .with(rotateHideFontMenuIconAnimator)
                                                .with(oldIconScaleXShowAnimator)
                                                .with(oldIconScaleYShowAnimator)
                                                .with(oldIconAlphaShowAnimator)

                                            play(newIconScaleXShowAnimator).after(oldIconScaleXShowAnimator)
                                            play(newIconScaleYShowAnimator).after(oldIconScaleYShowAnimator)
                                            play(newIconAlphaShowAnimator).after(oldIconAlphaShowAnimator)
                                        }.start()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the font menu, mirroring hideFontMenu. font_text is shown first, and the menu slides
     * to the screen width minus the divider's width. The icon turns back to 0° and shrinks only to
     * 0.5 before the menu icon replaces it.
     */
    private fun showFontMenu() {
        findViewById<AppCompatTextView>(ViewIds.font_text).visibility = View.VISIBLE
        ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(ViewIds.font_menu),
            "translationX",
            findViewById<LinearLayout>(ViewIds.font_menu).translationX,
            (ScreenUtils.getScreenWidth(this) - findViewById<View>(ViewIds.divider).width).toFloat()
        ).setDuration(AbsEditorActivity.flushIntervalMs).also { showFontMenuAnimator ->
            ObjectAnimator.ofFloat(
                findViewById<AppCompatImageView>(ViewIds.font_icon),
                "rotation",
                findViewById<AppCompatImageView>(ViewIds.font_icon).rotation,
                0f
            ).setDuration(AbsEditorActivity.flushIntervalMs).also { rotateShowFontMenuIconAnimator ->
                rotateShowFontMenuIconAnimator.addListener(
                    AbsEditorActivity.Companion.ViewEnableListener(
                        findViewById<LinearLayout>(ViewIds.font_icon_container)
                    )
                )
                ObjectAnimator.ofFloat(
                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                    "scaleX",
                    1f,
                    .5f
                ).setDuration(AbsEditorActivity.draftTimestamp).also { oldIconScaleXHideAnimator ->
                    ObjectAnimator.ofFloat(
                        findViewById<AppCompatImageView>(ViewIds.font_icon),
                        "scaleY",
                        1f,
                        .5f
                    ).setDuration(AbsEditorActivity.draftTimestamp).also { oldIconScaleYHideAnimator ->
                        ObjectAnimator.ofFloat(
                            findViewById<AppCompatImageView>(ViewIds.font_icon),
                            "alpha",
                            1f,
                            0f
                        ).setDuration(AbsEditorActivity.draftTimestamp).also { oldIconAlphaHideAnimator ->
                            oldIconAlphaHideAnimator.addListener(
                                AbsEditorActivity.Companion.ImageResetListener(
                                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                                    R.drawable.svg_font_menu
                                )
                            )
                            ObjectAnimator.ofFloat(
                                findViewById<AppCompatImageView>(ViewIds.font_icon),
                                "scaleX",
                                .1f,
                                1f
                            ).setDuration(
                                AbsEditorActivity.draftTimestamp
                            ).also { newIconScaleXHideAnimator ->
                                ObjectAnimator.ofFloat(
                                    findViewById<AppCompatImageView>(ViewIds.font_icon),
                                    "scaleY",
                                    .1f,
                                    1f
                                ).setDuration(
                                    AbsEditorActivity.draftTimestamp
                                ).also { newIconScaleYHideAnimator ->
                                    ObjectAnimator.ofFloat(
                                        findViewById<AppCompatImageView>(ViewIds.font_icon),
                                        "alpha",
                                        0f,
                                        1f
                                    ).setDuration(
                                        AbsEditorActivity.draftTimestamp
                                    ).also { newIconAlphaHideAnimator ->
                                        AnimatorSet().apply {
                                            play(showFontMenuAnimator)
                                                .with(rotateShowFontMenuIconAnimator)
                                                .with(oldIconScaleXHideAnimator)
                                                .with(oldIconScaleYHideAnimator)
                                                .with(oldIconAlphaHideAnimator)

                                            play(newIconScaleXHideAnimator).after(oldIconScaleXHideAnimator)
                                            play(newIconScaleYHideAnimator).after(oldIconScaleYHideAnimator)
                                            play(newIconAlphaHideAnimator).after(oldIconAlphaHideAnimator)
                                        }.start()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the font menu icons from the state bits in [font].
     */
    private fun updateFormatState(font: Int) {
        // Bits of font, lowest first: 0 h1, 1 h2, 2 alignment, 3 bold, 4 quote, 5 numbered list, 6
        // bullet list. Example: font 9 (binary 1001) lights h1 and bold. The expression font ushr
        // it and 1 parses as ((font ushr it) and 1), which is then compared with 1.
        checkCharLimit()
        refreshPublishState()
        var block_quote = false
        var paragraph_num = false
        var paragraph_dot = false
        var gravity = false
        0.until(8).forEach {
            when (it) {
                0 -> {
                    tintIcon(
                        findViewById(ViewIds.h1),
                        (if (font ushr it and 1 == 1) R.color.font_menu_selected else R.color.font_menu_unselected)
                    )
                }
                1 -> {
                    tintIcon(
                        findViewById(ViewIds.h2),
                        (if (font ushr it and 1 == 1) R.color.font_menu_selected else R.color.font_menu_unselected)
                    )
                }
                2 -> {
                    gravity = (font ushr it and 1 == 1)
                }
                3 -> {
                    tintIcon(
                        findViewById(ViewIds.bold),
                        (if (font ushr it and 1 == 1) R.color.font_menu_selected else R.color.colorAssistText)
                    )
                }
                4 -> {
                    if (font ushr it and 1 == 1) {
                        tintIcon(findViewById(ViewIds.block_quote), R.color.font_menu_selected)
                    } else {
                        tintIcon(findViewById(ViewIds.block_quote), R.color.colorAssistText)
                    }
                    block_quote = font ushr it and 1 == 1
                }
                5 -> {
                    if (font ushr it and 1 == 1) {
                        findViewById<AppCompatImageView>(ViewIds.paragraph).setImageDrawable(
                            drawableOf(
                                this,
                                R.drawable.svg_font_paragraph_num
                            )
                        )
                    }
                    paragraph_num = font ushr it and 1 == 1
                }
                6 -> {
                    // Runs after bit 5. With bit 6 set, the bullet icon replaces a numbered one,
                    // and the normal icon appears only when both list bits are clear.
                    if (font ushr it and 1 == 1) {
                        findViewById<AppCompatImageView>(ViewIds.paragraph).setImageDrawable(
                            drawableOf(
                                this,
                                R.drawable.svg_font_paragraph_dot
                            )
                        )
                    } else if (!paragraph_num) {
                        findViewById<AppCompatImageView>(ViewIds.paragraph).setImageDrawable(
                            drawableOf(
                                this,
                                R.drawable.svg_font_paragraph_normal
                            )
                        )
                    }
                    paragraph_dot = font ushr it and 1 == 1
                }
            }
        }
        when {
            // Alignment works only outside quotes and lists; inside them the button is disabled
            // and greyed.
            !(block_quote || paragraph_num || paragraph_dot) -> {
                findViewById<LinearLayout>(ViewIds.gravity_container).isEnabled = true
                if (gravity)
                    tintIcon(findViewById(ViewIds.gravity), R.color.font_menu_selected)
                else
                    tintIcon(findViewById(ViewIds.gravity), R.color.colorAssistText)
            }
            else -> {
                findViewById<LinearLayout>(ViewIds.gravity_container).isEnabled = false
                tintIcon(findViewById(ViewIds.gravity), R.color.font_menu_disabled)
            }
        }
    }

    /**
     * Only warns: a count above AbsEditorActivity.delay shows a toast, and nothing is blocked.
     */
    private fun checkCharLimit() {
        if (findViewById<KoalaRichEditorView>(ViewIds.editor).getCharactersCount() > AbsEditorActivity.delay) {
            ToastUtils.show(this, "" + String.format(stringOf(this, R.string.editor_max_text_limit), AbsEditorActivity.delay.toString()))
        }
    }

    /**
     * Tints the image view's current drawable with the resolved colour.
     */
    private fun tintIcon(view: ImageView, @ColorRes resId: Int) {
        ActivityCompat.getColor(this, resId).also { color ->
            DrawableCompat.setTint(view.drawable, color)
        }
    }

    private fun openAtUser() {
        AtUserActivity.start(
            this, RequestCodes.code41, mEditorOptionImpl
                .coterieLive?.value, RequestCodes.CODE_AT_DEFAULT
        )
    }

    private fun sendContent(isDraft: Boolean) {
        showLoading(true)
        val degree = Ref.LongRef()
        degree.element = 0
        tempContentList.forEach {
            findViewById<KoalaRichEditorView>(ViewIds.editor).postDelayed(
                SendContentRunnable(
                    it,
                    this,
                    isDraft,
                    degree
                ), degree.element
            )
        }
        findViewById<KoalaRichEditorView>(ViewIds.editor).postDelayed(
            {
                showLoading(false)
            },
            degree.element
        )
    }

    /**
     * Sets the publish state after a title change in the topic editors. dirty disables publish at
     * once. Otherwise, 500 ms later in lifecycleScope, empty content leaves the editor editable
     * and publish disabled. Any content enables publish, drawn in the assist colour in an open
     * area without an area id, and in the title colour otherwise.
     */
    private fun resetTopicTitleStatus() {
        if (dirty) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.setTextColor(colorOf(R.color.colorAssistText))
            }
            return
        }

        lifecycleScope.launch {
            delay(500)
            enabled = editor.getDesc().isEmpty()

            if (enabled) {
                editor.setEditable()
                if (publish.isEnabled) {
                    publish.isEnabled = false
                    publish.setTextColor(colorOf(R.color.colorAssistText))
                }
                return@launch
            } else {
                editor.refresh()
            }
            val coterie: CoterieDetailResponse? = CoterieStore.getCoterie(mEditorOptionImpl.coterieLive?.value?.identifier
                    ?: "")
            val hasDraft = mEditorOptionImpl.partitionLive?.value?.id?.isEmpty() == true

             when {
                coterie?.isOpenArea == true && hasDraft -> {
                    publish.isEnabled = true
                    publish.setTextColor(colorOf(R.color.colorAssistText))
                }
                else -> {
                    publish.isEnabled = true
                    publish.setTextColor(colorOf(R.color.colorTitleTextLevel1))
                }
            }
        }
    }

     /**
      * Updates the counter and the publish button after a content change. Reaching maxTextCount
      * (default 8000) shows the limit toast once. Then, on the editor's queue, empty content keeps
      * publish enabled only when editScore compares above "0" or hasUnsavedChanges is set; any
      * content enables it.
      */
     private fun updateCharCount() {
        val charactersCount = editor.getCharactersCount()
        LogUtils.log("textCount = $charactersCount")
        textCount.text = charactersCount.toString()
        val maxChars = mEditorOptionImpl.maxTextCount()?.value ?: 8000

        if (charactersCount >= maxChars) {
            if (hasPendingChanges.not()) {
                ToastUtils.show(String.format(stringOf(R.string.max_text_size), maxChars))
                hasPendingChanges = true
            }
        }

        editor.post {
            enabled = editor.getDesc().isEmpty()
            if (enabled) {
                editor.setEditable()
                // 编辑分大于0
                if ((editor.editScore?.compareTo("0") ?: -1) > 0) {
                    // The score is compared as text: 5 and 10 sort above "0", "0" and the empty
                    // string do not, and a null score counts as -1.
                    publish.isEnabled = true
                    publish.setTextColor(colorOf(R.color.colorTitleTextLevel1))
                    return@post
                }

                if (publish.isEnabled && !hasUnsavedChanges) {
                    publish.isEnabled = false
                    publish.setTextColor(colorOf(R.color.colorAssistText))
                }

                return@post
            }

            editor.refresh()

            if (publish.isEnabled.not()) {
                publish.isEnabled = true
                publish.setTextColor(colorOf(R.color.colorTitleTextLevel1))
            }
        }
    }

    private fun onPublishClick() {

        if (hasChanges) {
            return
        }

        //可以保存草稿
        val needSaveDraft = if (enabled) mEditorOptionImpl.titleLive?.value.isNullOrEmpty() else false
        if (needSaveDraft) {
            mEditorOptionImpl.saveDraft(prepareUploadData(), prepareAttachmentIndex())
            return
        }

        if (!mEditorOptionImpl.sharedText()?.value.isNullOrEmpty()) {
            // 分享的需要确认
            dropShareDialog.show(supportFragmentManager, "dropShareDialog")
        } else {
            if (mEditorOptionImpl.topicLive?.value == null) {
                adjustKeyboard()
                draftDialog.show(supportFragmentManager, "draftDialog")
                return
            } else {
                dropDraftDialog.show(supportFragmentManager, "dropDraftDialog")
                return
            }
        }
    }

    /**
     * Check-in publish rule. dirty disables publish at once. Otherwise, on the editor's queue,
     * isArticle is true when the space activity names an area but none is chosen, and then publish
     * stays disabled. Empty content enables publish only when the image, video, audio and file
     * requirements all print as "0"; any content enables it.
     */
    private fun updatePublishButton() {

        if (dirty) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.setTextColor(colorOf(R.color.colorAssistText))
            }
            return
        }

        editor.post {
            enabled = editor.getDesc().isEmpty()
            // 活动设置了分区要求但当前没有选择分区
            val isArticle = mEditorOptionImpl.spaceActivityLive?.value?.partitionId != null && mEditorOptionImpl.partitionLive?.value == null

            if (enabled) {
                editor.setEditable()

                // 内容为空时，只有各项要求都为 0 才能发布
                if (("${mEditorOptionImpl.spaceActivityLive?.value?.imageCount}" == "0"
                                && "${mEditorOptionImpl.spaceActivityLive?.value?.videoCount}" == "0"
                                && "${mEditorOptionImpl.spaceActivityLive?.value?.audioCount}" == "0"
                                && "${mEditorOptionImpl.spaceActivityLive?.value?.fileRequirement()}" == "0")
                        && isArticle.not()) {
                    // The requirements are compared as printed text, so a missing space activity
                    // prints null and keeps publish disabled.
                    publish.isEnabled = true
                    publish.setTextColor(colorOf(R.color.colorTitleTextLevel1))
                    return@post
                }

                publish.isEnabled = false
                publish.setTextColor(colorOf(R.color.colorAssistText))

                return@post
            }

            editor.refresh()

            if (isArticle.not()) {
                publish.isEnabled = true
                publish.setTextColor(colorOf(R.color.colorTitleTextLevel1))
            } else {
                publish.isEnabled = false
                publish.setTextColor(colorOf(R.color.colorAssistText))
            }
        }
    }

    /**
     * In sort mode nothing happens. With content present, a new post offers the draft menu and an
     * existing topic the drop-changes question; otherwise a draft is saved.
     */
    private fun onCloseClick() {
        if (hasChanges) {
            return
        }
        if (enabled.not()) {
            if (mEditorOptionImpl.topicLive?.value == null) {
                adjustKeyboard()
                draftDialog.show(supportFragmentManager, "draftDialog")
                return
            } else {
                dropDraftDialog.show(supportFragmentManager, "dropDraftDialog")
                return
            }
        }

        mEditorOptionImpl.saveDraft(prepareUploadData(), prepareAttachmentIndex())
    }

    /**
     * onBackPressed calls this while optionPanelVisible() is true.
     */
    private fun notifyEditorOption() {
        mEditorOptionImpl.notifyChange()
    }

    /**
     * Publish rule for the editors other than check-in, which goes to updatePublishButton. dirty
     * disables publish at once. Otherwise, on the editor's queue, empty content disables publish,
     * and content enables it only together with a non-empty getEditThemeTitle(). contentEmpty
     * keeps the last result.
     */
    private fun refreshPublishState() {
        // the check-in editor's rules: the check-in's requirements, no title
        if (mEditorOptionImpl.isPunchEditor()?.value == true) return updatePublishButton()
        if (dirty) {
            if (publish.isEnabled) {
                publish.isEnabled = false
                publish.setTextColor(getColor(this, R.color.colorAssistText))
            }
        } else {
            editor
                .post {
                    contentEmpty = editor.getDesc().isEmpty()
                    if (contentEmpty) {
                        editor.setEditable()
                        if (publish.isEnabled) {
                            publish.isEnabled = false
                            publish.setTextColor(getColor(this, R.color.colorAssistText))
                        }
                    } else {
                        editor.refresh()
                        val publishable = editor.getEditThemeTitle().isNotEmpty() && !contentEmpty
                        if (publishable) {
                            if (!publish.isEnabled) {
                                publish.isEnabled = true
                                publish.setTextColor(getColor(this, R.color.colorTitleTextLevel1))
                            }
                        } else {
                            publish.isEnabled = false
                            publish.setTextColor(getColor(this, R.color.colorAssistText))
                        }
                    }
                }

        }
    }

    private fun onBackForEditor() {
        if (!hasChanges) {
            if (!contentEmpty) dropDraftDialog.show(supportFragmentManager, "dropDraftDialog")
            else super.onBackPressed()
        }
    }

    private fun onBackForLive() {
        adjustKeyboard()
        val fragmentManager = supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title(getString(this, R.string.exit_edit))
        askDialog.negative(getString(this, R.string.re_edit))
        askDialog.positive(getString(this, R.string.exit)) {
            finish()
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    private fun publishContent() {
        showLoading(false)
        val count = editor.getCharactersCount()
        if (count > (mEditorOptionImpl.maxTextCount()?.value ?: 8000)) {
            ToastUtils.show(
                        String.format(getString(this, R.string.max_text_size), (mEditorOptionImpl.maxTextCount()?.value ?: 8000))
                    )
            return
        }
        var list = ArrayList<JsonItem>()
        for (view in editor.allViews) {
            when (view) {
                is KoalaImageView -> {
                    val imgString = JsonImg(
                        view.fileData.fileUrl,
                        view.fileData.width,
                        view.fileData.height
                    )

                    list.add(JsonItem("img", Gson().fromJson(Gson().toJsonTree(imgString), JsonData::class.java)))
                    LogUtils.log("imgString = $imgString")
                }
                is KoalaEditTextView -> {
                    // Leading empty text blocks are skipped
                    if (list.isEmpty() && view.content.isEmpty()) {
                        continue
                    }

                    view.content.split("\n").forEach { singleText ->
                        val txtString = JsonText(singleText)
                        list.add(JsonItem("text", Gson().fromJson(Gson().toJsonTree(txtString), JsonData::class.java)))
                        LogUtils.log("txtString = $txtString")
                    }
                }
            }
        }
        showLoading(false)
        var result = Gson().toJson(list)
        LogUtils.log("发布出去的JSON = $result")
        val intent = Intent().putExtra("editor_result", result)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Opens the system picker for any openable document of any type. adjustKeyboard toggles the
     * keyboard first, and the pick returns with code19 to onFileSelected.
     */
    private fun openFilePicker() {
        adjustKeyboard()
        var intent = Intent(Intent.ACTION_GET_CONTENT);
        intent.type = "*/*";
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, RequestCodes.code19);
    }

    /**
     * Copies in 1 KB chunks and swallows errors. Each stream is closed in its own try, so a failed
     * close of one does not skip the other.
     */
    private fun copyFile(srcFile: File, destFile: File) {
        var inStream: FileInputStream? = null;
        var outStream: FileOutputStream? = null;
        try {
            inStream = FileInputStream(srcFile);
            outStream = FileOutputStream(destFile);
            val buffer = ByteArray(1024);
            var length: Int = -1;
            while ((inStream.read(buffer)).also({ length = it }) != -1) {
                outStream.write(buffer, 0, length);
            }

        } catch (e: Exception) {
        } finally {
            try {
                inStream?.close();
            } catch (ee: Exception) {
            }
            try {
                outStream?.close();
            } catch (ee: Exception) {
            }
        }
    }

    /**
     * Draft folder under the cache directory returned by LogUtils.
     */
    private fun getDraftDir(): String {
        return LogUtils.getCacheDir(MyApp.instance) + "/draft"
    }

    /**
     * MD5 of the text's UTF-8 bytes as hex, cut to 8 characters by toHexString, or unknown if the
     * digest fails. The same path always gives the same folder name.
     */
    private fun hashMd5(text: String): String {
        var result = "unknown"
        try {
            val instance = MessageDigest.getInstance("MD5")
            val bytes: ByteArray = instance.digest(text.toByteArray(charset = charset("utf-8")))
            result = toHexString(bytes)
        } catch (e: Exception) {
        }
        return result;
    }

    // Hex form of the bytes, cut to its first 8 characters
    private fun toHexString(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (i in bytes.indices) {
            // Each byte yields its high nibble and then its low nibble as HEX_DIGITS indexes; and
            // 0xf keeps negative bytes in range, so byte -1 gives indexes 15 and 15.
            sb.append(AbsEditorActivity.HEX_DIGITS[(bytes[i].toInt() shr 4) and 0xf])
            sb.append(AbsEditorActivity.HEX_DIGITS[(bytes[i].toInt()) and 0xf])
        }
        val result: String
        if (sb.length > 8) {
            result = sb.substring(0, 8)
        } else {
            result = sb.toString()
        }
        return result
    }

    private fun startCameraCapture() {
        capturePath = "capture_" + System.currentTimeMillis() + ".jpg"
        val fileImagePath = File(LogUtils.getCacheDir(this), capturePath)
        val fileUri = LogUtils.getUriForFile(fileImagePath)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        camera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
        startActivityForResult(camera, RequestCodes.code21)
        overridePendingTransition(
            R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    }

    /**
     * Sort mode: the title reads modify order, the editor sorts blocks, and menu_cover becomes
     * visible. While hasChanges is true, publish and cancel leave this mode.
     */
    private fun enterEditMode() {
        hasChanges = true
        editor_title.text = getString(this, R.string.modify_order)
        editor.setSortMode(true)
        menu_cover.visibility = View.VISIBLE
    }

    private fun exitEditMode() {
        editor_title.text = getString(this, R.string.edit_post)
        hasChanges = false
        editor.setSortMode(false)
        menu_cover.visibility = View.GONE
    }

    /**
     * Toggles the keyboard, hiding it when shown and otherwise showing it on the editor.
     */
    private fun adjustKeyboard() {
        if (isKeyboardVisible) LogUtils.hideKeyboard(this)
        else LogUtils.showKeyboard(editor)
    }

    // Removes the temporary camera capture file, if any
    private fun deleteCaptureFile() {
        if (capturePath.isNotEmpty()) {
            val file = File(LogUtils.getCacheDir(this), capturePath)
            // Only a file in the cache directory whose name starts with capture_ and ends with
            // .jpg is deleted.
            if (file.exists() && file.isFile && capturePath.startsWith("capture_")
                && capturePath.endsWith(".jpg")) {
                file.delete()
            }
        }
    }

    /**
     * Whether the content was empty at the last refreshPublishState check; it starts as true.
     */
    private var contentEmpty: Boolean = true

    private var capturePath = ""

    private var startPosition = -1

    private var endPosition = -1

    /**
     * Serialises the editor blocks, in order, into the post's HTML. tempListType tracks an open
     * list (0 none, 1 ol, 2 ul), and every non-list block closes it first. Example: numbered a,
     * numbered b, bullet c, plain d gives <ol><li>a</li><li>b</li></ol><ul><li>c</li></ul><p
     * class="left-text">d</p>. Media blocks become attachment tags whose id is the block's
     * position in indexFiles, so a walk must have filled that list first; a block not in it gets
     * id -1.
     */
    private fun buildContentHtml(): String {
        val views = editor.allViews
        val html = StringBuilder()
        // list标识 1为有序列表，2为无序列表
        var tempListType = 0
        views.forEachIndexed { index, view ->
            if (view is KoalaCardView) {
                // 结束列表
                if (tempListType == 1) {
                    html.append("</ol>")
                } else if (tempListType == 2) {
                    html.append("</ul>")
                }
                tempListType = 0
                appendCardHtml(view, html)

            } else if (view is KoalaEditTextView) {
                view.paragraphs().forEachIndexed { _, it ->
                    when {
                        view.isQuote() -> {
                            // 结束列表
                            if (tempListType == 1) {
                                html.append("</ol>")
                            } else if (tempListType == 2) {
                                html.append("</ul>")
                            }
                            tempListType = 0
                            html.append("<blockquote>")
                            // Line breaks inside a quote paragraph are removed.
                            html.append(it.replace("\n", ""))
                            html.append("</blockquote>")
                        }
                        view.headingType() == 1 -> {
                            // 结束列表
                            if (tempListType == 1) {
                                html.append("</ol>")
                            } else if (tempListType == 2) {
                                html.append("</ul>")
                            }
                            tempListType = 0
                            // Centred text gets the center-text class, and any other gravity gets
                            // left-text; paragraphs use the same rule.
                            if (view.gravity == Gravity.CENTER) {
                                html.append("<h1 class=\"center-text\">")
                            } else html.append("<h1 class=\"left-text\">")
                            html.append(it)
                            html.append("</h1>")
                        }
                        view.headingType() == 2 -> {
                            // 结束列表
                            if (tempListType == 1) {
                                html.append("</ol>")
                            } else if (tempListType == 2) {
                                html.append("</ul>")
                            }
                            tempListType = 0
                            if (view.gravity == Gravity.CENTER) {
                                html.append("<h2 class=\"center-text\">")
                            } else html.append("<h2 class=\"left-text\">")
                            html.append(it)
                            html.append("</h2>")
                        }
                        view.listType() == 1 -> {
                            if (tempListType == 0) {
                                // 开始列表
                                html.append("<ol>")
                            } else if (tempListType == 2) {
                                html.append("</ul>")
                                // 开始列表
                                html.append("<ol>")
                            }
                            tempListType = 1
                            html.append("<li>")
                            html.append(it)
                            html.append("</li>")
                        }
                        view.listType() == 2 -> {
                            if (tempListType == 0) {
                                // 开始列表
                                html.append("<ul>")
                            } else if (tempListType == 1) {
                                html.append("</ol>")
                                // 开始列表
                                html.append("<ul>")
                            }
                            tempListType = 2
                            html.append("<li>")
                            html.append(it)
                            html.append("</li>")
                        }
                        else -> {
                            // 结束列表
                            if (tempListType == 1) {
                                html.append("</ol>")
                            } else if (tempListType == 2) {
                                html.append("</ul>")
                            }
                            tempListType = 0
                            if (view.gravity == Gravity.CENTER) {
                                html.append("<p class=\"center-text\">")
                            } else html.append("<p class=\"left-text\">")
                            html.append(it)
                            html.append("</p>")
                        }
                    }
                    // When this is the last block, any open list is closed after each of its
                    // paragraphs.
                    if (index == views.size - 1) {
                        // 结束列表
                        if (tempListType == 1) {
                            html.append("</ol>")
                        } else if (tempListType == 2) {
                            html.append("</ul>")
                        }
                        tempListType = 0
                    }
                }

            } else if (view is KoalaImageView) {
                view.fileData?.let {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<attachment ")
                    // The id is this file's position in indexFiles, so attachments are matched
                    // by index. The order of that list has to stay in step with the ids written
                    // here.
                    val id = "id=\"${indexFiles.indexOf(it)}\""
                    html.append("type=\"image\" $id")
                    html.append("/>")
                }
            } else if (view is KoalaVideoView) {
                view.fileData?.let {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<attachment ")
                    val id = "id=\"${indexFiles.indexOf(it)}\""
                    html.append("type=\"video\" $id")
                    html.append("/>")
                }

            } else if (view is KoalaAudioView) {
                view.fileData?.let {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<attachment ")
                    val id = "id=\"${indexFiles.indexOf(it)}\""
                    html.append("type=\"audio\" $id")
                    html.append("/>")
                }

            } else if (view is KoalaSliderView) {
                // sliders are not written into the content
            } else if (view is KoalaFileView) {
                view.fileData?.let {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<attachment ")
                    val id = "id=\"${indexFiles.indexOf(it)}\""
                    html.append("type=\"file\" $id")
                    html.append("/>")
                }
            } else if (view is KoalaLinkView) {
                if (view.hasLinkData()) {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<linkcard ")
                    // data-index is the block's position among all editor views, not its position
                    // in indexFiles. The URL, cover and description are HTML-encoded.
                    html.append("href=\"${htmlText(view.linkData.url)}\" data-index=\"$index\" data-image=\"${htmlText(view.linkData.cover
                        ?: "")}\" data-desc=\"${htmlText(view.linkData.desc
                        ?: "")}\" ")
                    html.append(">")
                    // The title is the link title passed through toLinkTitle, or titleFromUrl when
                    // the title is empty or toLinkTitle gives null.
                    val title = if (view.linkData.title.isNullOrEmpty()) {
                        titleFromUrl(view.linkData.url)
                    } else {
                        toLinkTitle(view.linkData.title ?: "") ?: titleFromUrl(view.linkData.url)
                    }
                    html.append(htmlText(title))
                    html.append("</linkcard>")
                }
            } else if (view is KoalaHtmlVideoView) {
                if (view.hasLinkData()) {
                    // 结束列表
                    if (tempListType == 1) {
                        html.append("</ol>")
                    } else if (tempListType == 2) {
                        html.append("</ul>")
                    }
                    tempListType = 0
                    html.append("<linkcard ")
                    // Web-video cards use the same linkcard tag with data-type set to video.
                    html.append("href=\"${htmlText(view.linkData.url)}\" data-index=\"$index\" data-image=\"${htmlText(view.linkData.cover
                        ?: "")}\" data-desc=\"${htmlText(view.linkData.desc
                        ?: "")}\" data-type=\"video\"")
                    html.append(">")
                    val title = if (view.linkData.title.isNullOrEmpty()) {
                        titleFromUrl(view.linkData.url)
                    } else {
                        toLinkTitle(view.linkData.title ?: "") ?: titleFromUrl(view.linkData.url)
                    }
                    html.append(htmlText(title))
                    html.append("</linkcard>")
                }
            } else if (view is KoalaVoteView) {
                // 结束列表
                if (tempListType == 1) {
                    html.append("</ol>")
                } else if (tempListType == 2) {
                    html.append("</ul>")
                }
                tempListType = 0
                // A vote is written as its id only; the vote data itself travels in indexVotes.
                html.append("<vote>${view.mData.id}</vote>")
            } else if (view is KoalaGoodsView) {
                // 结束列表
                if (tempListType == 1) {
                    html.append("</ol>")
                } else if (tempListType == 2) {
                    html.append("</ul>")
                }
                tempListType = 0
                // The serialized data goes into an unquoted attribute. Spaces become &nbsp; so the
                // value is not cut off at the first space.
                html.append("<goods data=${Serializer.Default.serialize(view.mData).replace(" ","&nbsp;")}></goods>")
            }

        }
        LogUtils.log(html.toString())
        return html.toString()
    }

    /**
     * HTML-escapes a value with TextUtils.htmlEncode; null stays null.
     */
    private fun htmlText(value: String?): String? = value?.let { TextUtils.htmlEncode(it) }

    /**
     * Writes a link-preview card. It contains an anchor to the URL and a div whose class follows
     * the card type: music, video, or link for the rest. Inside are the title, the intro, an icon
     * image only when CardUtils gives an icon URL, the source, and the thumbnail or the default
     * icon. A card without data writes nothing, and the same builder is returned.
     */
    private fun appendCardHtml(view: KoalaCardView, html: StringBuilder): StringBuilder {
        val data = view.data ?: return html
        html.append(" <a href=\"")
        html.append(htmlText(data.url))
        html.append("\"")
        html.append(">")
        val type = CardUtils.toCardType(data.type)
        when {
            type == CardUtils.TYPE_ARTICLE ||
                type == CardUtils.TYPE_LINK ||
                type == CardUtils.TYPE_PAGE -> html.append(" <div  class=\"msp-card link-card\" ")
            type == CardUtils.TYPE_MUSIC -> html.append(" <div  class=\"msp-card music-card\" ")
            type == CardUtils.TYPE_VIDEO -> html.append(" <div  class=\"msp-card video-card\" ")
            else -> html.append(" <div  class=\"msp-card link-card\" ")
        }

        html.append("src=\" ")
        html.append(htmlText(data.url))
        html.append("\"")
        html.append(">")
        html.append("<div class=\"card-main\"><div class=\"card-title\">")
        html.append(htmlText(data.title))
        html.append("</div>")
        html.append("<div class=\"card-intro\">")
        html.append(htmlText(data.intro))
        html.append("</div>")
        html.append("<div class=\"card-extra-info\">")
        if (!TextUtils.isEmpty(CardUtils.toIconUrl(data.icon))) {
            html.append("<img src=\"")
            html.append(htmlText(CardUtils.toIconUrl(data.icon)))
            html.append("\"/>")
        }
        html.append("<span >")
        html.append(htmlText(data.source))
        html.append("</span>")
        html.append("</div></div>")
        html.append("<div class=\"card-thumbnail\"><img src=\"")
        if (!TextUtils.isEmpty(data.thumbnail)) {
            html.append(htmlText(data.thumbnail))
        } else {
            html.append(htmlText(CardUtils.toIconUrl("default")))
        }
        html.append("\"></div>")
        html.append("</div>")
        html.append("</a>")
        return html
    }

    /**
     * Applies a chosen area. It stores the area, copies the cached member into the coterie,
     * applies the event's role, and writes the coterie back so the coterie observers run again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun partitionEvent(event: PartitionEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} PartitionEvent $event")
        mEditorOptionImpl.partitionLive?.value = event.partition

        //更新UserInfo中当前角色
        mEditorOptionImpl.coterieLive?.value?.let { coterie ->
            coterie.identifier?.let { CoterieStore.getCoterie(it) }?.me?.let { me ->
                coterie.me = me
                event.current_member_role?.let {
                    mEditorOptionImpl.coterieLive?.value?.me?.role = it
                }
                mEditorOptionImpl.coterieLive?.value = coterie
            }
        }
    }

    /**
     * A finished recording is added as an audio block with the default newLine and keepFocus
     * values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioRecordFinishEvent(event: AudioRecordFinishEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} AudioRecordFinishEvent $event")
        onAudioSelected(event.audio)
    }

    private var editorInterface: EditorOptions? = null

    private var viewCache: HashMap<Int, View?>? = null

    private val textList: List<String> = mutableListOf()

    private val onViewClickListener: View.OnClickListener = View.OnClickListener { }

    private val onTextResult: (String) -> Unit = { }

    private val themeColorLazy by lazy { 50 }

    /**
     * Album cell of the more grid; a tap opens the gallery.
     */
    private val imageGrid by lazy { RecycleGridItem(RecycleGridItemBuilder().icon(R.drawable.svg_font_image).text(R.string.album).width(dp(85f))
        .textColor(color(R.color.colorAssistText)).textSize(dp(12f))) }

    // enabled only while nothing is attached and no vote exists
    private val attachmentGrid by lazy { RecycleGridItem(RecycleGridItemBuilder().icon(R.drawable.svg_file).text(R.string.editor_file).width(dp(85f))
        .textColor(color(R.color.colorAssistText)).textSize(dp(12f))) }

    /** Taps on the "more" grid: pictures, an attachment or a vote. */
    private val moreGridClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Matches the tapped view's tag against the cell objects with equals, so this relies
            // on each cell's view carrying its RecycleGridItem as tag.
            when (view.tag) {
                imageGrid -> openGallery()
                attachmentGrid -> openFilePicker()
                // the goods panel's "add goods": the form, or the panel once it holds goods
                moreGoodsItem -> dataListener.onMoreItemClick(GoodsAddItem(), position)
                // A new vote starts with no data.
                voteGrid -> AddVoteActivity.start(this@NewEditorActivity, mEditorOptionImpl.coterieLive?.value?.identifier ?: "")
                // a new check-in in the post's space and area; its result reloads the post's check-in
                morePunchItem -> OriginatePunchActivity.start(this@NewEditorActivity, mEditorOptionImpl.coterieLive?.value?.identifier ?: "",
                    RequestCodes.originatePunch, mEditorOptionImpl.partitionLive?.value)
            }
        }
    }

    private val audioGrid by lazy { RecycleGridItem() }

    // enabled only while the editor holds no attachment of any kind
    private val menuGrid by lazy { RecycleGridItem() }

    // disabled once a vote is attached
    private val voteGrid by lazy { moreVoteItem }

    /**
     *  refreshes the toolbar icons and grid items after a media view was attached
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun mediaViewAttachEvent(event: MediaViewAttachEvent) {
        Log.d("MyEventBus", "${javaClass.name} MediaViewAttachEvent $event")
        // Limits per toolbar button: images under 50, audio under 1, video under 10, each only
        // while there is no vote. A vote also fades file and link to half opacity and disables the
        // vote cell. menuGrid is enabled only while the editor holds no block of any media kind.
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getImageCount() < 50
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() < 1) {
            (findViewCached(ViewIds.Id.image) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_image)
        } else {
            (findViewCached(ViewIds.Id.image) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_image_disable)
        }
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getAudioCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() < 1) {
            (findViewCached(ViewIds.Id.audio) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_audio)
        } else {
            (findViewCached(ViewIds.Id.audio) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_audio_disable)
        }
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVideoCount() < 10
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() < 1) {
            (findViewCached(ViewIds.Id.video) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_video)
        } else {
            (findViewCached(ViewIds.Id.video) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_video_disable)
        }
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() >= 1) {
            (findViewCached(ViewIds.Id.file) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_file)
            (findViewCached(ViewIds.Id.file) as AppCompatImageView).alpha = 0.5f
            (findViewCached(ViewIds.Id.link) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_editor_link)
            (findViewCached(ViewIds.Id.link) as AppCompatImageView).alpha = 0.5f
        } else {
            (findViewCached(ViewIds.Id.file) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_file)
            (findViewCached(ViewIds.Id.file) as AppCompatImageView).alpha = 1.0f
            (findViewCached(ViewIds.Id.link) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_editor_link)
            (findViewCached(ViewIds.Id.link) as AppCompatImageView).alpha = 1.0f
        }
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() >= 1) {
            voteGrid.layoutParams.enabled = false
            (findViewCached(ViewIds.Id.recycleMore) as RecyclerView).adapter?.notifyDataSetChanged()
        } else {
            voteGrid.layoutParams.enabled = true
            (findViewCached(ViewIds.Id.recycleMore) as RecyclerView).adapter?.notifyDataSetChanged()
        }
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVideoCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getAudioCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getImageCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getFileCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getLinkCardCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getHtmlVideoCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getGoodsCount() < 1) {
            menuGrid.layoutParams.enabled = true
            (findViewCached(ViewIds.Id.recycleMore) as RecyclerView).adapter?.notifyDataSetChanged()
        } else {
            menuGrid.layoutParams.enabled = false
            (findViewCached(ViewIds.Id.recycleMore) as RecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /**
     *  cached view lookup by id
     */
    override fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A null lookup is stored as well, but the null check repeats findViewById on the next
        // call for that id.
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Entry points that open the editor through its deep-link URI.
     */
    companion object {

        /** The editor options of an open editor, for the helpers that work on it from outside. */
        fun viewModelOf(activity: NewEditorActivity): EditorOptions = activity.mEditorOptionImpl

        /** launchEditor under the argument names some screens use. */
        fun start(
                activity: Activity, editorType: String, coterie: Coterie? = null, label: Label? = null,
                spaceActivity: SpaceActivity? = null, model: TypeEditorExtModel? = null,
                partition: Partition? = null, code: Int = RequestCodes.getEditorRequestCode()
        ) = launchEditor(activity, editorType, coterie, label, null, spaceActivity, model, partition, code)

        /**
         * Opens the editor through its deep-link URI, with editorType and each given object, as
         * JSON, as query parameters. From an Activity it starts for a result with the slide-up
         * animation; from any other context it starts in a new task without a result.
         */
        fun launchEditor(
                context: Context,
                editorType: String,
                coterie: Coterie? = null,
                currentLabel: Label? = null,
                holder: String? = null,
                activity: SpaceActivity? = null,
                model: TypeEditorExtModel? = null,
                tempPartition: Partition? = null,
                requestCode: Int = RequestCodes.getEditorRequestCode()
        ) {

            val uriBuilder = Uri.parse(
                    "circles://com.renrorel.circles/editor"
            ).buildUpon()

            uriBuilder.appendQueryParameter(IntentKeys.Keys.editorType, editorType)

            coterie?.let {

                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.coterie, CommonUtils.gson.toJson(it)
                )
            }

            currentLabel?.let {

                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.label, CommonUtils.gson.toJson(it)
                )
            }

            holder?.let {

                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.holder, it
                )
            }

            activity?.let {

                // By default, Gson escapes characters such as <, >, = and & as unicode sequences;
                // disableHtmlEscaping keeps them literal in the space activity's JSON.
                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.spaceActivity, GsonBuilder().disableHtmlEscaping().create().toJson(it)
                )
            }

            model?.let {
                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.extModel, CommonUtils.gson.toJson(it)
                )
            }
            tempPartition?.let {
                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.partition, CommonUtils.gson.toJson(it)
                )
            }

            val newEditorUrl = uriBuilder.build()
            val intent = Intent(Intent.ACTION_VIEW, newEditorUrl)
            if (context !is Activity) {
                // A context that is not an Activity has no task to join, so FLAG_ACTIVITY_NEW_TASK
                // is required.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } else {
                context.startActivityForResult(intent, requestCode)
                context.overridePendingTransition(
                        R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change
                )
            }
        }

        /**
         * Opens the editor for shared content: share set to true, images and files as JSON arrays,
         * and the text as given.
         */
        fun launchWithAttachments(
                context: Context,
                coterie: Coterie? = null,
                imageList: ArrayList<String>,
                fileList: ArrayList<String>,
                text: String = "",
                requestCode: Int = RequestCodes.getEditorRequestCode()
        ) {

            val uriBuilder = Uri.parse(
                    "circles://com.renrorel.circles/editor"
            ).buildUpon()

            uriBuilder.appendQueryParameter(IntentKeys.Keys.share, "true")

            coterie?.let {

                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.coterie, CommonUtils.gson.toJson(it)
                )
            }

            uriBuilder.appendQueryParameter(
                    IntentKeys.Keys.imageList, CommonUtils.gson.toJson(imageList)
            )

            uriBuilder.appendQueryParameter(
                    IntentKeys.Keys.fileList, CommonUtils.gson.toJson(fileList)
            )

            uriBuilder.appendQueryParameter(
                    IntentKeys.Keys.text, text
            )

            uriBuilder.appendQueryParameter(IntentKeys.Keys.share, "true")

            val newEditorUrl = uriBuilder.build()
            val intent = Intent(Intent.ACTION_VIEW, newEditorUrl)
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } else {
                context.startActivityForResult(intent, requestCode)
                context.overridePendingTransition(
                        R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change
                )
            }
        }

        /**
         * Opens the editor as LIVE_EDITOR for a result. The content JSON goes in edit_para, with
         * the draft, title, hint, length limit and news flags as text; no animation is set.
         */
        fun launchLiveEditor(
                activity: Activity,
                identifier: String,
                requestCodeLiveEdit: Int,
                editJson: String = "",
                title: String = "",
                isNews: Boolean = false,
                isDraft: Boolean = true,
                maxContentLength: Int = 8000,
                hint: String = ""
        ) {
            val uri = Uri.parse("circles://com.renrorel.circles/editor").buildUpon().apply {

                appendQueryParameter("edit_para", editJson)

                appendQueryParameter(IntentKeys.Keys.identifier, identifier)

                appendQueryParameter(IntentKeys.Keys.editorType, "LIVE_EDITOR")

                appendQueryParameter(IntentKeys.Keys.isDraft, isDraft.toString())

                appendQueryParameter(IntentKeys.Keys.title, title)

                appendQueryParameter(IntentKeys.Keys.hint, hint)

                appendQueryParameter(IntentKeys.Keys.maxContentLength, maxContentLength.toString())

                appendQueryParameter(IntentKeys.Keys.isNews, isNews.toString())
            }.build()

            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivityForResult(intent, requestCodeLiveEdit)
        }

        /**
         *  json item with its type
         */
        data class JsonItem(
                val type: String?,
                val data: JsonData
        ) : Serializable

        /**
         *  json data
         */
        open class JsonData : Serializable {

            /**
             * These fields are null by default and filled by Gson from the item's data object: img
             * items use url, width and height, and text items use text.
             */
            val url: String? = null
            val width: Int? = null
            val height: Int? = null
            val text: String? = null
        }
    }

    /** The punch theme's title block: each change of its title re-checks the publish button. */
    private val selectionListener = object : KoalaExtView.Listeners.ExtViewCallback {
        override fun onEditorIdle() = refreshPublishState()
    }

    /**
     * Types one topic into the editor as #topic#. Each runnable is posted 50 ms after the one
     * before it: degree is the shared delay, raised as each one is made.
     */
    class SendContentRunnable(
        private val topic: String,
        private val activity: NewEditorActivity,
        private val withSpace: Boolean,
        degree: Ref.LongRef
    ) : Runnable {
        init {
            // Raised here, in the constructor, so the caller's later read of degree.element
            // already includes this runnable's 50 ms.
            degree.element += 50L
        }

        override fun run() {
            // The topic is wrapped in # on both sides, followed by a space when withSpace is true.
            activity.findViewById<KoalaRichEditorView>(R.id.editor).insertText("#$topic#" + if (withSpace) " " else "")
        }
    }
}
