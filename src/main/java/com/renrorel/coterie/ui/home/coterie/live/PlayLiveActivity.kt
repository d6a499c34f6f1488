/*
 * Runs the viewer screen of a live session: it reads the access record passed in the intent,
 * builds the toolbar, countdown, stream views and an optional slide board, then reacts to status
 * values pushed through liveViewModel. Status 2 starts the stream, 3 shows the ended state, 4
 * shows the paused state and 5 shows overLive, and each change stops or restarts cloudView. The
 * board controller is created only once both the room join result and a live status with slides
 * are present, and it is released in onDestroy. Leaving goes through onBackPressed, which may move
 * cloudView into a floating window instead of finishing outright.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.R
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.extension.stringOf as contextString
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.MiniLiveFloatView
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.roundedDrawable as createGradientDrawable
import com.renrorel.coterie.extension.roundedDrawable as createStrokedGradient
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPxFloat as dpToPxF
import com.renrorel.coterie.extension.formatDuration as formatMillis
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.setGone
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent
import com.renrorel.coterie.widget.glide.GlideLoader
import com.tencent.teduboard.TEduBoardController
import kotlinx.android.synthetic.main.activity_live.*
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable
import kotlin.math.max

class PlayLiveActivity : LiveBaseActivity() {
    /**
     * Offers resume when status is 4 and pause when status is 2; any other status makes the click
     * do nothing. The dialog only sends the request, and the button label and views change later,
     * when the liveStatus observer receives the new status.
     */
    inner class PauseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            callHideInputMethod()
            if (accessLiveResponse.status == 4) {
                val resumeDialog = AskDialog.newInstance().apply {
                    title(contextString(R.string.want_resume_live))
                    content(contextString(R.string.want_resume_live_desc))
                    positive {
                        // meID falls back to an empty string when the coterie has no member
                        // record, and that value is still sent.
                        liveViewModel.resumeLive(liveId, meID)
                    }
                }
                resumeDialog.show(
                    this@PlayLiveActivity.supportFragmentManager,
                    AskDialog::class.java.simpleName
                )
            } else if (accessLiveResponse.status == 2) {
                val pauseDialog = AskDialog.newInstance().apply {
                    title(contextString(R.string.pause_live_or_not))
                    content(contextString(R.string.pause_live_or_not_desc))
                    positive {
                        liveViewModel.pauseLive(liveId, meID)
                    }
                }
                pauseDialog.show(
                    this@PlayLiveActivity.supportFragmentManager,
                    AskDialog::class.java.simpleName
                )
            }
        }
    }

    /**
     * Restarts the stream by stopping cloudView and calling play again with the same URL. The
     * loading indicator is shown only when slides exist, and it is hidden after a fixed second
     * whether or not playback has started.
     */
    inner class RefreshClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            callHideInputMethod()
            if (callIsHasPPT()) {
               cloudView.showLoading(true)
            }
            cloudView.stop()
            //立即开始播放
            applyPlayUrl()
            // Runs in lifecycleScope, so the delayed hide is cancelled if the activity is
            // destroyed first.
            lifecycleScope.launch {
                delay(1000)
                cloudView.showLoading(false)
            }
        }
    }

    /**
     * Ends the session through liveViewModel only after the user confirms; the screen itself
     * changes when the status observer receives status 3.
     */
    inner class FinishClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            callHideInputMethod()
            val askDialog = AskDialog.newInstance().apply {
                title(contextString(R.string.stop_live_or_not))
                content(contextString(R.string.stop_live_or_not_desc))
                positive {
                    liveViewModel.endLive(identifier, liveId)
                }
            }
            askDialog.show(this@PlayLiveActivity.supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    /**
     * Built once and reused. showLoadingDialog shows it, and the player callbacks dismiss it only
     * when isAdded is true, so an unshown dialog is never dismissed; its button restarts playback
     * the same way the refresh button does.
     */
    private val loadingDialog by lazy {
        AskDialog.newInstance().apply {
            title(contextString(R.string.no_network_try_when_connected))
            positive(contextString(R.string.refresh)) {
                cloudView.stop()
                applyPlayUrl()
            }
        }
    }

    /**
     * Empty when no user is stored; this id is matched against userId values in
     * liveViewModel.accessList.
     */
    private val currentUserId by lazy { AccountStore.user?.id ?: "" }

    /**
     * If the current user's id appears in the list, playback stops, a toast is shown and the
     * screen backs out after 1.5 seconds. Because the list then contains the current user,
     * isGuestAbsent returns false, so that back press calls super rather than offering the float
     * window.
     */
    inner class ViewerListObserver : Observer<List<AccessLiveResponse>> {
        override fun onChanged(kickedUsers: List<AccessLiveResponse>) {
            val kickedUserIds = kickedUsers.map { viewer -> viewer.userId }
            if (kickedUserIds.contains(currentUserId)) {
                //被踢下线了
                cloudView.stop()
                ToastUtils.show(contextString(R.string.kick_3))
                lifecycleScope.launch {
                    delay(1500)
                    onBackPressed()
                }
            }
        }
    }

    /**
     * 跳转到指定用户的个人页面
     */
    private fun goUserHomeLaunch(uid: String) {
        // Opens the profile directly when isGuestAbsent is false. Otherwise it tries to move the
        // stream into a float window and opens the profile at once if that succeeds. The
        // permission callback stops playback, opens the profile and leaves through
        // super.onBackPressed, which skips this class's float-window logic.
        lifecycleScope.launch {
            if (!callShouldShowFloatWindow()) {
                ProfileActivity.start(this@PlayLiveActivity, identifier, UserInfo().apply { id = uid })
                return@launch
            }
            // The factory lambda detaches cloudView from its parent first, because a view can have
            // only one parent before it is added to MiniLiveFloatView.
            val applyOrShowFloatWindow = FloatWindowManager.getInstance().applyOrShowFloatWindow(this@PlayLiveActivity) {
                (cloudView.parent as ViewGroup).removeView(cloudView)
                MiniLiveFloatView(this@PlayLiveActivity.applicationContext).apply {
                    val v: View =
                        View.inflate(
                            context,
                            R.layout.widget_view_float_audio_view,
                            null
                        )
                    // addChild places the inflated float layout inside cloudView, and its result
                    // becomes the float view's live view.
                    setLiveView(cloudView.addChild(v))
                    bind(accessLiveResponse, identifier, liveId)
                }
            }

            LogUtils.log("goUserHomeLaunch applyOrShowFloatWindow = $applyOrShowFloatWindow")

            FloatWindowManager.getInstance().requestPermission {
                //结束播放
                finishPlayback()
                //跳转到用户的个人页面
                ProfileActivity.start(this@PlayLiveActivity, identifier, UserInfo().apply { id = uid })
                //退出页面
                invokeSuperBackPress()
            }
            if (applyOrShowFloatWindow) {
                //跳转到用户的个人页面
                ProfileActivity.start(this@PlayLiveActivity, identifier, UserInfo().apply { id = uid })
            }
        }
    }


    /**
     * Member id in the current coterie, or empty; used only for the pause and resume requests.
     */
    private val meID: String by lazy {
        CoterieStore.getCoterie(identifier)?.me?.id ?: ""
    }
    /**
     * Lazy, so role is read once on first access, and a later change to accessLiveResponse.role is
     * not seen.
     */
    private val isAdmin: Boolean by lazy {
        accessLiveResponse.role == "admin"
    }
    private val chatRoomViewModel: ChatRoomViewModel by lazy {
        ViewModelProvider(this).get(ChatRoomViewModel::class.java)
    }
    /**
     * Cancelled as soon as the stream reports playing, and again in onDestroy.
     */
    private var countDownTimer: CountDownTimer? = null
    /** 腾讯黑板控制器，作为 Board SDK 的入口 */
    var boardController: TEduBoardController? = null
        private set
    /** 已翻到的最大页码 */
    var maxPageIndex = 0
        private set
    /**
     * Kept so the same callbacks object can be handed back to BoardFactory.releaseBoard.
     */
    private var boardCallbacks: BoardCallbacks? = null
    /**
     * True between onPause and onResume; while true, stalls in the stream do not raise the network
     * dialog.
     */
    private var isPaused = false
    /**
     * The pending five-second wait before loadingDialog appears; cancelling it stops the dialog
     * from showing.
     */
    private var loadingJob: Job? = null
    /**
     * Set only by finishPlayback and passed to releaseBoard in onDestroy.
     */
    private var finishing = false

    /**
     * Reads and writes go to the base class, so status and count changed here are changed in place
     * on the record the base class holds.
     */
    private var accessLiveResponse
        get() = getAccessLiveResponse()
        set(value) = setAccessLiveResponse(value)

    /**
     * Called before every dialog so the soft keyboard does not cover it.
     */
    private fun callHideInputMethod() = LogUtils.hideKeyboard(this)

    private fun callIsHasPPT() = hasPPT

    /** The float window is offered to viewers only, as on back press. */
    private fun callShouldShowFloatWindow() = isGuestAbsent()

    /**
     * Lets lambdas leave the screen without going through the overridden onBackPressed and its
     * float-window branch.
     */
    private fun invokeSuperBackPress() = super.onBackPressed()

    companion object Launcher {
        // The extra keys must match those read in loadAccessFromIntent; the access record travels
        // as a Serializable extra and is cast back there.
        fun start3(activity: Activity, identifier: String, liveId: String, accessLiveResponse: AccessLiveResponse) {
            Intent(activity, PlayLiveActivity::class.java).apply {
                putExtra("identifier", identifier)
                putExtra("liveId", liveId)
                putExtra("access", accessLiveResponse as Serializable)
                activity.startActivity(this)
                activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before loadAccessFromIntent, because that method touches the
        // synthetic views.
        setContentView(R.layout.activity_live)
        loadAccessFromIntent()
        FloatWindowManager.getInstance().reset()
    }

    /**
     * Order matters: the record is stored and pushed into liveViewModel before onPageStarted and
     * the observers read it, and the board room is bound before any board is created. The cast
     * throws if the intent has no access extra.
     */
    private fun loadAccessFromIntent() {
        accessLiveResponse = intent.getSerializableExtra("access") as AccessLiveResponse
        liveViewModel.liveAccess.value = accessLiveResponse
        liveViewModel.currentIdentifier = accessLiveResponse.id.toString()
        bindLiveRoom()
        onPageStarted()
        // The difference is multiplied by 1000 in startCountDown, so it is used as seconds; for
        // example, startTime 1000 and endTime 1600 give a 600-second countdown.
        startCountDown((accessLiveResponse.endTime - accessLiveResponse.startTime).toLong())
        observeLiveData()
        configurePlayer()
        // The slide controls stay hidden until updatePlayerControls shows them when playback
        // starts.
        ivPPTPre.setVisible(false)
        pptOperatorBg.setVisible(false)
        pptCountTxt.setVisible(false)
        ivPPTNext.setVisible(false)
        ivFullScreen.setVisible(false)
        LogUtils.log("观众进入直播间时直播间的状态是：${accessLiveResponse.status}")
        when(accessLiveResponse.status) {
            // 直播中的状态，开始播放
            2 -> {
                // Waits one second before preparing the player again and starting the stream.
                lifecycleScope.launch {
                    delay(1000)
                    configurePlayer()
                    updatePlayerControls()
                    applyPlayUrl()
                }
            }
            // 如果已经进入已结束状态
            3 -> {
                showLiveOver()
            }
            // For status 4 the controls are laid out as for playback, but the button reads start2
            // and the waiting text is shown instead of the stream.
            4 -> {
                configurePlayer()
                updatePlayerControls()
                pause.text = getStringRes(R.string.start2)
                updateStatusViews()
            }
            else -> { }
        }
        // The drag view tracks smallCloudView, which is the stream view used when slides exist.
        liveDragView.liveView = smallCloudView
        updateLiveDragView()
    }

    /**
     * Acts only on status 4: without slides the stream view is hidden, with slides it is marked
     * paused so the board area stays; waitTextView picks the waiting label that fits the layout.
     */
    private fun updateStatusViews() {
        if (accessLiveResponse.status == 4) {
            if (!hasPPT) {
                cloudView.setVisible(false)
            } else {
                cloudView.setPaused(true)
            }
            waitTextView.setVisible(true)
        }
    }

    /**
     * Builds the fixed parts of the screen once; hasPPT chooses between the small-stream layout
     * beside slides and the full-screen portrait layout.
     */
    override fun onPageStarted() {
        super.onPageStarted()
        LogUtils.log("preparePlayUI hasPPT = $hasPPT")
        replaceStatusBarPaddingHeight(toolbarLayout)
        val colors = intArrayOf(getColorRes(R.color.color_000000_58), getColorRes(R.color.color_000000_01))
        toolbarLayout.background = createGradientDrawable(0f, colors, GradientDrawable.Orientation.TOP_BOTTOM)

        toolbar.setNavigationIcon(R.drawable.svg_back_light)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        close2.setOnClickListener { onBackPressed() }
        switchCamera.setGone(false)
        cameraState.setVisible(false)
        // The settings button is shown only to admins, and not while status is 1.
        setting.setVisible(isAdmin && accessLiveResponse.status != 1)
        operatorBg.setImageDrawable(getDrawableRes(R.drawable.svg_live_operator_list_2))
        refresh.setVisible(false)
        share.setOnClickListener(clickListener)

        peopleCount.setVisible(!hasPPT)
        hasPPTTitle2.setVisible(hasPPT)
        titleTxt.text = accessLiveResponse.title
        val citizenNumber = getStringRes(R.string.how_many_people_watch).format(accessLiveResponse.count)
        peopleCount.text = citizenNumber
        peopleCount2.text = citizenNumber
        titleLL.background = createGradientDrawable(dpToPxF(22.5f), getColorRes(R.color.color_000000_60))
        hasPPTTitle2.background = createGradientDrawable(
            0f,
            intArrayOf(getColorRes(R.color.black_text_0), getColorRes(R.color.color_80000000)),
            GradientDrawable.Orientation.TOP_BOTTOM
        )
        countDownTxt.background = createStrokedGradient(
            dpToPxF(22.5f),
            dpToPx(1.0f),
            getColorRes(R.color.color_FFFFFF_20), getColorRes(R.color.color_000000_35)
        )

        countDownLayout.setVisible(true)
        if (!hasPPT) {
            // Minus one is MATCH_PARENT; without slides the countdown fills the height and sits
            // 104dp below the top, centred horizontally.
            countDownLayout.layoutParams.height = -1
            countDownLayout.setPadding(0, dpToPx(104.0f), 0, 0)
            countDownLayout.gravity = Gravity.CENTER_HORIZONTAL
        }
        // Zero leaves the chat area transparent over the full-screen stream.
        flChatRoom.setBackgroundColor(if (hasPPT) getColorRes(R.color.colorWindowBg) else 0)

        // 等待加载封面
        waitCover.setVisible(hasPPT)
        waitCoverFull.setVisible(!hasPPT)
        // The stream views start visible only if the session is already live at this point.
        smallCloudView.setVisible(hasPPT && accessLiveResponse.status == 2)
        fullCloudView.setVisible(!hasPPT && accessLiveResponse.status == 2)
        if (!hasPPT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        if (hasPPT) {
            GlideLoader.with(this)
                .load(accessLiveResponse.coverUrl)
                .into(waitCover)
        } else {
            GlideLoader.with(this)
                .load(accessLiveResponse.coverUrl)
                .into(waitCoverFull)
        }
        titleLL.setOnClickListener(getWebviewClickListener())
        // 前一页
        ivPPTPre.setOnClickListener {
            boardController?.prevBoard()
        }
        // 后一页
        ivPPTNext.setOnClickListener {
            // Moves forward only while the current page is below maxPageIndex: with maxPageIndex
            // 3, page 1 goes to page 2, but page 3 stays put. A viewer can page back and return,
            // but never past the furthest page the board has shown.
            val controller = boardController ?: return@setOnClickListener
            val pageInfo = controller.getFileInfo(controller.currentFile)
            if (pageInfo != null) {
                if (pageInfo.pageIndex < maxPageIndex) {
                    controller.nextBoard()
                }
            }
        }
        setting.setOnClickListener { toggleSettingOperator() }
        settingOperator.setOnClickListener { toggleSettingOperator() }
        // 刷新流
        refresh.setOnClickListener(RefreshClickListener())
        // 结束直播
        finish.setOnClickListener(FinishClickListener())
        // 暂停
        pause.setOnClickListener(PauseClickListener())
        // Ids passed to textCallback open that user's profile through goUserHomeLaunch.
        textCallback = {
            goUserHomeLaunch(it)
        }
    }


    /**
     * Two guards make repeated calls harmless: it waits for the join result, and it returns if a
     * controller already exists. It is called from both the status observer and the join observer,
     * so whichever fires second creates the board.
     */
    private fun initBoard() {
        if (liveViewModel.joinRoomResult.value == null) {
            // 等待进房成功
            return
        }
        if (boardController != null) {
            return
        }
        val callbacks = BoardCallbacks()
        callbacks.onPageChanged = { updateCurrentPageInfo() }
        callbacks.onFileChanged = { updateCurrentPageInfo() }
        // Without slides, the render view is never added, though the controller still exists.
        callbacks.onBoardReady = onBoardReady@{
            if (!hasPPT) {
                return@onBoardReady
            }
            val boardView = boardController?.boardRenderView
            flBoard.addView(
                boardView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )

            // 不能操作白板
            boardController?.setDrawEnable(false)
            // 不能主动同步画面
            boardController?.setDataSyncEnable(false)
        }
        boardCallbacks = callbacks
        // The callbacks are passed in so page and file changes reach updateCurrentPageInfo.
        boardController = BoardFactory.createBoard(this, accessLiveResponse.id, currentUserId, accessLiveResponse.boardRoomId, boardCallbacks)
    }

    private fun bindLiveRoom() {
        BoardFactory.bindRoom(currentUserId, accessLiveResponse.boardRoomId)
    }

    /**
     * 更新当前PPT的页码信息
     */
    fun updateCurrentPageInfo() {
        val controller = boardController ?: return
        val pageInfo = controller.getFileInfo(controller.currentFile)
        if (pageInfo != null) {
            maxPageIndex = max(maxPageIndex, pageInfo.pageIndex)
            pptCountTxt.text = String.format(
                getStringRes(R.string.live_ppt_index),
                pageInfo.pageIndex + 1,
                pageInfo.pageCount
            )
        }
    }

    /**
     * Read each time, so it follows the current hasPPT value.
     */
    private val waitTextView: View
        get() = if (hasPPT) {
            smallWaitText
        } else {
            fullWaitText
        }

    /**
     * The status observer writes the new status into the shared record first, so that helpers such
     * as updateStatusViews and isGuestAbsent read the current value.
     */
    private fun observeLiveData() {
        liveViewModel.liveStatus.observe(this, Observer { response ->
            accessLiveResponse.status = response.status
            when(response.status) {
                2 -> {
                    configurePlayer()
                    updatePlayerControls()
                    // Stops any earlier stream before playing again, so a repeated status 2
                    // restarts playback cleanly.
                    cloudView.stop()
                    applyPlayUrl()
                    if (hasPPT) {
                        initBoard()
                    }
                    pause.text = getStringRes(R.string.pause)
                }
                3 -> {
                    cloudView.stop()
                    showLiveOver()
                }
                4 -> {
                    pause.text = getStringRes(R.string.start2)
                    updateStatusViews()
                    cloudView.stop()
                }
                // Status 5 stops playback and shows the overLive view.
                5 -> {
                    cloudView.stop()
                    overLive.setVisible(true)
                }
                else -> { }
            }
        })
        liveViewModel.accessList.observe(
            this,
            ViewerListObserver()
        )

        // Each emission adds the list size to the stored count: a count of 10 and a list of 3 give
        // 13, and both labels are rewritten.
        chatRoomViewModel.viewerList.observe(this, Observer {
            accessLiveResponse.count = accessLiveResponse.count + it.size
            peopleCount2.text = String.format(
                getStringRes(R.string.how_many_people_watch),
                accessLiveResponse.count
            )
            peopleCount.text = String.format(
                getStringRes(R.string.how_many_people_watch),
                accessLiveResponse.count
            )
        })

        // The chat view model gets its ids before the fragment is added, so the fragment finds
        // them set.
        liveViewModel.callAccess.observe(this, Observer {
            chatRoomViewModel.roomId = accessLiveResponse.id.toString()
            chatRoomViewModel.chatRoomId = accessLiveResponse.chatRoomId
            chatRoomViewModel.identifier = identifier
            chatRoomViewModel.hasPPT = hasPPT
            BoardFactory.reportLive(accessLiveResponse.id)
            showChatRoomFragment()
        })

        // Resets chat state, reports the entry only when a member record exists, and creates the
        // board if slides exist and the session is live.
        liveViewModel.joinRoomResult.observe(this, Observer {
            chatRoomViewModel.reset()
            val citizen = CoterieStore.getCoterie(identifier)?.me
            if (citizen != null) {
                BoardFactory.reportEnter(accessLiveResponse.id, currentUserId, citizen)
            }
            // 观众登录成功进房间后，可以尝试初始化board
            if (hasPPT && accessLiveResponse.status == 2) {
                initBoard()
            }
        })
    }

    /**
     * Ticks once a second with the formatted remaining time; when it runs out, timeLeft is hidden
     * and the waiting message replaces the countdown.
     */
    private fun startCountDown(duration: Long) {
        timeLeft.visibility = View.VISIBLE
        countDownTimer = object : CountDownTimer(duration * 1000, 1000) {
            override fun onFinish() {
                LogUtils.log(getStringRes(R.string.wait_for_guest_start))
                timeLeft.visibility = View.GONE
                countDownTxt.text = getStringRes(R.string.wait_for_guest_start)
            }

            override fun onTick(millisUntilFinished: Long) {
                LogUtils.log("倒计时还剩 : $duration millisUntilFinished = $millisUntilFinished")
                countDownTxt.text = formatMillis(millisUntilFinished)
            }
        }.start()
    }

    /**
     * 配置腾讯云播放器
     */
    private fun configurePlayer() {
        // Can run several times; each call prepares the view again and replaces the listeners.
        cloudView.prepare()
        cloudView.setPlayListener(
            onLivePlaying = {
                countDownTimer?.cancel()
                loadingJob?.cancel()
                cloudView.showLoading(!hasPPT, false)
                if (loadingDialog.isAdded) {
                    loadingDialog.dismissAllowingStateLoss()
                }
            },
            onLiveLoading = {
                if (!isPaused) {
                    LogUtils.log("播放网络不佳")
                    if (accessLiveResponse.status == 2) {
                        showLoadingDialog()
                    }
                }
            },
            onLiveLoadingEnd = {
                loadingJob?.cancel()
                if (loadingDialog.isAdded) {
                    loadingDialog.dismissAllowingStateLoss()
                }
            }
        )
    }

    /**
     * The spinner shows at once; the dialog appears only if five seconds pass without
     * onLivePlaying or onLiveLoadingEnd cancelling loadingJob. A second call cancels the first
     * job, so the five seconds start again.
     */
    private fun showLoadingDialog() {
        cloudView.showLoading(!hasPPT, true)
        loadingJob?.cancel()
        loadingJob = lifecycleScope.launch {
            delay(5000)
            cloudView.showLoading(!hasPPT, false)
            loadingDialog.show(supportFragmentManager, "loadingDialog")
        }
    }

    /**
     * 直播间将要开始播放的时候，更新播放控制器界面
     */
    private fun updatePlayerControls() {
        // The slide controls appear only with slides, and the countdown and waiting text are
        // hidden.
        ivPPTPre.setVisible(hasPPT)
        pptOperatorBg.setVisible(hasPPT)
        pptCountTxt.setVisible(hasPPT)
        ivPPTNext.setVisible(hasPPT)
        ivFullScreen.setVisible(hasPPT)
        ivFullScreen.setOnClickListener { toggleFullScreen(ivFullScreen) }
        countDownLayout.setVisible(false)
        waitTextView.setVisible(false)
        setting.setVisible(isAdmin)
        pause.text = getStringRes(R.string.pause)
        if (hasPPT) {
            cloudView.setPaused(false)
        }
        // isGuestAbsent decides whether the stream view is visible.
        smallCloudView.setVisible(hasPPT && isGuestAbsent())
        fullCloudView.setVisible(!hasPPT && isGuestAbsent())
        if (loadingDialog.isAdded) {
            loadingDialog.dismissAllowingStateLoss()
        }
    }

    /**
     * 直播时候，云点播播放直播流
     */
    private fun applyPlayUrl() {
        cloudView.play(accessLiveResponse.playUrl)
    }

    /**
     * 直播结束
     */
    private fun showLiveOver() {
        // Hides every slide control and the board, and switches both waiting labels to the ended
        // text; only the slide layout tells cloudView that the session is over.
        setting.setVisible(false)
        ToastUtils.show(getStringRes(R.string.live_over_and_finish_in_10_min))
        flBoard.setGone(false)
        ivPPTPre.setVisible(false)
        pptOperatorBg.setVisible(false)
        pptCountTxt.setVisible(false)
        ivPPTNext.setVisible(false)
        ivFullScreen.setVisible(false)

        countDownLayout.setVisible(false)
        waitTextView.setVisible(true)
        smallWaitText.text = getStringRes(R.string.live_over)
        fullWaitTxt.text = getStringRes(R.string.live_over)
        if (hasPPT) {
            cloudView.onLiveOver()
        }
    }

    private fun showChatRoomFragment() {
        // Adds a new ChatRoomFragment into flChatRoom each time it is called.
        supportFragmentManager.beginTransaction()
            .add(R.id.flChatRoom, ChatRoomFragment.newInstance(),
                    ChatRoomFragment.javaClass.simpleName
            ).commit()
    }

    override fun onPause() {
        super.onPause()
        // Read by the onLiveLoading callback in configurePlayer.
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * 收到其他页面的音频冲突事件时退出当前页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishWhenAudioConflict(e: LiveEvent) {
        // An event whose owner equals this activity's toString is ignored; any other owner makes
        // this screen back out.
        if (e.owner != this.toString()) {
            onBackPressed()
        }
    }

    override fun onDestroy() {
        // The last argument is true unless isGuestAbsent holds and finishPlayback was not called;
        // the controller is cleared afterwards so it cannot be used again.
        countDownTimer?.cancel()
        // 释放 TEduBoardController，释放后同步控制器不再可用
        BoardFactory.releaseBoard(boardController, accessLiveResponse.id, flBoard, boardCallbacks, !isGuestAbsent() || finishing)
        boardController = null
        super.onDestroy()
    }

    /**
     * 停止并释放播放器
     */
    private fun finishPlayback() {
        // Sets finishing before releasing, so onDestroy passes true to releaseBoard.
        finishing = true
        cloudView.stop()
        cloudView.release()
    }

    override fun onBackPressed() {
        // In full screen, back only leaves full screen; otherwise, when isGuestAbsent holds, the
        // float window is tried before leaving.
        if (isFullScreenState()) {
            toggleFullScreen(ivFullScreen)
        } else {
            if (isGuestAbsent()) {
                showFloatWindow()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * 判断是否是观众
     */
    private fun isGuestAbsent(): Boolean {
        // Only statuses 2 and 4 can give true: a missing accessList gives true, and a list without
        // currentUserId gives true. Status 3, or a list that contains the user, gives false.
        if (accessLiveResponse.status == 2 || accessLiveResponse.status == 4) {
            val userList = liveViewModel.accessList.value ?: return true
            if (!userList.map { it.userId }.contains(currentUserId)) {
                return true
            }
        }
        return false
    }

    /**
     * 显示画中画
     */
    private fun showFloatWindow() {
        // 防重复提交
        if (LogUtils.isFastClick(1000)) {
            // A second press within one second is ignored.
            return
        }
        // If a float window is already up, the screen simply closes.
        if (FloatWindowManager.getInstance().isWindowShowing) {
            super.onBackPressed()
            return
        }
        // The lambda moves cloudView out of this layout and into a MiniLiveFloatView bound to this
        // session.
        val add = FloatWindowManager.getInstance().applyOrShowFloatWindow(this) {
            (cloudView.parent as ViewGroup).removeView(cloudView)
            val audioView = MiniLiveFloatView(this.applicationContext)
            val miniView = View.inflate(
                audioView.context,
                R.layout.widget_view_float_audio_view,
                null
            )
            audioView.liveView = cloudView.attachFloatView(miniView)
            audioView.bind(accessLiveResponse, identifier, liveId)
            audioView
        }
        LogUtils.log("askForFloatWindow applyOrShowFloatWindow = $add")
        // If the window was added, the screen closes; otherwise it asks for permission, and on
        // callback releases the player before closing.
        if (add) {
            super.onBackPressed()
        } else {
            // 申请悬浮窗权限，回调时释放播放器并退出
            FloatWindowManager.getInstance().requestPermission {
                finishPlayback()
                super.onBackPressed()
            }
        }
    }

    override fun finish() {
        // The exit animation mirrors the entry animation set in start3.
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    /**
     * The toolbar draws its own gradient under the status bar, with padding added by
     * replaceStatusBarPaddingHeight.
     */
    override fun usesColoredStatusBar(): Boolean {
        return false
    }
}
