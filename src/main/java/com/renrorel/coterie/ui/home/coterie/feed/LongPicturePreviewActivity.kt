/*
 * Builds a scrollable, long-screenshot view of one topic that the user can save as a picture or
 * share to a chosen network. Storage permissions are requested first; only on grant does
 * onPageFinished read the Topic from the intent, build the share dialog and register renderers on
 * the MoreAdapter before any items are added. loadTopicDetail fetches the full topic and feeds the
 * adapter in a fixed order: header, optional title, body items from buildDetailItems, then a
 * QR-code footer. Check-in notes refresh their header twice more as the activity and calendar
 * calls return. Saving and sharing both capture mLongPhotoRecycle to a bitmap and write it to a
 * UUID-named jpg before acting.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ForegroundObserver as RequestBinder
import com.renrorel.coterie.extension.FileCallback
import com.renrorel.coterie.extension.FileExt
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.dimenOf as getDimenPx
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStr
import com.renrorel.coterie.extension.saveToSdcard
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.ListItem
import com.renrorel.coterie.model.ParsedLink
import com.renrorel.coterie.model.PunchShareHeaderModel
import com.renrorel.coterie.model.ShotFooterData
import com.renrorel.coterie.model.TextType
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicDetail
import com.renrorel.coterie.model.TopicList
import com.renrorel.coterie.model.TopicText
import com.renrorel.coterie.model.TopicTitle
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.repository.ShareBehaviorHelper
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.network.viewmodel.CoterieOperationViewModel
import com.renrorel.coterie.network.viewmodel.PunchViewModel
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareImage
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.DraftManager as RichTextParser
import com.renrorel.coterie.utils.AppInstallChecker
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.ScreenShotRecycleView
import com.renrorel.coterie.widget.ScrollSpeedLinearLayoutManger
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.widget.card.TopicVote
import com.renrorel.coterie.widget.card.AudioViewHolder
import com.renrorel.coterie.widget.card.FileViewHolder
import com.renrorel.coterie.widget.card.AttachmentImageHolder
import com.renrorel.coterie.widget.card.ListItemHolder
import com.renrorel.coterie.widget.card.TopicTextHolder
import com.renrorel.coterie.widget.card.AttachmentVideoHolder
import com.renrorel.coterie.widget.card.ShotFooterHolder
import com.renrorel.coterie.widget.card.TopicHolder
import com.renrorel.coterie.widget.card.TopicVoteViewHolder
import com.renrorel.coterie.widget.card.LinkCardViewHolder
import com.renrorel.coterie.widget.card.TopicTitleHolder
import com.renrorel.coterie.widget.punch.PunchFooterCell
import com.renrorel.coterie.widget.punch.PunchHeaderCell
import com.renrorel.coterie.widget.goods.GoodsCardViewHolder
import com.werb.azure.Azure
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_long_photo_preview.*
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Implements the share dialog's click listener, so a target picked in ShareTopicDialog comes back
 * through onShareClick on this activity.
 */
class LongPicturePreviewActivity : AppBaseActivity(), ShareTopicDialog.ShareGroupCompanion.ShareClickListener {
    /**
     * Assigned in onPageFinished, which only runs after the storage permissions are granted;
     * reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: MoreAdapter
    /**
     * Starts as the Topic passed in the intent, is replaced by the fetched detail on success and
     * set to null when the fetch fails; both buttons show a topic_not_found toast while it is
     * null.
     */
    private var topic: Topic? = null
    private var shareDialog: ShareTopicDialog? = null
    /**
     * Evaluated once on first use; a missing intent or missing extra both give an empty string,
     * and loadPunchInfo returns early when it is empty.
     */
    private val identifier by lazy {
        intent?.let {
            it.getStringExtra(IntentKeys.identifierKey)
        }
            ?: ""
    }
    /**
     * Obtained through ViewModelProvider with this activity as owner, so the same instance is
     * returned for the activity's lifetime.
     */
    private val punchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }
    private val coteOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }
    private var previewBitmap: Bitmap? = null

    /**
     * Closes the dialog, stops early with a toast if the required app is missing, then captures
     * the list, saves it as a jpg, queues a share request for the topic and hands the saved path
     * to ShareManager for the picked target.
     */
    override fun onShareClick(item: ShareTopicDialog.ShareGroupCompanion.ShareItem) {
        shareDialog?.dismiss()

        // Both WeChat targets share the same install check and error text; every other target
        // skips it.
        if (item.shareTo == ShareTo.WECHAT.name || item.shareTo == ShareTo.WECHAT_MOMENT.name) {
            if (!AppInstallChecker.isWeChatInstalled()) {
                ToastUtils.show(
                    MyApp.instance,
                    MyApp.instance.getStr(R.string.wx_share_error)
                )

                return
            }
        }

        // QQ has its own install check; Weibo, Facebook, Twitter and More go straight to capture.
        if (item.shareTo == ShareTo.QQ.name) {
            if (!AppInstallChecker.isQQInstalled()) {
                ToastUtils.show(
                    MyApp.instance,
                    MyApp.instance.getStr(R.string.qq_share_error)
                )

                return
            }
        }

        // Loading is shown here and hidden in only two places, onTooLong and onSaved, so the
        // capture must end in one of them.
        showLoading(true, false)
        // The two dimension values and ivTempOneScreenPicture are passed through to
        // captureScreenShot unchanged; the same arguments are used by the save button.
        mLongPhotoRecycle.captureScreenShot(
            object : ScreenShotRecycleView.ScreenShotCallback {
                // Called instead of onCaptured when the content is too long to capture; nothing is
                // saved and no share or pending request happens.
                override fun onTooLong() {
                    showLoading(false, true)
                    ToastUtils.show(
                        this@LongPicturePreviewActivity,
                        getStr(R.string.long_picture_limit)
                    )
                }

                override fun onCaptured(bitmap: Bitmap) {
                    val directory = AppStorage.directory()
                    // A fresh UUID per capture gives each share its own file, e.g.
                    // "<directory>/3f2a….jpg", so repeated shares never overwrite one another.
                    val fileName = UUID.randomUUID().toString()
                    val imagePath = "$directory/$fileName.jpg"
                    bitmap?.saveToSdcard(imagePath, object : FileCallback {
                        override fun onSaved(file: File) {
                            showLoading(false, true)

                            // The pending request is queued before the share call, keyed by
                            // identifier, and only when topic is non-null at the moment the file
                            // is saved.
                            when {
                                topic != null -> {
                                    when {
                                        // Check-in notes queue shareTopicNote while ordinary
                                        // topics queue reshareTopicNote; any other type queues
                                        // nothing but is still shared below.
                                        topic?.type == TopicType.CHECK_IN_NOTE.type -> {
                                            RequestBinder.addPendingRequest(
                                                identifier,
                                                TopicRequest.shareTopicNote(
                                                    identifier,
                                                    topic!!.id
                                                )
                                            )
                                        }

                                        topic?.type == TopicType.TOPIC.type -> {
                                            RequestBinder.addPendingRequest(
                                                identifier,
                                                TopicRequest.reshareTopicNote(
                                                    identifier,
                                                    topic!!.id
                                                )
                                            )
                                        }

                                        else -> {
                                        }
                                    }
                                }
                            }

                            // Dispatches on the target name string; a name that matches no branch
                            // leaves the saved jpg unshared.
                            when (item.shareTo) {
                                // Both WeChat branches build ShareManager without an activity
                                // reference, unlike the other targets.
                                ShareTo.WECHAT.name -> {
                                    ShareManager().share(
                                        ShareData(
                                            shareTo = ShareTo.WECHAT.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(imagePath, topic)
                                        ).apply {
                                            // Falls back to a single space when topic or its space
                                            // is null; the same fallback appears for WeChat
                                            // Moments, Weibo and QQ.
                                            identifier = topic?.space?.identifier ?: " "
                                        }
                                    )
                                }

                                ShareTo.WECHAT_MOMENT.name -> {
                                    ShareManager().share(
                                        ShareData(
                                            shareTo = ShareTo.WECHAT_MOMENT.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(imagePath, topic)
                                        ).apply {
                                            identifier = topic?.space?.identifier ?: " "
                                        }
                                    )
                                }

                                ShareTo.WEIBO.name -> {
                                    // The activity is wrapped in a WeakReference, so the manager
                                    // does not by itself keep the activity reachable after it is
                                    // destroyed.
                                    ShareManager(WeakReference(this@LongPicturePreviewActivity)).share(
                                        ShareData(
                                            shareTo = ShareTo.WEIBO.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(imagePath, topic)
                                        ).apply {
                                            identifier = topic?.space?.identifier ?: " "
                                        }
                                    )
                                }

                                ShareTo.QQ.name -> {
                                    ShareManager(WeakReference(this@LongPicturePreviewActivity)).share(
                                        ShareData(
                                            shareTo = ShareTo.QQ.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(imagePath, topic)
                                        ).apply {
                                            identifier = topic?.space?.identifier ?: " "
                                        }
                                    )
                                }

                                // Facebook, Twitter and More build ShareData without setting
                                // identifier, so its default from ShareData applies.
                                ShareTo.FACEBOOK.name -> {
                                    ShareManager(WeakReference(this@LongPicturePreviewActivity)).share(
                                        ShareData(
                                            shareTo = ShareTo.FACEBOOK.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(imagePath, topic)
                                        )
                                    )
                                }

                                ShareTo.TWITTER.name -> {
                                    ShareManager(WeakReference(this@LongPicturePreviewActivity)).share(
                                        ShareData(
                                            shareTo = ShareTo.TWITTER.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(imagePath, topic)
                                        )
                                    )
                                }

                                ShareTo.MORE.name -> {
                                    ShareManager(WeakReference(this@LongPicturePreviewActivity)).share(
                                        ShareData(
                                            shareTo = ShareTo.MORE.name,
                                            shareType = ShareType.IMAGE.name,
                                            longImagePath = ShareImage(imagePath, topic)
                                        )
                                    )
                                }
                            }
                        }
                    })
                }
            },
            ivTempOneScreenPicture,
            getDimenPx(R.dimen.dimen_8),
            getDimenPx(R.dimen.dimen_5)
        )
    }

    /**
     * Permission result arrives asynchronously; the rest of set-up waits inside the subscribe
     * callback.
     */
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_long_photo_preview)

        // Requests both storage permissions together; the result passed to subscribe is a single
        // boolean for the pair.
        Azure(this)
            .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe {
                // On grant the page is built; on denial the activity closes, so no other method
                // here runs without the permissions.
                if (it) {
                    onPageFinished()
                } else {
                    finish()
                }
            }
            .request()
    }

    @SuppressLint("CheckResult")
    private fun onPageFinished() {
        // The cast is non-null, so the intent must carry a Topic under topicKey, as start always
        // puts one.
        topic = intent.getSerializableExtra(IntentKeys.topicKey) as Topic
        adapter = MoreAdapter()
        // The dialog is created once per activity and reused for every share tap; onDestroy
        // dismisses it if still showing.
        shareDialog = ShareTopicDialog(
            this,
            ShareManager().getNullShareTargets()
        )
        shareDialog?.setOnShareClickListener(this)

        // Continues set-up with the toolbar, the list, the renderer registrations and finally the
        // detail load, in that order.
        clearFloatAudio()
    }

    /**
     * Configures the toolbar and list, registers every renderer on the adapter, starts
     * loadTopicDetail, and wires the save and share buttons.
     */
    private fun clearFloatAudio() {
        toolbar.navigationIcon = getDrawableRes(R.drawable.svg_back)
        // Back navigation goes through the overridden finish, so the closing animation is applied.
        toolbar.setNavigationOnClickListener {
            finish()
        }
        toolbar.setBackgroundColor(getColorRes(R.color.colorToolBarBg))
        midTitle.text = getStr(R.string.topic_long_photo_preview)
        midTitle.setTextColor(getColorRes(R.color.colorToolBarText))

        mLongPhotoRecycle.adapter = adapter
        // updateScrollSpeed is called before the manager is attached to the list.
        val linearLayoutManger = ScrollSpeedLinearLayoutManger(this)
        linearLayoutManger.updateScrollSpeed()
        mLongPhotoRecycle.layoutManager = linearLayoutManger
        // Nested scrolling is turned off for the list.
        mLongPhotoRecycle.isNestedScrollingEnabled = false
        (mLongPhotoRecycle.itemAnimator as DefaultItemAnimator).supportsChangeAnimations =
            false

        adapter.apply {
            e()

            // 头部视图渲染器
            a(
                com.werb.library.link.RegisterItem(
                    R.layout.layout_long_screen_shot_header,
                    TopicHolder::class.java
                )
            )

            // PunchHeaderCell and several later holders receive the identifier through this map,
            // the same value used for every request in this activity.
            a(
                com.werb.library.link.RegisterItem(
                    R.layout.item_punch_note_share_header,
                    PunchHeaderCell::class.java,
                    null,
                    mapOf("identifier" to identifier)
                )
            )

            // 文本视图渲染器
            a(
                com.werb.library.link.RegisterItem(
                    R.layout.layout_long_screen_shot_cell_text,
                    TopicTextHolder::class.java,
                    null,
                    mapOf("identifier" to identifier)
                )
            )

            // 图片视图渲染器
            a(
                com.werb.library.link.RegisterItem(
                    R.layout.layout_long_screen_shot_cell_image,
                    AttachmentImageHolder::class.java
                )
            )
            a(
                com.werb.library.link.RegisterItem(
                    R.layout.layout_long_screen_shot_cell_list,
                    ListItemHolder::class.java,
                    null,
                    mapOf("identifier" to identifier)
                )
            )

            // 文档视图渲染器
            a(
                com.werb.library.link.RegisterItem(
                    R.layout.layout_long_screen_shot_cell_file,
                    FileViewHolder::class.java
                )
            )
            // 视频视图渲染器
            a(
                com.werb.library.link.RegisterItem(
                    R.layout.layout_long_screen_shot_cell_video,
                    AttachmentVideoHolder::class.java
                )
            )
            // 录音视图渲染器
            a(
                com.werb.library.link.RegisterItem(
                    R.layout.layout_long_screen_shot_cell_audio,
                    AudioViewHolder::class.java
                )
            )
            // 尾部视图渲染器
            a(
                com.werb.library.link.RegisterItem(
                    R.layout.layout_long_screen_shot_footer,
                    ShotFooterHolder::class.java
                )
            )

            // These four holders are registered by class alone, with no layout id given here.
            a(TopicVoteViewHolder::class.java, null, mapOf("identifier" to identifier))
            a(TopicTitleHolder::class.java)
            // Goods and link cards are both given enable set to false in their maps.
            a(GoodsCardViewHolder::class.java, null, mapOf("enable" to false))
            a(LinkCardViewHolder::class.java, null, mapOf(
                "identifier" to identifier,
                "enable" to false))

            a(
                com.werb.library.link.RegisterItem(
                    R.layout.item_punch_note_share_fotter,
                    PunchFooterCell::class.java
                )
            )
        }

        adapter.a(mLongPhotoRecycle)

        // Called only after every registration above, so all items it adds are of types already
        // registered.
        loadTopicDetail()

        // Saving captures the same way as sharing, but reports a share behavior first and queues
        // no pending request.
        mSavePhoto.setOnClickListener {
            // The check reads topic at tap time, so after a failed detail load the button only
            // shows the toast.
            if (topic == null) {
                ToastUtils.show(this, getStr(R.string.topic_not_found))

                return@setOnClickListener
            }

            // The behavior is reported before capture starts, so it is sent even when the capture
            // turns out too long.
            ShareBehaviorHelper.shareBehavior(
                identifier,
                7,
                topic
            )

            showLoading(true, false)
            mLongPhotoRecycle.captureScreenShot(
                object : ScreenShotRecycleView.ScreenShotCallback {
                    override fun onTooLong() {
                        showLoading(false, true)
                        ToastUtils.show(
                            this@LongPicturePreviewActivity,
                            getStr(R.string.long_picture_limit)
                        )
                    }

                    override fun onCaptured(bitmap: Bitmap) {
                        // Builds the same "<directory>/<uuid>.jpg" style path as the share flow,
                        // inline.
                        bitmap?.saveToSdcard(
                            "${AppStorage.directory()}/${UUID.randomUUID()}.jpg",
                            object : FileCallback {
                                override fun onSaved(file: File) {
                                    showLoading(false, true)

                                    FileExt.deleteFile(file)
                                    ToastUtils.show(
                                        MyApp.instance,
                                        MyApp.instance.getStr(R.string.photo_save_succeed)
                                    )
                                }
                            }
                        )
                    }
                },
                ivTempOneScreenPicture,
                this@LongPicturePreviewActivity.getDimenPx(R.dimen.dimen_8),
                this@LongPicturePreviewActivity.getDimenPx(R.dimen.dimen_5)
            )
        }

        // Only opens the dialog; the capture and save happen later in onShareClick once a target
        // is picked.
        mSharePhoto.setOnClickListener {
            if (topic == null) {
                ToastUtils.show(this, getStr(R.string.topic_not_found))

                return@setOnClickListener
            }

            shareDialog?.show()
        }
    }

    /**
     * Fetches the full topic with a signed request and, on success, fills the adapter; a null
     * topic means no request is sent.
     */
    private fun loadTopicDetail() {
        // The lambda parameter shadows the field, so the assignments below must use the
        // this@LongPicturePreviewActivity qualifier to reach the field.
        topic?.let { topic ->
            RequestHelper.request<Topic>(
                TopicRequest.getTopics(
                    identifier,
                    topic.id
                )
            )
                .compose(
                    RequestHelper.sign(
                        identifier
                    )
                )
                .subscribe(
                    { data ->
                        data.space = CoterieStore.getCoterie(identifier)?.space

                        // The fetched data replaces the intent topic before the header is built,
                        // so later reads of the field, such as the author in addTopicHeader, see
                        // the fetched object.
                        this@LongPicturePreviewActivity.topic = data

                        // Header goes first so the title, body and footer follow it in the list.
                        addTopicHeader(data)

                        // A null title makes the comparison false, so both null and empty titles
                        // add no TopicTitle.
                        if (data.title?.isNotEmpty() == true) {
                            adapter.b(TopicTitle(data.title))
                        }

                        // Body text, attachment details and images are parsed together into one
                        // TopicDetail whose items drive buildDetailItems.
                        val detailItems = RichTextParser.parse(
                            RichTextParser.Params(
                                data.body,
                                data.attachmentsDetailList,
                                data.imagesList
                            ).also {
                                // The vote is built from the fetched topic and marked as a preview
                                // before parsing.
                                it.vote = (
                                    TopicVote(
                                        data,
                                        identifier
                                    ).also {
                                        it.isPreview = true
                                    }
                                )
                            }
                        )

                        // Items are added one by one in the order buildDetailItems returned; the
                        // footer is then given the last element of adapter.a(), which is whatever
                        // was added last.
                        buildDetailItems(detailItems).forEach {
                            adapter.b(it)
                        }

                        // 添加尾部bean
                        addShotFooter(
                            data,
                            adapter.a()[adapter.itemCount - 1]
                        )
                    },
                    {
                        // On failure the field is cleared, which disables save and share; items
                        // already added are left as they are.
                        this@LongPicturePreviewActivity.topic = null
                    }
                )
        }
    }

    /**
     * Adds a grey dimen_8 spacer, then either a check-in share header or the topic itself as the
     * header item.
     */
    private fun addTopicHeader(topic: Topic) {
        adapter.b(
            Division(
                getColorRes(R.color.colorWindowGreyBg),
                getDimenPx(R.dimen.dimen_8),
                false
            )
        )

        if (topic.type == TopicType.CHECK_IN_NOTE.type) {
            // topicCardType picks the time shown: "0" formats created_ts, "1" formats
            // checked_in_ts, and any other value leaves the time as an empty string.
            val cardTime = when (topic.topicCardType()) {
                "0" -> {// 创建时间
                    DateUtils.formatTimestamp(topic.created_ts)
                }

                "1" -> {// 打卡时间
                    DateUtils.formatTimestamp(topic.checked_in_ts)
                }

                else -> ""
            }

            // Author is read from the field, which loadTopicDetail has just set to this same
            // fetched topic.
            adapter.b(PunchShareHeaderModel(author = this.topic?.author, postTime = cardTime))
            // Started only for check-in notes, after the header model is passed to the adapter, so
            // the later index search has a model to find.
            loadActivity(topic, cardTime)
        } else {
            adapter.b(topic)
        }
    }

    /**
     * Fetches the activity for a check-in topic and, on result, updates the header and chains into
     * loadPunchInfo with the activity's date.
     */
    private fun loadActivity(topic: Topic, postTime: String) {
        punchViewModel.fetchActivity(
            identifier,
            topic.activity_id ?: return,
            postTime,
            {
                // Finds the first PunchShareHeaderModel in adapter.a() and notifies that position
                // with the fetched activity as the change payload.
                val index = adapter
                    .a()
                    .indexOfFirst { it is PunchShareHeaderModel }
                adapter.notifyItemChanged(index, it)

                // Calendar info depends on the date from this result, so it is requested only
                // after the activity returns.
                loadPunchInfo(it.date)
            }
        )
    }

    @SuppressLint("CheckResult")
    private fun loadPunchInfo(postTime: String?) {
        val authorId = topic?.author?.id
        if (identifier.isEmpty() || postTime.isNullOrEmpty() || authorId.isNullOrEmpty()) {
            return
        }

        // On result the same first PunchShareHeaderModel position is notified again, this time
        // with the calendar data as payload.
        punchViewModel.fetchPunchCalendarInfo(
            identifier,
            postTime,
            authorId,
            {
                val index = adapter
                    .a()
                    .indexOfFirst { it is PunchShareHeaderModel }
                adapter.notifyItemChanged(index, it)
            }
        )
    }

    /**
     * Turns parsed detail items into adapter items with Division spacers between them, sized by
     * the neighbouring item types. For example, items [P "a", P "b", image] give: Division 2, "a",
     * Division 14, "b", Division 12, image, Division 12. No dimen_7 is added at the end because
     * the last item is not text or a list.
     */
    private fun buildDetailItems(detail: TopicDetail): List<Any> {
        val adapterList: MutableList<Any> = mutableListOf()

        // Every result starts with a dimen_2 spacer, even when detail has no items.
        adapterList.add(
            Division(
                getColorRes(R.color.colorWindowBg),
                getDimenPx(R.dimen.dimen_2),
                false
            )
        )
        // Indexes through items rather than iterating so each step can also look at the item
        // before it.
        for (i in 0 until detail.items.size()) {
            // Null entries are skipped, but the trailing check at the end of the loop still runs
            // for their index.
            detail.items[i]?.also { item ->
                // the item before the first one is null
                val formerItem = detail.items[i - 1]
                when (item) {
                    is TopicText -> {
                        when (item.textType) {
                            // Only paragraph, heading and quote text get a dimen_14 gap, and only
                            // when following text or a list; other text types get no gap here.
                            TextType.P,
                            TextType.H1,
                            TextType.H2,
                            TextType.QUOTE -> {
                                if (formerItem is TopicText || formerItem is TopicList) {
                                    adapterList.add(
                                        Division(
                                            getColorRes(R.color.colorWindowBg),
                                            getDimenPx(R.dimen.dimen_14),
                                            false
                                        )
                                    )
                                }
                            }

                            else -> {
                            }
                        }

                        // An empty text at position 0 is dropped; at any later position empty text
                        // is still added.
                        if (i == 0) {
                            if (item.content.isNotEmpty()) {
                                adapterList.add(item)
                            }
                        } else {
                            adapterList.add(item)
                        }
                    }

                    is TopicList -> {
                        // A list gets a dimen_14 gap after text and a dimen_10 gap after another
                        // list; after anything else it gets none.
                        when (detail.items[i - 1]) {
                            is TopicText -> {
                                adapterList.add(
                                    Division(
                                        getColorRes(R.color.colorWindowBg),
                                        getDimenPx(R.dimen.dimen_14),
                                        false
                                    )
                                )
                            }

                            is TopicList -> {
                                adapterList.add(
                                    Division(
                                        getColorRes(R.color.colorWindowBg),
                                        getDimenPx(R.dimen.dimen_10),
                                        false
                                    )
                                )
                            }

                            else -> {
                            }
                        }

                        // Each entry becomes a ListItem carrying its index and the list's
                        // category; for three entries the output is ListItem 0, Division 10,
                        // ListItem 1, Division 10, ListItem 2.
                        item.items.forEachIndexed { index, text ->
                            adapterList.add(ListItem(index, text, item.category))
                            // 末尾不需要添加
                            if (index < item.items.size - 1) {
                                adapterList.add(
                                    Division(
                                        getColorRes(R.color.colorWindowBg),
                                        getDimenPx(R.dimen.dimen_10),
                                        false
                                    )
                                )
                            }
                        }
                    }

                    is AttachmentImage,
                    is AttachmentFile,
                    is AttachmentVideo,
                    is AttachmentAudio -> {
                        // An attachment gets a dimen_12 gap only after non-empty text or after a
                        // list, and always gets a dimen_12 gap after itself.
                        if (formerItem is TopicText) {
                            if (formerItem.content.isNotEmpty()) {
                                adapterList.add(
                                    Division(
                                        getColorRes(R.color.colorWindowBg),
                                        getDimenPx(R.dimen.dimen_12),
                                        false
                                    )
                                )
                            }
                        } else if (formerItem is TopicList) {
                            adapterList.add(
                                Division(
                                    getColorRes(R.color.colorWindowBg),
                                    getDimenPx(R.dimen.dimen_12),
                                    false
                                )
                            )
                        }

                        adapterList.add(item)
                        adapterList.add(
                            Division(
                                getColorRes(R.color.colorWindowBg),
                                getDimenPx(R.dimen.dimen_12),
                                false
                            )
                        )
                    }

                    // 引用跳转外链
                    is ParsedLink -> {
                        // Links follow the same spacing rules as attachments: a gap before only
                        // after non-empty text or a list, and always a gap after.
                        if (formerItem is TopicText) {
                            if (formerItem.content.isNotEmpty()) {
                                adapterList.add(
                                    Division(
                                        getColorRes(R.color.colorWindowBg),
                                        getDimenPx(R.dimen.dimen_12),
                                        false
                                    )
                                )
                            }
                        } else if (formerItem is TopicList) {
                            adapterList.add(
                                Division(
                                    getColorRes(R.color.colorWindowBg),
                                    getDimenPx(R.dimen.dimen_12),
                                    false
                                )
                            )
                        }

                        adapterList.add(item)
                        adapterList.add(
                            Division(
                                getColorRes(R.color.colorWindowBg),
                                getDimenPx(R.dimen.dimen_12),
                                false
                            )
                        )
                    }

                    else -> {
                        // Any other item type is added with no spacing of its own.
                        adapterList.add(item)
                    }
                }
            }

            // When the last index holds text or a list, a dimen_7 spacer closes the body; media
            // and links already end with their own dimen_12 spacer.
            if (i == detail.items.size() - 1 && (detail.items[i] is TopicText || detail.items[i] is TopicList)) {
                adapterList.add(
                    Division(
                        getColorRes(R.color.colorWindowBg),
                        getDimenPx(R.dimen.dimen_7),
                        false
                    )
                )
            }
        }
        return adapterList
    }

    /**
     * Builds a QR code for the topic's share URL and, if one is produced, adds it with the space
     * as a footer; a closing transparent dimen_5 spacer is added either way.
     */
    private fun addShotFooter(topic: Topic, formerItem: Any?) {
        // The QR bitmap is passed a path in the log directory named after the topic id, so the
        // same topic always maps to the same file name.
        val localPath = "${
            LogUtils.getLogDir(
                applicationContext
            ).absolutePath}/${topic.id}.jpg"
        // The share URL is the format string filled with the identifier and then the topic id, in
        // that order.
        val webUrl =
            String.format(
                AppEnvironment.AgreementUrls.getShareFormat(),
                identifier,
                topic.id
            )
        // The same dimen_46 size is used for width and height, so the code is square.
        val sideLength = applicationContext.getDimenPx(R.dimen.dimen_46)
        val finalBitmap = CoterieTextUtils.instance.createQrCodeBitmap(
            webUrl,
            sideLength,
            sideLength,
            localPath
        )

        // If createQrCodeBitmap returns null, the separator and footer are skipped and only the
        // dimen_5 spacer below is added.
        finalBitmap?.let {
            val space = topic.space

            // The separator pair is added only when the last added item is text or a list.
            if (formerItem is TopicText || formerItem is TopicList) {
                adapter.b(
                    Division(
                        getColorRes(android.R.color.transparent),
                        getDimenPx(R.dimen.dimen_7),
                        false
                    )
                )
                // This line's thickness is the literal 2, not read from a dimension resource like
                // the other spacers.
                adapter.b(
                    Division(
                        getColorRes(R.color.colorWindowGreyBg),
                        2,
                        false
                    )
                )
            }

            adapter.b(
                ShotFooterData(
                    qrImageBitmap =
                    finalBitmap,
                    coterie =
                    space
                )
            )
        }

        adapter.b(
            Division(
                getColorRes(android.R.color.transparent),
                getDimenPx(R.dimen.dimen_5),
                false
            )
        )
    }

    /**
     * Applies the closing animation on every finish, including the one after a permission denial
     * and the toolbar back button.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    /**
     * After the activity's own handling, passes the result to each fragment that is currently
     * added.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        val fragments = supportFragmentManager.fragments

        for (fragment in fragments) {
            if (fragment.isAdded) {
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onDestroy() {
        // Dismissed before the activity is destroyed so its window is not left attached to a
        // destroyed activity.
        if (shareDialog?.isShowing == true) {
            shareDialog?.dismiss()
        }

        previewBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }

        super.onDestroy()
    }

    companion object {
        /**
         * Puts the identifier and topic into the intent under the keys that identifier and
         * onPageFinished read, then opens the screen.
         */
        fun start(
            activity: Activity,
            identifier: String,
            topic: Topic
        ) {
            val intent = Intent(activity, LongPicturePreviewActivity::class.java).apply {
                putExtra(IntentKeys.identifierKey, identifier)
                putExtra(IntentKeys.topicKey, topic)
            }

            activity.startActivity(intent)
            // The enter animation here pairs with the exit animation applied in finish.
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }
}
