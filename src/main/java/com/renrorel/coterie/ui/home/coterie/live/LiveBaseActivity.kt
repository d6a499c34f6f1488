/*
 * Base activity for the live screens. It stores the AccessLiveResponse that picks between the PPT
 * and non-PPT layout, and it switches the page between portrait with a 232dp board and full-screen
 * landscape. toggleFullScreen flips isFullScreen, resizes the board and requests the new
 * orientation. onConfigurationChanged re-applies the same layout from the orientation it receives,
 * shows or hides the chat room and re-places the drag view. A tap on clickView slides the toolbar
 * and title bar out or back, but only in full screen. Subclasses must set the response before
 * reading hasPPT or cloudView, and must call onPageStarted to wire the toolbar.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.extension.screenHeight
import com.renrorel.coterie.extension.screenWidth
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as drawable
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPxFloat as radiusDp
import com.renrorel.coterie.extension.roundedDrawable as roundRectDrawable
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.ui.browser.WebviewDialog
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.ui.media.audio.AudioController2
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.LiveDragView
import com.renrorel.live.LiveView

abstract class LiveBaseActivity : LiveShareActivity() {

    /**
     * Set through setAccessLiveResponse; it is lateinit, so reading hasPPT or cloudView before it
     * is assigned throws UninitializedPropertyAccessException.
     */
    protected lateinit var mAccessLiveResponse: AccessLiveResponse
    /**
     * Read each time the agreement dialog opens, so a callback assigned later still reaches
     * dialogs opened after that; null is passed on as it is.
     */
    protected var textCallback: ((String) -> Unit)? = null

    // Other JVM names, so the screens' own accessLiveResponse property keeps getAccessLiveResponse.
    @JvmName("accessLiveResponseOf")
    protected fun getAccessLiveResponse() = mAccessLiveResponse

    /**
     * hasPPT is cached on first read, so assigning a new response afterwards leaves hasPPT and
     * cloudView on the old layout.
     */
    @JvmName("assignAccessLiveResponse")
    protected fun setAccessLiveResponse(response: AccessLiveResponse) {
        mAccessLiveResponse = response
    }

    private var isFullScreen = false

    //    当前是否有ppt显示
    protected val hasPPT: Boolean by lazy {
        // Computed once, on first access, from the liveType of the response held at that moment.
        mAccessLiveResponse.liveType == 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs after super.onCreate each time a live screen is created, before any subclass setup
        // that follows its own super call.
        AudioController2.release()
    }

    /** Sets up the controls both live screens share; the screens add their own after this. */
    open fun onPageStarted() {
        initToolbar()
    }

    /**
     * Open so screens can extend it; the base version gives pptOperatorBg a black rounded
     * background with a 22.5dp corner radius and makes taps on clickView toggle the bars only
     * while isFullScreenState is true.
     */
    open fun initToolbar() {
        (findViewById<LinearLayout>(ViewIds.id.pptOperatorBg)).background = roundRectDrawable(
            this,
            radiusDp(this, 22.5f),
            color(this, R.color.color_000000)
        )

        findViewById<GestureView>(ViewIds.id.clickView).apply {
            setOnclickFunction {
                if (isFullScreenState()) {
                    onReceivedError()
                }
            }
        }

    }


    /**
     * Builds a new WebviewDialog on every click, filling liveId into the AgreementUrls format and
     * passing the current textCallback and identifier; every dialog is shown under the tag
     * "dialog".
     */
    private val webviewClickListener: View.OnClickListener = View.OnClickListener {
        val url = String.format(AppEnvironment.AgreementUrls.formatUrl(), liveId)
        supportFragmentManager.let {
            val webviewDialog = WebviewDialog.newInstance()
            webviewDialog.setUrl(url)
            webviewDialog.setTextCallback(textCallback)
            webviewDialog.setIdentifier(identifier)
            webviewDialog.show(it, "dialog")
        }
    }

    /**
     * True while toolbarLayout and hasPPTTitle2 sit at their laid-out positions; only
     * onReceivedError flips it, and onConfigurationChanged resets it.
     */
    private var toolbarShown = true


    /**
     * Hiding moves toolbarLayout up by its own height and hasPPTTitle2 down by its own, so a 150px
     * toolbar gets translationY -150; showing resets both to 0. Heights are read at call time, so
     * before layout they are 0 and nothing moves, although the flag still flips.
     */
    private fun onReceivedError() {
        if (toolbarShown) {
            findViewById<ConstraintLayout>(ViewIds.id.toolbarLayout).translationY = -findViewById<ConstraintLayout>(ViewIds.id.toolbarLayout).height.toFloat()
            findViewById<LinearLayout>(ViewIds.id.hasPPTTitle2).translationY = findViewById<LinearLayout>(ViewIds.id.hasPPTTitle2).height.toFloat()
        } else {
            findViewById<ConstraintLayout>(ViewIds.id.toolbarLayout).translationY = 0F
            findViewById<LinearLayout>(ViewIds.id.hasPPTTitle2).translationY = 0F
        }
        toolbarShown = !toolbarShown
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Hidden bars are brought back first, so each new orientation starts with toolbarShown
        // true and no leftover offset.
        if (!toolbarShown) {
            findViewById<ConstraintLayout>(ViewIds.id.toolbarLayout).translationY = 0F
            findViewById<LinearLayout>(ViewIds.id.hasPPTTitle2).translationY = 0F
            toolbarShown = true
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
//            横屏
            LogUtils.log("onConfigurationChanged ORIENTATION_LANDSCAPE")
            findViewById<FrameLayout>(ViewIds.id.flBoard).let {
                // -1 is MATCH_PARENT, so the board fills the screen in landscape.
                it.layoutParams.width = -1
                it.layoutParams.height = -1
            }
            findViewById<AppCompatImageView>(ViewIds.id.ivFullScreen).run {
                setImageDrawable(
                    drawable(
                        this@LiveBaseActivity,
                        R.drawable.svg_live_half_screen
                    )
                )
            }
            isFullScreen = true

            LogUtils.setFullScreen(this)

            // The tag is the simple class name of SendLiveMessageDialog.instance; an added dialog
            // with that tag is closed with dismissAllowingStateLoss, which avoids the exception
            // plain dismiss throws once state has been saved.
            val deialog = supportFragmentManager.findFragmentByTag(SendLiveMessageDialog.instance.javaClass.simpleName)

            if (deialog != null) {
                val frag = deialog as? SendLiveMessageDialog
                if (frag != null && frag.isAdded) {
                    frag.dismissAllowingStateLoss()
                }
            }

        } else {
//            竖屏
            LogUtils.log("onConfigurationChanged ORIENTATION_PORTRAIT")
            findViewById<FrameLayout>(ViewIds.id.flBoard).let {
                it.layoutParams.width = -1
                // Portrait keeps full width with a fixed 232dp board height, the same height
                // toggleFullScreen uses.
                it.layoutParams.height = dp(this, 232f)
            }
            findViewById<AppCompatImageView>(ViewIds.id.ivFullScreen).run {
                setImageDrawable(
                    drawable(
                        this@LiveBaseActivity,
                        R.drawable.svg_live_full_screen
                    )
                )
            }
            isFullScreen = false
        }
        // The chat room shows only outside full screen; after that the drag view is re-placed, and
        // clickView gestures are enabled only in full screen.
        findViewById<FrameLayout>(ViewIds.id.flChatRoom).run {
            setVisible(!isFullScreen)
        }
        updateLiveDragView()

        findViewById<GestureView>(ViewIds.id.clickView).setCanGesture(isFullScreen)
    }

    /**
     * Clears the dragged flag and sets the default position in integer pixels: left = screenWidth
     * - 100dp and top = (screenHeight - 122dp) / 2. At density 3 on a 1080x2340 screen this gives
     * 1080 - 300 = 780 and (2340 - 366) / 2 = 987. Both branches use this formula with the screen
     * size read at call time.
     */
    protected fun updateLiveDragView() {
        findViewById<LiveDragView>(ViewIds.id.liveDragView).hasBeenDraged = false
        if (isFullScreen) {
//            横屏
            findViewById<LiveDragView>(ViewIds.id.liveDragView).defaultLeft = (
                screenWidth(
                    this
                ) - dp(this, 80f) - dp(this, 20f)
            )
            findViewById<LiveDragView>(ViewIds.id.liveDragView).defaultTop = (
                (screenHeight(
                    this
                ) - dp(this, 122f)) / 2
            )
            LogUtils.log("横屏 ： left = ${findViewById<LiveDragView>(ViewIds.id.liveDragView).defaultLeft} top = ${findViewById<LiveDragView>(ViewIds.id.liveDragView).defaultTop}")
            // Asks for a new layout pass after the defaults change.
            findViewById<LiveDragView>(ViewIds.id.liveDragView).requestLayout()
        } else {
//            竖屏
            findViewById<LiveDragView>(ViewIds.id.liveDragView).defaultLeft = (
                screenWidth(
                    this
                ) - dp(this, 80f) - dp(this, 20f)
            )
            findViewById<LiveDragView>(ViewIds.id.liveDragView).defaultTop = (
                (screenHeight(
                    this
                ) - dp(this, 122f)) / 2
            )
            LogUtils.log("竖屏 ： left = ${findViewById<LiveDragView>(ViewIds.id.liveDragView).defaultLeft} top = ${findViewById<LiveDragView>(ViewIds.id.liveDragView).defaultTop}")
            findViewById<LiveDragView>(ViewIds.id.liveDragView).requestLayout()
        }
    }


    /**
     * 切换全屏
     */
    protected fun toggleFullScreen(view: ImageView) {
        // isFullScreen still holds the old state here, so the chat room is shown when leaving full
        // screen and hidden when entering it.
        findViewById<FrameLayout>(ViewIds.id.flChatRoom).run {
            setVisible(isFullScreen)
        }
        // The if-expression updates the flag, the board size and the icon on the passed view, and
        // its last value, PORTRAIT or LANDSCAPE, becomes requestedOrientation.
        requestedOrientation = if (isFullScreen) {
            isFullScreen = false
            findViewById<FrameLayout>(ViewIds.id.flBoard).let {
                it.layoutParams.width = -1
                it.layoutParams.height = dp(this@LiveBaseActivity, 232f)
            }

            view.setImageDrawable(
                drawable(
                    this,
                    R.drawable.svg_live_full_screen
                )
            )
            // Both branches clear FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, so the window ends
            // with both flags off in either orientation.
            window.run {
                val attr: WindowManager.LayoutParams = attributes
                attr.flags = attr.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                setAttributes(attr)
                clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            }
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            isFullScreen = true
            findViewById<FrameLayout>(ViewIds.id.flBoard).let {
                it.layoutParams.width = -1
                it.layoutParams.height = -1
            }
            view.setImageDrawable(
                drawable(
                    this,
                    R.drawable.svg_live_half_screen
                )
            )
            window.run {
                val attr: WindowManager.LayoutParams = attributes
                attr.flags = attr.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                setAttributes(attr)
                clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            }
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }


    /**
     * Mode constants 1 to 5; the four public getters expose every mode except modeDefault.
     */
    private val modeDefault = 1
    private val modeSmall = 2
    private val modeMedium = 3
    private val modeLarge = 4
    private val modeFull = 5

    /**
     * Starts false, so the first toggleSettingOperator call shows settingOperator and each later
     * call flips it.
     */
    private var settingOperatorVisible = false
    protected fun toggleSettingOperator() {
        settingOperatorVisible = !settingOperatorVisible
        findViewById<ConstraintLayout>(ViewIds.id.settingOperator).run { setVisible(settingOperatorVisible) }
    }

    /**
     * Looked up on every read: smallCloudView when hasPPT is true, else fullCloudView. Reading it
     * forces hasPPT, so mAccessLiveResponse must already be set.
     */
    protected val cloudView: LiveView get() {
        return if (hasPPT) findViewById<LiveView>(ViewIds.id.smallCloudView) else findViewById<LiveView>(ViewIds.id.fullCloudView)
    }

    protected fun isFullScreenState():Boolean {
        return isFullScreen
    }

    fun getModeSmall():Int {
        return modeSmall
    }

    fun getModeMedium():Int {
        return modeMedium
    }

    fun getModeLarge():Int {
        return modeLarge
    }

    fun getModeFull():Int {
        return modeFull
    }

    /**
     * Returns the one shared listener, so every view it is set on opens a fresh agreement dialog
     * on each click.
     */
    protected fun getWebviewClickListener():View.OnClickListener {
        return webviewClickListener
    }

}
