/*
 * Runs the host screen of a live broadcast. It takes an AccessLiveResponse from the launching
 * intent, stores it in the base class, and draws one of several UI states from its
 * broadcastStatus. Later status changes arrive through liveViewModel.callAccess and memberAccess,
 * whose observers rerun the same state methods as the first switch in initFromIntent. The
 * cloudView pusher is set up in configLive, started by startPush and torn down by releaseLiveView.
 * The whiteboard is built only on PPT sessions, and the chat fragment is added once
 * liveViewModel.loginSuccess fires.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.screenWidth
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPxFloat as cornerRadiusOf
import com.renrorel.coterie.extension.dpToPx as dpOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.extension.roundedDrawable as gradientOf
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight
import com.renrorel.coterie.extension.setVisible as visible
import com.renrorel.coterie.extension.visible
import com.renrorel.coterie.extension.setVisible as visibleOrGone
import com.renrorel.coterie.extension.visible as visibleOrGone
import com.renrorel.coterie.extension.roundedDrawable as solidRoundedDrawable
import com.renrorel.coterie.extension.roundedDrawable as strokeDrawable
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.LiveDragView
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.live.LiveView
import com.tencent.teduboard.TEduBoardController

class LiveActivity : LiveBaseActivity() {

    /**
     * Null until initBoard runs, so the page buttons and onPageFinished do nothing before then;
     * onDestroy hands it to BoardFactory.release and then clears it.
     */
    private var board: TEduBoardController? = null

    /**
     * Kept so that the same callbacks instance given to BoardFactory.createBoard can be passed to
     * BoardFactory.release in onDestroy.
     */
    private var boardCallbacks: BoardCallbacks? = null


    /**
     * Resolved once, on first use, from CoterieStore; it is an empty string when the coterie or
     * its me is missing, and that value still goes to pauseLive and resumeLive.
     */
    private val memberId by lazy {
        CoterieStore.getCoterie(identifier)
            ?.me
            ?.id ?: ""
    }

    /**
     * Scoped to this activity's ViewModelStore, so the same instance survives configuration
     * changes.
     */
    private val chatRoomViewModel by lazy {
        ViewModelProvider(this)[ChatRoomViewModel::class.java]
    }


    /**
     * Starts false, and toggleCamera acts on the old value before flipping it. The first tap takes
     * the stop branch and shows the camera-off icon; beginAction also stops the camera whenever
     * this is true.
     */
    private var cameraOn = false
    /**
     * Set in onPause and cleared in onResume; disAction checks it so a dropped push while the
     * screen is in the background shows neither the dialog nor the overlay.
     */
    private var paused = false

    /**
     * Tracks camera switches so that startPush can switch again after initPusher, and a restarted
     * push keeps the camera last chosen.
     */
    private var frontCamera = true

    /**
     * An empty string when no user is logged in; it is used for board creation, board login and
     * the enter report.
     */
    private val currentUserId by lazy {
        AccountStore.user?.id ?: ""
    }

    /**
     * One lazily built dialog shared by configLive's callbacks, which check isAdded so it is never
     * shown twice. Its refresh button stops the current push before startPush starts it again.
     */
    private val loadingDialog by lazy {
        AskDialog.newInstance().apply {
            title(stringOf(this@LiveActivity, R.string.no_network_click_refresh2))
            positive(stringOf(this@LiveActivity, R.string.refresh)) {
                cloudView.stopPush()
                startPush()
            }
        }
    }

    /**
     * setContentView must come before initFromIntent because everything after it looks views up
     * with findViewById. The observers are registered only once the initial state has been drawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        initFromIntent()

        // Copies the new status into the stored response first, because every state method below
        // reads broadcastStatus back from it.
        liveViewModel.callAccess.observe(this@LiveActivity, Observer {
            accessLiveResponse.broadcastStatus = it.broadcastStatus
            LogUtils.log("收到自定义消息 it.broadcastStatus = ${it.broadcastStatus}")
            when (it.broadcastStatus) {
                getModeSmall() -> {
                    showLiveUi()
                    if (isHasPPT) {
                        // initBoard checks for an existing board, so repeated small-mode updates
                        // do not build a second one.
                        initBoard()
                    }
                }
                getModeLarge() -> {
                    showPausedState()
                    showStartState()
                }
                getModeMedium() -> {
                    showOverState()
                }
                getModeFull() -> {
                    // The pusher is released before the overLive layout is shown, so the pusher is
                    // already torn down when that layout appears.
                    releaseLiveView()
                    showOverLiveLayout()
                }
                else -> {

                }
            }
        })

        // The payload is ignored. Each emission relabels the pause button, shows the paused state
        // and offers to resume through resumeLive.
        liveViewModel.memberAccess.observe(this@LiveActivity, Observer {
            findViewById<TextView>(R.id.pause).text = stringOf(this@LiveActivity, R.string.start2)
            showPausedState()
            AskDialog.newInstance()
                .apply {
                    title(stringOf(this@LiveActivity, R.string.want_resume_live2))
                    negative(stringOf(this@LiveActivity, R.string.later))
                    positive(stringOf(this@LiveActivity, R.string.start_now)) {
                        liveViewModel.resumeLive(liveId, memberId)
                    }
                }
                .show(supportFragmentManager, AskDialog::class.java.simpleName)
        })

        // Adds the size of each emitted list to viewerCount, then writes the new total into both
        // counters. For example, 10 viewers followed by a list of 3 shows 13.
        chatRoomViewModel.joinedMembers.observe(this, Observer {
            accessLiveResponse.viewerCount = accessLiveResponse.viewerCount + it.size
            findViewById<TextView>(R.id.peopleCount2).text = String.format(
                stringOf(this, R.string.how_many_people_watch),
                accessLiveResponse.viewerCount
            )
            findViewById<TextView>(R.id.peopleCount).text = String.format(
                stringOf(this, R.string.how_many_people_watch),
                accessLiveResponse.viewerCount
            )
        })

        // The chat view model's room, group, identifier and PPT flag are all set before the chat
        // fragment is added. BoardFactory also gets the class id here.
        liveViewModel.loginSuccess.observe(this, Observer {
            chatRoomViewModel.roomId = accessLiveResponse.classId.toString()
            chatRoomViewModel.setGroupId(accessLiveResponse.groupId)
            chatRoomViewModel.identifier = identifier
            chatRoomViewModel.hasPPT = isHasPPT
            BoardFactory.setIdentifier(accessLiveResponse.classId)
            addChatFragment()
        })

        // Board login happens only when the coterie has a me entry. The board is built here only
        // for PPT sessions whose status is already 2.
        liveViewModel.joinRoomResult.observe(this, Observer {
            chatRoomViewModel.onJoinedRoom()
            CoterieStore.getCoterie(identifier)
                ?.me
                ?.let {
                    BoardFactory.login(accessLiveResponse.classId, currentUserId, it)
                }
            if (isHasPPT && accessLiveResponse.broadcastStatus == 2) {
                initBoard()
            }
        })
    }

    /**
     * Shown for the getModeFull status, after releaseLiveView has run.
     */
    private fun showOverLiveLayout() {
        findViewById<RelativeLayout>(R.id.overLive).visible = true
    }

    /**
     * Acts only when the status is 4. It relabels the visible start button and rebinds both start
     * texts to the resume dialog, replacing the start-dialog listeners set in onPageStarted.
     */
    private fun showPausedState() {
        if (accessLiveResponse.broadcastStatus == 4) {
            setStartButtonText(stringOf(this, R.string.live_pausing)).visible = true
            findViewById<TextView>(R.id.fullStartText).setOnClickListener {
                showResumeLiveDialog()
            }
            findViewById<TextView>(R.id.smallStartText).setOnClickListener {
                showResumeLiveDialog()
            }
        }
    }

    /**
     * Confirming calls resumeLive with the current liveId and memberId; the new state then arrives
     * through the view model's observers.
     */
    private fun showResumeLiveDialog() {
        AskDialog.newInstance()
            .apply {
                title(stringOf(this@LiveActivity, R.string.resume_live_or_not))
                content(stringOf(this@LiveActivity, R.string.resume_live_or_not_desc))
                positive {
                    liveViewModel.resumeLive(liveId, memberId)
                }
            }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Runs once from initFromIntent, using the current user id and the session's userSig.
     */
    private fun reportEnterLive() {
        BoardFactory.reportEnter(currentUserId, accessLiveResponse.userSig)
    }

    /**
     * The callbacks are built before createBoard because they are passed into it. On init, the
     * render view is added filling flBoard and drawing is turned off. On sync, the transcoded file
     * is loaded when it has a url, and the page counter is refreshed.
     */
    private fun initBoard() {
        if (board == null) {
            boardCallbacks = BoardCallbacks().also {
                it.setOnInitListener {
                    val boardRenderView = board?.boardRenderView
                    val params = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    findViewById<FrameLayout>(R.id.flBoard).addView(boardRenderView, params)
                    board?.setDrawEnable(false)// 设置白板的绘制权限
                }
                it.setOnSyncListener {
                    val file = accessLiveResponse.transcodeFile
                    if (file != null && file.url != null) {
                        // Copies pages, title, resolution and url from the response's file into
                        // the board library's result type before loading it.
                        BoardFactory.loadFile(board!!, TEduBoardController.TEduBoardTranscodeFileResult().apply {
                            this.pages = file.pages
                            this.title = file.title
                            this.resolution = file.resolution
                            this.url = file.url
                        })
                    }
                    onPageFinished()
                }
                // Each page change refreshes the page counter text.
                it.setOnPageChangeListener {
                    onPageFinished()
                }
            }
            board = BoardFactory.createBoard(
                this,
                accessLiveResponse.classId,
                currentUserId,
                accessLiveResponse.userSig,
                boardCallbacks
            )
        }
    }

    /**
     * Read through getAccessLiveResponse on every access rather than cached here, so every read
     * sees the object the base class currently holds.
     */
    private val accessLiveResponse get() = getAccessLiveResponse()

    private val isHasPPT get() = hasPPT

    /**
     * Requires an "access" extra that is an AccessLiveResponse, as LiveLauncher.startLive puts it.
     * Without it, the cast throws before anything is set up.
     */
    private fun initFromIntent() {
        val access = intent.getSerializableExtra("access") as AccessLiveResponse

        setAccessLiveResponse(access)
        // The response is also pushed into liveViewModel and its class id becomes
        // currentIdentifier, before any view work starts.
        liveViewModel.liveAccess.value = accessLiveResponse
        liveViewModel.currentIdentifier = accessLiveResponse.classId.toString()

        LogUtils.log("现在直播间的状态：${accessLiveResponse.broadcastStatus}")
        // Called directly here so that the views, listeners and pusher callbacks exist before the
        // status switch below may start a push.
        onPageStarted()
        reportEnterLive()
        bindLiveView()
        bindControlClicks()
        // The same branching as the callAccess observer, except that a getModeFull status does
        // nothing at startup.
        when (accessLiveResponse.broadcastStatus) {
            getModeSmall() -> {
                showLiveUi()
            }
            getModeLarge() -> {
                showPausedState()
                showStartState()
            }
            getModeMedium() -> {
                showOverState()
            }
            else -> {

            }
        }

        // The drag view starts at the right edge, inset by dpOf(80f) plus dpOf(20f), and
        // vertically centred. For a 2000-pixel-tall screen where dpOf(122f) is 366, defaultTop is
        // (2000 - 366) / 2 = 817.
        findViewById<LiveDragView>(R.id.liveDragView).liveView = findViewById(R.id.smallCloudView)
        findViewById<LiveDragView>(R.id.liveDragView).defaultLeft = screenWidth(this) - dpOf(this, 80f) - dpOf(this, 20f)
        findViewById<LiveDragView>(R.id.liveDragView).defaultTop = (screenHeight(this) - dpOf(this, 122f)) / 2
    }

    /**
     * Hides the settings, camera-switch and start controls, shows the over label, releases the
     * pusher and turns off board data sync. cloudView.showFinished is called only in PPT mode.
     */
    private fun showOverState() {
        findViewById<AppCompatImageView>(R.id.setting).visible = false
        findViewById<AppCompatImageView>(R.id.switchCamera).visible = false
        findViewById<FrameLayout>(R.id.smallStart).visible = false
        findViewById<FrameLayout>(R.id.fullStart).visible = false
        setWaitButtonText(stringOf(this, R.string.live_over)).visible = true
        cloudView.showDisconnected(!isHasPPT,  false)
        if (isHasPPT) {
            cloudView.showFinished()
        }
        findViewById<AppCompatImageView>(R.id.ivFullScreen).visible = false
        //释放播流器资源
        releaseLiveView()
        board?.setDataSyncEnable(false)
    }

    /**
     * In PPT mode, the small view gets camera toggle and switch callbacks, and the page buttons
     * drive the board. Otherwise, the small view is stretched to MATCH_PARENT and the pause button
     * reads start.
     */
    private fun bindLiveView() {
        if (isHasPPT) {
            findViewById<LiveView>(R.id.smallCloudView).apply {
                setSmallMode(isHasPPT)
                setCloseFunction {
                    toggleCamera()
                }
                setSwitchFunction {
                    cloudView.switchCamera()
                    // Kept in step with the real camera so that startPush can reapply the choice.
                    frontCamera = !frontCamera
                }
            }
            findViewById<AppCompatImageView>(R.id.ivPPTPre).setOnClickListener {
                // The page buttons do nothing while board is null.
                board?.prevBoard()
            }
            findViewById<AppCompatImageView>(R.id.ivPPTNext).setOnClickListener {
                board?.nextBoard()
            }
        } else {
            findViewById<TextView>(R.id.pause).text = stringOf(this, R.string.start)
            findViewById<LiveView>(R.id.smallCloudView).apply {
                setSmallMode(false)
                layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            }
        }
    }

    /**
     * On status 4, confirming resumes the broadcast; on any other status it calls startLive.
     */
    private fun showStartLiveDialog() {
        AskDialog.newInstance()
            .apply {
                title(stringOf(this@LiveActivity, R.string.start_live_or_not))
                positive {
                    if (accessLiveResponse.broadcastStatus == 4) {
                        liveViewModel.resumeLive(liveId, memberId)
                    } else {
                        liveViewModel.startLive(identifier, liveId)
                    }
                }
            }
            .show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Adds a new ChatRoomFragment into flChatRoom each time loginSuccess emits.
     */
    private fun addChatFragment() {
        //添加聊天室到 View
        supportFragmentManager.beginTransaction()
            .add(
                R.id.flChatRoom,
                ChatRoomFragment.newInstance(),
                ChatRoomFragment.javaClass.simpleName
            )
            .commit()
    }

    private fun bindControlClicks() {
        // With status 2, the push is stopped and restarted through showLiveUi. With status 4 or 1,
        // the server status is fetched and posted to callAccess so its observer applies it. Any
        // other status only toggles the settings panel.
        findViewById<TextView>(R.id.refresh).setOnClickListener {
            toggleSettingOperator()
            if (accessLiveResponse.broadcastStatus == 2) {
                cloudView.showLoading(!isHasPPT,  false)
                cloudView.showDisconnected(!isHasPPT,  false)
                cloudView.setRefreshing(true)
                cloudView.stopPush()
                showLiveUi()
            } else if (accessLiveResponse.broadcastStatus == 4 || accessLiveResponse.broadcastStatus == 1) {
                liveViewModel.fetchLiveStatus(liveId) {
                    liveViewModel.callAccess.postValue(it)
                }
            }
        }

        // The action depends on the status: 2 asks to pause, 4 asks to resume, 1 asks to start,
        // and any other status only closes the settings panel.
        findViewById<TextView>(R.id.pause).setOnClickListener {
            toggleSettingOperator()
            when (accessLiveResponse.broadcastStatus) {
                2 -> {
                    AskDialog.newInstance()
                        .apply {
                            title(stringOf(this@LiveActivity, R.string.pause_live_or_not))
                            content(stringOf(this@LiveActivity, R.string.pause_live_or_not_desc))
                            positive {
                                liveViewModel.pauseLive(liveId, memberId)
                            }
                        }
                        .show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
                4 -> {
                    showResumeLiveDialog()
                }
                1 -> {
                    showStartLiveDialog()
                }
            }
        }
        // Confirming calls endLive; the screen changes only when the resulting status reaches the
        // callAccess observer.
        findViewById<TextView>(R.id.finish).setOnClickListener {
            toggleSettingOperator()
            val dialog = AskDialog.newInstance()
                .apply {
                    title(stringOf(this@LiveActivity, R.string.stop_live_or_not))
                    content(stringOf(this@LiveActivity, R.string.stop_live_or_not_desc))
                    positive {
                        liveViewModel.endLive(identifier, liveId)
                    }
                }
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    /**
     * Labels the pause button as start and releases the pusher. In PPT mode cloudView is marked
     * paused; otherwise it is hidden.
     */
    private fun showStartState() {
        findViewById<TextView>(R.id.pause).text = stringOf(this, R.string.start2)
        if (isHasPPT) cloudView.setPaused(true) else cloudView.visible = false
        releaseLiveView()
    }

    /**
     * Resets the controls to the live layout and ends with startPush, which sets the status to 2.
     * The full-screen button shows only in PPT mode.
     */
    private fun showLiveUi() {
        findViewById<TextView>(R.id.pause).text = stringOf(this, R.string.pause)
        findViewById<AppCompatImageView>(R.id.waitCover).visible = false
        findViewById<FrameLayout>(R.id.smallStart).visible = false
        findViewById<FrameLayout>(R.id.fullStart).visible = false
        cloudView.visible = true
        cloudView.showDisconnected(!isHasPPT,  false)
        cloudView.setPaused(false)
        findViewById<AppCompatImageView>(R.id.ivFullScreen).visible = isHasPPT
        findViewById<AppCompatImageView>(R.id.ivFullScreen).apply {
            setOnClickListener {
                toggleFullScreen(findViewById<AppCompatImageView>(R.id.ivFullScreen)!!)
            }
        }
        startPush()
    }

    /**
     * initPusher runs before the camera switch and the RTMP start. The push url is trimmed of
     * spaces and control characters. A -5 result from startRtmpPush is only logged, and the status
     * is set to 2 whatever the result.
     */
    private fun startPush() {
        //开始推流
        cloudView.initPusher()
        if (!frontCamera) {
            cloudView.switchCamera()
        }
        val businessId = accessLiveResponse.pushUrl.trim { it <= ' ' }
        if (cloudView.startRtmpPush(businessId) == -5) {
            LogUtils.log("startRTMPPush: license 校验失败")
        }
        accessLiveResponse.broadcastStatus = 2
    }

    /**
     * The begin callback stops the camera when cameraOn is true, dismisses the loading dialog and
     * clears the disconnected overlay.
     */
    private fun configLive() {
        //配置推流
        cloudView.initPusher()

        //配置推流的开始和中断回调
        val beginAction =  {
            LogUtils.log("开始推流")
            if (cameraOn) {
                cloudView.stopCamera()
            }
            if (loadingDialog.isAdded) loadingDialog.dismissAllowingStateLoss()
            cloudView.showDisconnected(!isHasPPT,  false)
        }
        // Does nothing while paused. Otherwise it shows the refresh dialog in non-PPT mode, or the
        // disconnected overlay in PPT mode.
        val disAction = {
            if (!paused) {
                if (!isHasPPT) {
                    if (!loadingDialog.isAdded) loadingDialog.show(supportFragmentManager, "loadingDialog")
                } else {
                    cloudView.showDisconnected(!isHasPPT,  true)
                }
            }
        }
        // Both callbacks are registered once here, and the same pusher is reused by startPush.
        cloudView.setPushListener(
            beginAction,
            disAction
        )
    }

    /**
     * Sets up the toolbar, title, counters, cover, camera controls and PPT or non-PPT layout, then
     * configures the pusher. initFromIntent relies on this running before its status switch.
     */
    override fun onPageStarted() {
        super.onPageStarted()
        replaceStatusBarPaddingHeight(this, findViewById(R.id.toolbarLayout))
        // A vertical gradient from one colour resource to another sits behind the toolbar, with no
        // corner radius.
        findViewById<ConstraintLayout>(R.id.toolbarLayout).background = gradientOf(
            this, 0f,
            intArrayOf(
                colorOf(this, R.color.color_000000_58),
                colorOf(this, R.color.color_000000_01)
            ),
            GradientDrawable.Orientation.TOP_BOTTOM
        )
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.svg_back_light)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<AppCompatImageView>(R.id.close2).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.titleTxt).text = accessLiveResponse.title
        findViewById<TextView>(R.id.peopleCount).text =
            String.format(stringOf(this, R.string.live_play_count), accessLiveResponse.viewerCount)
        findViewById<AppCompatImageView>(R.id.switchCamera).setOnClickListener {
            cloudView.switchCamera()
            frontCamera = !frontCamera
        }
        findViewById<AppCompatImageView>(R.id.share).setOnClickListener(clickListener)
        findViewById<AppCompatImageView>(R.id.setting).setOnClickListener {
            toggleSettingOperator()
        }
        findViewById<ConstraintLayout>(R.id.settingOperator).setOnClickListener {
            toggleSettingOperator()
        }
        // Labels and shows whichever start button matches the PPT mode; setStartButtonText returns
        // its container.
        setStartButtonText(stringOf(this, R.string.start_live)).visible = true

        findViewById<TextView>(R.id.smallStartText).background = strokeDrawable(
            this, cornerRadiusOf(this, 22.5f), dpOf(this, 1f), colorOf(this, R.color.color_FFFFFF)
        )

        findViewById<TextView>(R.id.fullStartText).background = strokeDrawable(
            this, cornerRadiusOf(this, 22.5f), dpOf(this, 1f), colorOf(this, R.color.color_FFFFFF)
        )

        // This and the next listener open the start dialog; showPausedState later swaps both for
        // the resume dialog when the status is 4.
        findViewById<TextView>(R.id.fullStartText).setOnClickListener {
            showStartLiveDialog()
        }

        findViewById<TextView>(R.id.smallStartText).setOnClickListener {
            showStartLiveDialog()
        }

        // The PPT title bar and the plain viewer counter are mutually exclusive, but both counters
        // get the same text so either is correct when shown.
        findViewById<LinearLayout>(R.id.hasPPTTitle2).visible = isHasPPT
        findViewById<TextView>(R.id.peopleCount).visible = !isHasPPT
        findViewById<TextView>(R.id.titleTxt).text = accessLiveResponse.title
        findViewById<TextView>(R.id.peopleCount2).text =
            String.format(stringOf(this, R.string.how_many_people_watch), accessLiveResponse.viewerCount)
        findViewById<TextView>(R.id.peopleCount).text =
            String.format(stringOf(this, R.string.how_many_people_watch), accessLiveResponse.viewerCount)
        findViewById<LinearLayout>(R.id.titleLL).background = solidRoundedDrawable(
            this, cornerRadiusOf(this, 22.5f), colorOf(this, R.color.color_000000_60)
        )

        // The title pill opens whatever listener getWebviewClickListener returns.
        findViewById<LinearLayout>(R.id.titleLL).setOnClickListener(getWebviewClickListener())

        findViewById<LinearLayout>(R.id.hasPPTTitle2).background = gradientOf(
            this,
            0f,
            intArrayOf(
                colorOf(this, R.color.black_text_0),
                colorOf(this, R.color.color_80000000)
            ),
            GradientDrawable.Orientation.TOP_BOTTOM
        )

        findViewById<FrameLayout>(R.id.flChatRoom).setBackgroundColor(
            if (isHasPPT) colorOf(this, R.color.colorWindowBg) else Color.TRANSPARENT
        )
        // Only the cover matching the mode is shown, and Glide loads the cover url into that one.
        findViewById<ImageView>(R.id.waitCover).visible = isHasPPT
        findViewById<ImageView>(R.id.waitCoverFull).visible = !isHasPPT
        if (isHasPPT) {
            GlideLoader.with(this@LiveActivity).load(accessLiveResponse.cover)
                .into(findViewById<ImageView>(R.id.waitCover))

        } else {
            GlideLoader.with(this@LiveActivity)
                .load(accessLiveResponse.cover)
                .into(findViewById<ImageView>(R.id.waitCoverFull))
        }
        findViewById<AppCompatImageView>(R.id.cameraState).visible = isHasPPT
        // In PPT mode the camera toggle replaces the camera-switch button.
        findViewById<AppCompatImageView>(R.id.switchCamera).visibleOrGone = !isHasPPT
        findViewById<AppCompatImageView>(R.id.cameraState).setOnClickListener {
            toggleCamera()
        }

        // PPT sessions use the small floating LiveView, while others use the full-screen one.
        findViewById<LiveView>(R.id.smallCloudView).visible = isHasPPT
        findViewById<LiveView>(R.id.fullCloudView).visible = !isHasPPT
        //配置直播
        configLive()

        //禁止手势
        findViewById<GestureView>(R.id.clickView).setCanGesture(false)
    }

    /**
     * Ignores fast repeated taps. It acts on the current cameraOn value and flips it at the end.
     * The real camera starts or stops only while the status is 2; otherwise only the small view
     * and the icon change.
     */
    private fun toggleCamera() {
        if (LogUtils.isFastClick()) return
        if (cameraOn) {
            if (accessLiveResponse.broadcastStatus == 2) {
                cloudView.startCamera()
            }
            findViewById<LiveView>(R.id.smallCloudView).visibleOrGone = true
            findViewById<AppCompatImageView>(R.id.cameraState)
                .setImageDrawable(drawableOf(this, R.drawable.svg_live_camera_on))
        } else {
            if (accessLiveResponse.broadcastStatus == 2) {
                cloudView.stopCamera()
            }
            findViewById<LiveView>(R.id.smallCloudView).visibleOrGone = false
            findViewById<AppCompatImageView>(R.id.cameraState)
                .setImageDrawable(drawableOf(this, R.drawable.svg_live_camera_off))
        }
        cameraOn = !cameraOn
    }

    /**
     * Writes the text into the small or full start label, depending on PPT mode, and returns the
     * label's FrameLayout so the caller can set its visibility.
     */
    private fun setStartButtonText(text: String): View {
        return if (isHasPPT) {
            findViewById<TextView>(R.id.smallStartText).text = text
            findViewById<FrameLayout>(R.id.smallStart)
        } else {
            findViewById<TextView>(R.id.fullStartText).text = text
            findViewById<FrameLayout>(R.id.fullStart)
        }
    }

    /**
     * In PPT mode the label itself is returned; otherwise the text goes into fullWaitTxt and its
     * FrameLayout container is returned.
     */
    private fun setWaitButtonText(text: String): View {
        return if (isHasPPT) {
            findViewById<TextView>(R.id.smallWaitText).also {
                it.text = text
            }
        } else {
            findViewById<TextView>(R.id.fullWaitTxt).text = text
            findViewById<FrameLayout>(R.id.fullWaitText)
        }
    }

    /**
     * The pusher and the board are released before super.onDestroy.
     */
    override fun onDestroy() {
        releaseLiveView()
        BoardFactory.release(
            board,
            accessLiveResponse.classId,
            findViewById<FrameLayout>(R.id.flBoard),
            boardCallbacks
        )
        board = null
        super.onDestroy()
    }

    /**
     * Leaving the foreground while the status is 2 asks the server to pause, sets the status to 4
     * locally and redraws the paused and start states.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        if (accessLiveResponse.broadcastStatus == 2) {
            liveViewModel.pauseLive(liveId, memberId)
            accessLiveResponse.broadcastStatus = 4
            showPausedState()
            showStartState()
        }
    }

    override fun onResume() {
        super.onResume()
        paused = false
    }

    /**
     * The push is stopped before the pusher is released.
     */
    private fun releaseLiveView() {
        cloudView.stopPush()

        //释放推流器资源
        cloudView.releasePusher()
    }

    /**
     * Returns early with no board or no file info. pageIndex is zero-based, so index 0 of 12 pages
     * shows 1 and 12.
     */
    fun onPageFinished() {
        val board = board ?: return
        val fileInfo = board.getFileInfo(board.currentFile) ?: return
        findViewById<TextView>(R.id.pptCountTxt).text =
            String.format(stringOf(this, R.string.live_ppt_index), fileInfo.pageIndex + 1, fileInfo.pageCount)
    }

    /**
     * Passes 0 to setHomeOrientation in full screen. Otherwise it passes 1 and calls
     * restoreLayout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isFullScreenState()) {
            cloudView.setHomeOrientation(0)
        } else {
            cloudView.setHomeOrientation(1)
            cloudView.restoreLayout()
        }
    }

    /**
     * Ignores fast repeated presses. Full screen is left first. While the status is 2, leaving
     * requires confirming, which pauses the broadcast and sets the status to 4 before closing; in
     * any other status the screen closes directly.
     */
    override fun onBackPressed() {
        if (LogUtils.isFastClick()) return
        if (isFullScreenState()) {
            toggleFullScreen(findViewById<AppCompatImageView>(R.id.ivFullScreen)!!)
        } else if (accessLiveResponse.broadcastStatus == 2) {
            AskDialog.newInstance()
                .apply {
                    title(stringOf(this@LiveActivity, R.string.exit_and_pause_live))
                    positive {
                        liveViewModel.pauseLive(liveId, memberId)
                        accessLiveResponse.broadcastStatus = 4
                        super.onBackPressed()
                    }
                }.show(supportFragmentManager, AskDialog::class.java.simpleName)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Keeps the base class from colouring the status bar, since the toolbar draws its own
     * gradient.
     */
    override fun usesColoredStatusBar(): Boolean = false

    /**
     * The exit animation is applied after super.finish, so every way of closing the screen uses
     * it.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object LiveLauncher {
        /**
         * Puts the identifier, liveId and access extras on the intent. The "access" key must match
         * what initFromIntent reads, and the response must be serializable to travel in the
         * intent.
         */
        fun startLive(activity: Activity, identifier: String, liveId: String, accessLiveResponse: AccessLiveResponse) {
            val intent = Intent(activity, LiveActivity::class.java)
            intent.putExtra("identifier", identifier)
            intent.putExtra("liveId", liveId)
            intent.putExtra("access", accessLiveResponse)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }
}
