/*
 * Builds a long-image preview of a topic, such as a check-in note, and turns it into a picture
 * that can be saved or shared. onCreate requests storage permissions. Only when they are granted
 * does it read the activity and background-image extras and then run onPageStarted (styling),
 * clearFloatAudio (share dialog and button listeners) and onPageFinished (list setup and cell
 * registration), in that order. refreshContent fills the list with a header, the parsed note body
 * with spacer rows between items, and a QR-code footer, then moves the buttons once layout is
 * measured. Saving and sharing both capture the list with topOffset and bottomOffset;
 * ScreenShotListener writes the JPEG and sends it to the chosen target. finish applies pending
 * experience-level changes, and onDestroy deletes the background image.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import android.app.Activity
import android.graphics.Bitmap
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.ForegroundObserver as ProxyManager
import com.renrorel.coterie.R
import com.renrorel.coterie.im.presentation.model.SharedImage
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.network.repository.ShareBehaviorHelper
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.extension.FileCallback
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.extension.notifyGallery
import com.renrorel.coterie.extension.saveToSdcard
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareImage
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.promptJoinCoterie as handleNotMember
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.utils.show as toastSuccess
import com.renrorel.coterie.widget.ScreenShotRecycleView.ScreenShotCallback
import com.renrorel.coterie.widget.ShareTopicDialog.ShareGroupCompanion.ShareItem
import com.renrorel.coterie.widget.share.ShareToXActivity
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.bumptech.glide.request.RequestOptions
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.CoterieAction
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.*
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dimenOf as dimenPx
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.setRoundedBackground as roundBackground
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.ListItem
import com.renrorel.coterie.model.ParsedLink
import com.renrorel.coterie.model.PunchShareFooterModel
import com.renrorel.coterie.model.PunchShareHeaderModel
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.TextType
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicDetail
import com.renrorel.coterie.model.TopicList
import com.renrorel.coterie.model.TopicText
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.ui.editor.DraftManager as RichTextParser
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.AppInstallChecker
import com.renrorel.coterie.utils.BlurTransformation
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.show as showSuccessToast
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.widget.ScreenShotRecycleView
import com.renrorel.coterie.widget.ScrollSpeedLinearLayoutManger
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.card.AudioViewHolder
import com.renrorel.coterie.widget.card.AttachmentImageHolder
import com.renrorel.coterie.widget.card.AttachmentVideoHolder
import com.renrorel.coterie.widget.card.FileViewHolder
import com.renrorel.coterie.widget.card.LinkCardViewHolder
import com.renrorel.coterie.widget.card.ListItemHolder
import com.renrorel.coterie.widget.card.TopicTextHolder
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.widget.punch.PunchFooterCell
import com.renrorel.coterie.widget.punch.PunchHeaderCell
import com.werb.azure.Azure
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_punch_note_share.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers as au
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements the dialog's ShareClickListener, so a tapped share target arrives in onShareClick,
 * which starts the capture.
 */
class PunchNoteShareActivity : AppBaseActivity(),
    ShareTopicDialog.ShareGroupCompanion.ShareClickListener {

    /**
     * A single adapter holds every row of the preview: the header, spacer Divisions, body items
     * and the footer. The captured image is taken from what it shows.
     */
    private val adapter = MoreAdapter()
    /**
     * Read from the intent in onCreate before the permission check, so finish and the
     * experience-dialog coroutine can use it even when permission is refused. It is internal so
     * ScreenShotListener can read it.
     */
    internal var topic: Topic? = null
    /**
     * Set only inside the permission callback. When it is null, addHeaderModel adds no header and
     * no check-in info is requested.
     */
    internal var spaceActivity: SpaceActivity? = null
    /**
     * Path of the background picture. It is blurred behind the preview and deleted in onDestroy,
     * so this activity owns the file once it is started with it.
     */
    private var imagePath:String? = null
    override fun eventRegister(): Register = Register.CD
    private var shareDialog: ShareTopicDialog? = null
    /**
     * Extra top padding in pixels passed to every captureScreenShot call. It is set to the close
     * button's bottom plus 15dp when the buttons move below the list, and reset to 0 otherwise.
     */
    private var topOffset = 0
    /**
     * Passed to captureScreenShot beside topOffset. In this class it is only ever assigned 0.
     */
    private var bottomOffset = 0

    /**
     * Returns false so the base activity does not colour the status bar on this page.
     * onPageStarted instead pushes the close button down with replaceStatusBarMarginTop.
     */
    override fun usesColoredStatusBar(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_note_share)
        topic = intent.getSerializableExtra(IntentKeys.topicKey) as? Topic
        // The subscribe callback gets true only when both permissions are granted. On refusal it
        // returns early and none of the page setup below runs. The three setup calls must stay in
        // this order because clearFloatAudio builds the listeners that onPageFinished's list works
        // with.
        Azure(this).permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE).subscribe {
            if (!it) return@subscribe
            spaceActivity =
                intent.getSerializableExtra(IntentKeys.spaceActivityKey) as? SpaceActivity
            imagePath = intent.getStringExtra(IntentKeys.imagePathKey)
            onPageStarted()
            clearFloatAudio()
            onPageFinished()
        }.request()
        // If the topic belongs to a space, the experience dialog is shown with the topic's toast
        // data on whichever activity is currently on top. Nothing is shown when that activity is
        // not an AppCompatActivity.
        lifecycleScope.launch {
            (topic?.space?.identifier)?.let { uuid ->
                (MyApp.instance.topActivity.get() as? AppCompatActivity)?.showExpDialog(uuid, topic?.toast)
            }
        }
    }

    /**
     * An empty identifier is used when the topic has no space. If that coterie is not cached or
     * has no theme colour, the four buttons keep their layout background. Otherwise each gets a
     * 6dp rounded background in the theme colour.
     */
    private fun onPageStarted() {
        replaceStatusBarMarginTop(ivClosePunchShare)
        val identifier = topic?.space?.identifier ?: ""
        val coterie: CoterieDetailResponse? = CoterieStore.getCoterie(identifier)
        coterie?.let { coterieR ->
            coterieR.space?.theme_color?.let {
                llSharePunch01.roundBackground(dp(6f), it.color())
                llSavePunch01.roundBackground(dp(6f), it.color())
                llSharePunch02.roundBackground(dp(6f), it.color())
                llSavePunch02.roundBackground(dp(6f), it.color())
            }
        }
        llShowPunchSetting.roundBackground(dp(16f), color(R.color.black_text_40))
        // The background is center-cropped, then blurred, with a transparent placeholder while it
        // loads. A null path leaves the image view untouched.
        imagePath?.let {
            GlideLoader.with(ivPunchShareBg)
                .load(it)
                .apply(
                    RequestOptions()
                        .transform(g(), BlurTransformation())
                        .placeholder(ColorDrawable(color(android.R.color.transparent)))
                )
                .into(ivPunchShareBg)
        }
        cbShowPunchCheck.background = drawable(R.drawable.selector_punch_note_check)
    }

    private fun onPageFinished() {
        // All the following settings target the same ScreenShotRecycleView, which is later
        // captured.
        findViewById<ScreenShotRecycleView>(R.id.mPunchRecycle).adapter = adapter
        val layoutManager = ScrollSpeedLinearLayoutManger(this)
        layoutManager.updateScrollSpeed()
        findViewById<ScreenShotRecycleView>(R.id.mPunchRecycle).layoutManager = layoutManager
        // With nested scrolling off and no item animator, row changes are drawn at once instead of
        // animating.
        findViewById<ScreenShotRecycleView>(R.id.mPunchRecycle).isNestedScrollingEnabled = false
        findViewById<ScreenShotRecycleView>(R.id.mPunchRecycle).itemAnimator = null
        adapter.e()

        // The header, text, list and link-card cells are given a map holding the space identifier,
        // or "" when the topic has no space. The image, file, video, audio and footer cells get no
        // extra data.
        adapter.a(
            RegisterItem(
                R.layout.item_punch_note_share_header,
                PunchHeaderCell::class.java, null,
                mapOf("identifier" to (topic?.space?.identifier ?: ""))
            )
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_text,
                TopicTextHolder::class.java, null,
                mapOf("identifier" to (topic?.space?.identifier ?: ""))
            )
        )
        adapter.a(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_image,
                AttachmentImageHolder::class.java
            )
        )

        adapter.a(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_list,
                ListItemHolder::class.java, null,
                mapOf("identifier" to (topic?.space?.identifier ?: ""))
            )
        )
        adapter.a(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_file,
                FileViewHolder::class.java
            )
        )
        adapter.a(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_video,
                AttachmentVideoHolder::class.java
            )
        )
        adapter.a(
            RegisterItem(
                R.layout.layout_long_screen_shot_cell_audio,
                AudioViewHolder::class.java
            )
        )


        adapter.a(
            LinkCardViewHolder::class.java, null,
            mapOf("identifier" to (topic?.space?.identifier ?: ""))
        )
        adapter.a(
            RegisterItem(
                R.layout.item_punch_note_share_fotter,
                PunchFooterCell::class.java
            )
        )
        // After every cell type has been passed in, adapter.a is given the list view itself.
        adapter.a(findViewById<ScreenShotRecycleView>(R.id.mPunchRecycle))
    }

    /**
     * Shows the dialog that clearFloatAudio creates; before that, shareDialog is null and a tap
     * does nothing.
     */
    private val shareClickListener = View.OnClickListener {
        shareDialog?.show()
    }

    private fun clearFloatAudio() {
        //分享组件
        shareDialog = ShareManager().getSaveImageShareTargets().let {
            ShareTopicDialog(this, it)
        }
        shareDialog?.setOnShareClickListener(this@PunchNoteShareActivity)

        llSharePunch01.setOnClickListener(shareClickListener)
        llSharePunch02.setOnClickListener(shareClickListener)
        llSavePunch01.setOnClickListener(saveClickListener)
        llSavePunch02.setOnClickListener(saveClickListener)
        // Tapping the setting row flips the checkbox, and the checkbox listener rebuilds the list
        // with or without the note body.
        llShowPunchSetting.setOnClickListener {
            cbShowPunchCheck.isChecked = !cbShowPunchCheck.isChecked
        }
        // Both branches call refreshContent with the new checked state. Unchecked shows only the
        // header and footer; checked adds the parsed body.
        cbShowPunchCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                refreshContent(true)
            } else {
                refreshContent(false)
            }
        }
        // Checking the box fires the listener above if the box was unchecked, so the first fill of
        // the list comes from here, with the body shown.
        cbShowPunchCheck.isChecked = true
        // The close button is wired only here, so it only responds when permission was granted.
        ivClosePunchShare.setOnClickListener { finish() }
    }

    /**
     * adapter.c() runs first, even when topic is null and the method returns straight after. The
     * order is header, then body (only when checked), then footer.
     */
    private fun refreshContent(isChecked: Boolean) {
        adapter.c()
        val tempTopic = topic ?: return
        addHeaderModel()
        if (isChecked) {
            val items = RichTextParser.parse(
                RichTextParser.Params(
                    tempTopic.body,
                    tempTopic.attachmentsDetailList,
                    tempTopic.imagesList
                )
            )
            val items1 = items.items
            // Example: a body that parses to a single TopicText with empty text counts as empty,
            // like a body with no items. In both cases the toggle row is hidden and no body rows
            // are added.
            if (items1.size() == 0) {
                llShowPunchSetting.visibility = View.GONE
            } else {
                val firstItem = items1[0]
                if (items1.size() == 1 && firstItem is TopicText && firstItem.text.isNullOrEmpty()) {
                    llShowPunchSetting.visibility = View.GONE
                } else {
                    llShowPunchSetting.visibility = View.VISIBLE
                    // buildItems adds Division spacer rows between the parsed items. Each
                    // resulting row is handed to adapter.b in order, between the header and the
                    // footer.
                    val buildItems = buildItems(items)
                    for (itemData in buildItems) {
                        adapter.b(itemData)
                    }
                }
            }
        }
        addFooterModel(tempTopic)

        // 内容与关闭按钮间距不足时，按钮移到底部并让列表可滚动
        recycleContain.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Waits until both the list and the close button have a measured height, then
                // removes itself so the check runs once for this listener.
                if (findViewById<ScreenShotRecycleView>(R.id.mPunchRecycle).measuredHeight > 0 &&
                    ivClosePunchShare.measuredHeight > 0) {
                    recycleContain.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Example at density 3: dp(15f) is 45px. If recycleContain.top is 160 and the
                    // close button's bottom is 140, the gap of 20 is below 45. The buttons then
                    // move below the list and the list is anchored above them instead of centred.
                    if (recycleContain.top - ivClosePunchShare.bottom < dp(15f)) {
                        llPunchBtnLayout01.visibility = View.GONE
                        llPunchBtnLayout02.visibility = View.VISIBLE
                        (recycleContain.layoutParams as? RelativeLayout.LayoutParams)?.let {
                            it.removeRule(RelativeLayout.CENTER_IN_PARENT)
                            it.addRule(RelativeLayout.ABOVE, R.id.llPunchBtnLayout02)
                        }

                        // With the button bottom at 140 and dp(15f) at 45, topOffset becomes 185.
                        // A transparent Division of that height is handed to adapter.a with index
                        // 0, and the same value is passed to every later capture.
                        topOffset = ivClosePunchShare.bottom + dp(15f)
                        adapter.a(
                            0,
                            Division(
                                color(android.R.color.transparent),
                                topOffset,
                                false
                            )
                        )
                        ivBottomGradient.visibility = View.VISIBLE
                        mPunchRecycle.setScrollChangeListener(
                            object : ScreenShotRecycleView.ScrollChangeListener {
                                override fun onScrolled(
                                    scrollX: Int,
                                    scrollY: Int,
                                    oldScrollX: Int,
                                    oldScrollY: Int
                                ) {
                                    // canScrollVertically(1) is false once the list reaches its
                                    // end. The bottom line and gradient are then hidden, and they
                                    // come back while more content lies below.
                                    if (!mPunchRecycle.canScrollVertically(1)) {
                                        bottomLine.visibility = View.GONE
                                        ivBottomGradient.visibility = View.GONE
                                    } else {
                                        bottomLine.visibility = View.VISIBLE
                                        ivBottomGradient.visibility = View.VISIBLE
                                    }
                                }
                            })
                    } else {
                        // When there is enough room, the offsets are cleared, the upper button row
                        // is shown again and the list is centred in its parent.
                        topOffset = 0
                        bottomOffset = 0
                        llPunchBtnLayout01.visibility = View.VISIBLE
                        llPunchBtnLayout02.visibility = View.GONE

                        (recycleContain.layoutParams as? RelativeLayout.LayoutParams)?.let {
                            it.removeRule(RelativeLayout.ABOVE)
                            it.addRule(RelativeLayout.CENTER_IN_PARENT)
                        }
                    }
                }
            }

        })
    }

    private fun addHeaderModel() {
        // Without a spaceActivity there is no header row and no check-in info request.
        spaceActivity?.let {
            val model = PunchShareHeaderModel(it, author = topic?.author)
            adapter.b(model)
            requestPunchInfo()
        }
    }


    //添加尾部内容
    private fun addFooterModel(topic: Topic) {
        // The QR code and its cache file come from this.topic, while the footer's space comes from
        // the topic parameter. Nothing is added when the topic has no space.
        this.topic?.let { tempTopic ->
            tempTopic.space?.let {
                // The QR bitmap is written to <cache dir>/<topic id>.jpg.
                val shareFile = LogUtils.getCacheDir(applicationContext) + '/' + tempTopic.id + ".jpg"
                // The QR code encodes the share URL template filled with the space identifier, or
                // "" when it is missing, and the topic id. It is drawn at dimen_46 in both width
                // and height.
                val bitmap = CoterieTextUtils.createQrCodeBitmap(String.format(
                    AppEnvironment.shareUrlTemplate(),
                    tempTopic.space?.identifier
                        ?: "", tempTopic.id
                ), applicationContext.dimenPx(R.dimen.dimen_46),
                    applicationContext.dimenPx(R.dimen.dimen_46), shareFile)
                adapter.b(PunchShareFooterModel(null, topic.space, bitmap))
            }
        }
    }

    //个体打卡信息
    private fun requestPunchInfo() {
        // The request is made only when the coterie identifier, the activity id and the author id
        // are all non-empty; otherwise it returns without a call.
        val coterieUuid = topic?.space?.identifier
        val activityId = spaceActivity?.id
        val userId = topic?.author?.id
        if (coterieUuid.isNullOrEmpty() || activityId.isNullOrEmpty() || userId.isNullOrEmpty())
            return
        punchViewModel.fetchActivityOrFail(coterieUuid, activityId, userId,
            {
                // 打卡活动
                val items = adapter.a()
                // On success, the header row is located by type among the adapter's items, and
                // that one row is refreshed with the fetched data passed as the change payload.
                val dataIndex = items.indexOfFirst { data -> data is PunchShareHeaderModel }
                adapter.notifyItemChanged(dataIndex, it)

            })
    }

    /**
     * 文本集合加分割线
     */
    private fun buildItems(itemDetail: TopicDetail): MutableList<Any> {
        // Every body starts with a dimen_16 spacer above its first item.
        val dataList = mutableListOf<Any>()

        dataList.add(
            Division(
                color(R.color.colorWindowBg),
                dimenPx(R.dimen.dimen_16),
                false
            )
        )

        // For each item, the previous item's type decides which spacer goes before it. For
        // example, a paragraph after a list gets a dimen_14 spacer. A list with rows x and y after
        // text yields dimen_14, ListItem(0, x), dimen_10, ListItem(1, y). An image after a list
        // yields dimen_12, the image, dimen_12.
        val draftItems = itemDetail.items
        for (i in 0 until draftItems.size()) {
            val item = draftItems[i]
            var findPreItem: Any? = null
            // Null items add nothing, and because a null is neither text nor list, no closing
            // spacer is added for it either.
            if (item != null) {
                findPreItem = draftItems[i - 1]
                if (item is TopicText) {
                    when (item.textType) {
                        // Paragraphs, headings and quotes get a dimen_14 spacer only when they
                        // follow text or a list. Other text types are added with no spacer before
                        // them.
                        TextType.P, TextType.H1, TextType.H2, TextType.QUOTE -> {
                            //文本/引用 分割
                            if (findPreItem is TopicText || findPreItem is TopicList) {
                                dataList.add(
                                    Division(
                                        color(R.color.colorWindowBg),
                                        dimenPx(R.dimen.dimen_14),
                                        false
                                    )
                                )
                            }
                        }
                        else ->{
                            //其它
                        }
                    }
                    // 第一项文本为空时不添加
                    if (i == 0) {
                        // Only the first text item is dropped when its text is empty; empty texts
                        // later in the body are still added.
                        if (item.text.isNotEmpty()) {
                            dataList.add(item)
                        }
                    } else {
                        dataList.add(item)
                    }
                } else if (item is TopicList) {
                    //列表分割
                    findPreItem = draftItems[i - 1]
                    if (findPreItem is TopicText) {
                        //上一个是文本
                        dataList.add(
                            Division(
                                color(R.color.colorWindowBg),
                                dimenPx(R.dimen.dimen_14),
                                false
                            )
                        )
                    } else if (findPreItem is TopicList) {
                        //上一个是列表
                        dataList.add(
                            Division(
                                color(R.color.colorWindowBg),
                                dimenPx(R.dimen.dimen_10),
                                false
                            )
                        )
                    }
                    // Each row of a list becomes its own ListItem carrying its index and the list
                    // type. A dimen_10 spacer goes between rows but not after the last one.
                    for (index in 0 until item.items.size) {
                        dataList.add(
                            ListItem(
                                index,
                                item.items[index],
                                item.listType
                            )
                        )
                        if (index < item.items.size - 1) {
                            //子项之间分割
                            dataList.add(
                                Division(
                                    color(R.color.colorWindowBg),
                                    dimenPx(R.dimen.dimen_10),
                                    false
                                )
                            )
                        }
                    }
                } else if (item is AttachmentImage ||
                    item is AttachmentFile ||
                    item is AttachmentVideo ||
                    item is AttachmentAudio
                ) {
                    //图片/文件/视频/音频   分割
                    if (findPreItem is TopicText) {
                        //上一个是文本
                        if (!findPreItem.text.isNullOrEmpty()) {
                            // No spacer is added after an empty preceding text, so the attachment
                            // sits directly under it. A trailing dimen_12 spacer always follows
                            // the attachment.
                            dataList.add(
                                Division(
                                    color(R.color.colorWindowBg),
                                    dimenPx(R.dimen.dimen_12),
                                    false
                                )
                            )
                        }
                    } else if (findPreItem is TopicList) {
                        //上一个是列表
                        dataList.add(
                            Division(
                                color(R.color.colorWindowBg),
                                dimenPx(R.dimen.dimen_12),
                                false
                            )
                        )
                    }
                    dataList.add(item)

                    //尾部分割
                    dataList.add(
                        Division(
                            color(R.color.colorWindowBg),
                            dimenPx(R.dimen.dimen_12),
                            false
                        )
                    )
                } else if (item is ParsedLink) {
                    //链接  分割
                    if (findPreItem is TopicText) {
                        //上一个是文本
                        if (!findPreItem.text.isNullOrEmpty()) {
                            // Links follow the same spacing rules as attachments: dimen_12 before
                            // them after non-empty text or a list, and dimen_12 after them.
                            dataList.add(
                                Division(
                                    color(R.color.colorWindowBg),
                                    dimenPx(R.dimen.dimen_12),
                                    false
                                )
                            )
                        }
                    } else if (findPreItem is TopicList) {
                        //上一个是列表
                        dataList.add(
                            Division(
                                color(R.color.colorWindowBg),
                                dimenPx(R.dimen.dimen_12),
                                false
                            )
                        )
                    }
                    dataList.add(item)
                    //尾部分割
                    dataList.add(
                        Division(
                            color(R.color.colorWindowBg),
                            dimenPx(R.dimen.dimen_12),
                            false
                        )
                    )
                } else {
                    // Any other item type is added as it is, with no spacers around it.
                    dataList.add(item)
                }
            }
            // When the body ends in text or a list, a closing dimen_7 spacer is added. Attachment
            // and link endings already carry their own trailing dimen_12.
            if (i == draftItems.size() - 1 &&
                (draftItems[i] is TopicText || draftItems[i] is TopicList)
            ) {
                //最后是文本或列表时加尾部分割
                dataList.add(
                    Division(
                        color(R.color.colorWindowBg),
                        dimenPx(R.dimen.dimen_7),
                        false
                    )
                )
            }
        }
        return dataList
    }

    private val coteOperationViewModel by lazy {
        // Created lazily on first access and scoped to this activity by ViewModelProvider.
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    private val punchViewModel by lazy {
        // Created on the first requestPunchInfo call and scoped to this activity, so it survives
        // configuration changes like any ViewModel.
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    //保存长图
    private val saveLongPictureClickListener = View.OnClickListener {
            // The loading indicator is shown before capture and hidden only in onTooLong or after
            // the file is saved.
            showLoading(true, false)
            findViewById<ScreenShotRecycleView>(R.id.mPunchRecycle).captureScreenShot(
                object : ScreenShotRecycleView.ScreenShotCallback {
                    override fun onTooLong() {
                        showLoading(false, true)
                        showToast(stringRes(R.string.long_picture_limit))
                    }

                    override fun onCaptured(bitmap: Bitmap) {
                        if (bitmap != null) {
                            // Each save writes a new file named with a random UUID in the app
                            // storage directory, so earlier saves are never overwritten. The
                            // gallery is then told about the file so it appears there.
                            bitmap.saveToSdcard(
                                AppStorage.directory() + "/" + UUID.randomUUID()
                                    .toString() + ".jpg",
                                object : FileCallback {
                                    override fun onSaved(file: File) {
                                        showLoading(false, true)
                                        file.notifyGallery()
                                        showSuccessToast(MyApp.instance.stringRes(R.string.photo_save_succeed))
                                    }
                                }
                            )
                        }
                    }
                }, ivTempOneScreenPicture, topOffset, bottomOffset
            )
    }

    /**
     * The view listener does not hold the activity directly. SaveClickListener reaches it through
     * a weak reference, and a click after the activity is collected does nothing.
     */
    private val saveClickListener =
        SaveClickListener(
            this
        )

    class SaveClickListener(activity: PunchNoteShareActivity) : View.OnClickListener {
        var activityRef: WeakReference<PunchNoteShareActivity>? = WeakReference(activity)
        override fun onClick(v: View?) {
            activityRef?.get()?.saveLongPictureClickListener?.onClick(v)
        }
    }

    /**
     * Holds the activity strongly for the length of the capture and save. It is created anew for
     * each share click in onShareClick.
     */
    class ScreenShotListener(
        private val activity: PunchNoteShareActivity,
        private val shareItem: ShareItem
    ) : ScreenShotCallback {
        override fun onCaptured(bitmap: Bitmap) {
            bitmap?.let {

                // Each share writes a fresh JPEG with a random UUID name. That path is what every
                // share target receives.
                val savePath = "${AppStorage.directory()}/${UUID.randomUUID()}.jpg"
                it.saveToSdcard(savePath, object : FileCallback {
                    override fun onSaved(file: File) {
                        activity.showLoading(false, true)
                        // The bitmap is recycled only after onSaved reports the file written,
                        // since saving still needs its pixels.
                        if (!it.isRecycled) {
                            it.recycle()
                        }
                        activity.topic?.let { topic ->
                            val identifier = topic.space?.identifier ?: ""
                            val shareTo = shareItem.shareTo
                            // Targets are matched by comparing the item's shareTo string with the
                            // ShareTo enum names. The WECHAT, WECHAT_MOMENT, WEIBO and QQ branches
                            // first queue a share request: reshareTopicNote for check-in notes,
                            // shareTopicNote for plain topics, nothing for other types. They then
                            // share the image with the identifier attached.
                            if (shareTo == ShareTo.WECHAT.name) {
                                if (topic.type == TopicType.CHECK_IN_NOTE.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.reshareTopicNote(identifier, topic.id)
                                    )
                                } else if (topic.type == TopicType.TOPIC.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.shareTopicNote(identifier, topic.id)
                                    )
                                }
                                // The two WECHAT branches build ShareManager without an activity,
                                // while WEIBO, QQ, FACEBOOK, TWITTER and MORE pass a weak
                                // reference to this activity.
                                ShareManager().share(
                                    ShareData(
                                        ShareTo.WECHAT.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    ).also {
                                        it.identifier = identifier
                                    })
                            } else if (shareTo == ShareTo.WECHAT_MOMENT.name) {
                                if (topic.type == TopicType.CHECK_IN_NOTE.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.reshareTopicNote(identifier, topic.id)
                                    )
                                } else if (topic.type == TopicType.TOPIC.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.shareTopicNote(identifier, topic.id)
                                    )
                                }
                                ShareManager().share(
                                    ShareData(
                                        ShareTo.WECHAT_MOMENT.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    ).also {
                                        it.identifier = identifier
                                    })

                            } else if (shareTo == ShareTo.WEIBO.name) {
                                if (topic.type == TopicType.CHECK_IN_NOTE.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.reshareTopicNote(identifier, topic.id)
                                    )
                                } else if (topic.type == TopicType.TOPIC.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.shareTopicNote(identifier, topic.id)
                                    )
                                }
                                ShareManager(WeakReference<Activity>(activity)).share(
                                    ShareData(
                                        ShareTo.WEIBO.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    ).also {
                                        it.identifier = identifier
                                    })
                            } else if (shareTo == ShareTo.QQ.name) {
                                if (topic.type == TopicType.CHECK_IN_NOTE.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.reshareTopicNote(identifier, topic.id)
                                    )
                                } else if (topic.type == TopicType.TOPIC.type) {
                                    ProxyManager.addPendingRequest(
                                        identifier,
                                        TopicRequest.shareTopicNote(identifier, topic.id)
                                    )
                                }
                                ShareManager(WeakReference<Activity>(activity)).share(
                                    ShareData(
                                        ShareTo.QQ.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    ).also {
                                        it.identifier = identifier
                                    })
                            } else if (shareTo == ShareTo.IM.name) {
                                // Share behaviour is recorded with type 6 before the membership
                                // check, so it is logged even when a non-member is sent to the
                                // join prompt instead.
                                ShareBehaviorHelper.shareBehavior(
                                    identifier = identifier,
                                    type = 6,
                                    topic = topic
                                )
                                val response = CoterieStore.getCoterie(identifier)
                                if (response?.me == null) {
                                    activity.handleNotMember(identifier)
                                    return
                                }
                                ShareToXActivity.start(
                                    activity,
                                    true,
                                    sharedImage = SharedImage(identifier, savePath)
                                )
                            } else if (shareTo == ShareTo.FACEBOOK.name) {
                                // FACEBOOK, TWITTER and MORE share the image with no pending
                                // request and no identifier set on the ShareData.
                                ShareManager(WeakReference<Activity>(activity)).share(
                                    ShareData(
                                        ShareTo.FACEBOOK.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    )
                                )
                            } else if (shareTo == ShareTo.TWITTER.name) {
                                ShareManager(WeakReference<Activity>(activity)).share(
                                    ShareData(
                                        ShareTo.TWITTER.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    )
                                )
                            } else if (shareTo == ShareTo.MORE.name) {
                                ShareManager(WeakReference<Activity>(activity)).share(
                                    ShareData(
                                        ShareTo.MORE.name,
                                        ShareType.IMAGE.name,
                                        longImagePath = ShareImage(savePath, topic)
                                    )
                                )
                            } else if (shareTo == ShareTo.SAVE_IMAGE.name) {
                                // Saving records type 7 and only registers the already-written
                                // file with the gallery. An unmatched target leaves the file saved
                                // with no further action.
                                ShareBehaviorHelper.shareBehavior(
                                    identifier = identifier,
                                    type = 7,
                                    topic = activity.topic
                                )
                                file.notifyGallery()
                                activity.toastSuccess(
                                    getString(MyApp.instance, R.string.photo_save_succeed)
                                )
                            }
                        }
                    }
                })
            }
        }

        override fun onTooLong() {
            // A capture that is too long hides the loading indicator and shows a toast; nothing is
            // written.
            activity.showLoading(false, true)
            activity.toast(
                getString(activity, R.string.long_picture_limit)
            )
        }
    }

    override fun finish() {
        super.finish()

        // Exit slide matches the entry animation in start, so the page slides back down.
        this.overridePendingTransition(
            R.anim.activity_anim_not_change,
            R.anim.activity_anim_top_to_bottom
        )
        // Applies pending experience changes only when the cached member's level is below the
        // topic's toast level. For example, level 2 with a toast at level 3 copies level, total
        // exp and next exp into me and dispatches an update; level 3 against 3 does nothing.
        topic?.space?.identifier?.let { identifier ->
            topic?.toast?.let { toast ->
                CoterieStore.getCoterie(identifier)?.me?.let { me ->
                    if (me.level < toast.level) {
                        me.level = toast.level
                        me.experiences = toast.total_exp
                        me.suffer = toast.next_exp
                        CoterieStore.dispatch(CoterieAction.CoterieMeUpdate(identifier, me))
                        // 稍后在当前顶部页面展示经验提示
                        GlobalScope.launch(au.Main) {
                            delay(500L)
                            (MyApp.instance.topActivity.get() as? AppCompatActivity)
                                ?.showExpDialog(identifier, toast)
                        }
                    }
                }
            }
        }
        // A score notice on the topic is shown as a toast 500 ms after closing, independent of the
        // level check.
        topic?.receive_score_notice?.let { notice ->
            GlobalScope.launch(au.Main) {
                delay(500L)
                showToast(notice)
            }
        }
    }

    override fun onShareClick(data: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
        // The dialog is dismissed first, whatever happens next.
        shareDialog?.dismiss()
        // WeChat and Moments shares need WeChat installed, and QQ needs QQ. Otherwise a toast is
        // shown and no capture starts.
        if ((data.shareTo == ShareTo.WECHAT.name || data.shareTo == ShareTo.WECHAT_MOMENT.name) && !AppInstallChecker.isWeChatInstalled()) {
            MyApp.instance.showToast(MyApp.instance.stringRes(R.string.wx_share_error))
            return
        }
        if (data.shareTo == ShareTo.QQ.name && !AppInstallChecker.isQQInstalled()) {
            MyApp.instance.showToast(MyApp.instance.stringRes(R.string.qq_share_error))
            return
        }
        showLoading(true, false)
        // Uses the same capture view and offsets as the save button, so shared and saved images
        // match the current layout.
        findViewById<ScreenShotRecycleView>(R.id.mPunchRecycle).captureScreenShot(
            ScreenShotListener(
                this,
                data
            ), ivTempOneScreenPicture, topOffset, bottomOffset
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to every added fragment.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment.isAdded) {
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        }
    }


    companion object {
        /**
         * Only non-null values are put in the intent. A null activity starts nothing.
         */
        fun start(activity: Activity?,
                  topic: Topic?,
                  spaceActivity: SpaceActivity?,
                  imagePath:String?) {
            val intent = Intent(activity, PunchNoteShareActivity::class.java)
            topic?.let {
                intent.putExtra(IntentKeys.topicKey, it)
            }
            spaceActivity?.let {
                intent.putExtra(IntentKeys.spaceActivityKey, it)
            }
            imagePath?.let {
                intent.putExtra(IntentKeys.imagePathKey, it)
            }
            activity?.startActivity(intent)
            // Slides the page up from the bottom, the reverse of the animation in finish.
            activity?.overridePendingTransition(
                R.anim.activity_anim_bottom_to_top,
                R.anim.activity_anim_not_change
            )
        }
    }

    override fun onDestroy() {
        //销毁时删除背景图片
        val file = File(imagePath?:"")
        if (file.exists()) file.delete()
        super.onDestroy()
    }
}
