/*
 * Base activity that gives each screen status bar styling, a shared loading dialog, a floating
 * audio player and list paging hooks. Loading requests go through showLoading, which posts to the
 * "global_loading" LiveData; each started activity's observer then shows its Loading dialog, or
 * hides it after a delay. Audio state arrives as EventBus events and drives the view from
 * FloatAudioView.getInstance through FloatWindowManager. Only the activity on top attaches that
 * view. The paging listener reads the open fields hasMore, isLoading and loadMoreEnabled, which
 * subclasses set as pages load.
 */
package com.renrorel.coterie.ui.base

import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.LiveDataCache
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.base.ui.activity.BaseActivity
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.extension.supportsLightStatusBar
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.network.RxLifeCycleObserver
import com.renrorel.coterie.ui.media.audio.AudioController2
import com.renrorel.coterie.ui.media.audio.AudioState
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.utils.ContextCleaner
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.OnLoadMoreListener
import com.renrorel.coterie.widget.audio.FloatAudioView
import com.renrorel.coterie.widget.dialog.Loading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class AppBaseActivity : BaseActivity(), ActivityCompat.OnRequestPermissionsResultCallback, LoadMoreHost {
    private val lifeCycleObserver by lazy {
        // The key is this instance's hash code, and onDestroy passes the same string to
        // RxLifeCycleObserver.removeObserver, so both must be derived the same way.
        RxLifeCycleObserver.obtainObserver(javaClass, hashCode().toString())
    }

    private val loadingDialog by lazy {
        Loading()
    }

    /**
     * Built on first use. Paging is offered only while loadMoreEnabled is true and isLoading is
     * false, and further pages only while hasMore is true, so these three fields fully control
     * when onLoadPage fires.
     */
    open val loadMoreListener: OnLoadMoreListener by lazy {
        object : OnLoadMoreListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                onScrolled3(recyclerView, dx, dy)
            }

            override fun isLoadMoreEnabled() = this@AppBaseActivity.loadMoreEnabled && !isLoading

            override fun onLoadPage(currentPage: Int) {
                this@AppBaseActivity.onLoadPage(currentPage)
            }

            override fun onFooterClick(view: View) {
                this@AppBaseActivity.onFooterClick()
            }

            override fun isHasMore() = this@AppBaseActivity.hasMore

        }
    }

    /**
     * Holds the coroutine of the latest loading-state change so that the next change can cancel
     * it.
     */
    private var loadJob: Job? = null


    var webView: WebView? = null

    open var hasMore = false

    private var scrollOffset: Int = 0
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Set by showLoading and read the next time this activity's dialog is shown.
     */
    private var loadingCancelable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // usesColoredStatusBar defaults to true, giving a primary-coloured bar. An override
        // returning false switches to the transparent, full-screen layout of applyStatusBarStyle.
        if (usesColoredStatusBar()) {
            LogUtils.setStatusBarColor(this, colorOf(this, R.color.colorPrimary))
        } else {
            applyStatusBarStyle()
        }
        lifecycle.addObserver(lifeCycleObserver)
        LogUtils.log("RxLifeCycleObserver", "clazz.name = ${this.javaClass.simpleName},clazz.hashcode= ${this.hashCode()}")
        // Observed with this activity as lifecycle owner, so values arrive only while it is
        // started, and the observer is removed when the activity is destroyed.
        LiveDataCache.getLiveData<Boolean>("global_loading").observe(this, LoadingStateObserver())
    }

    private inner class LoadingStateObserver : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            handleLoadingState(t)
        }
    }

    private fun handleLoadingState(t: Boolean?) {
        LogUtils.log("LiveDataStatus", "${this@AppBaseActivity.javaClass.simpleName} observeData StatusConst.GLOBAL_LOADING + $t")
        // Cancelling first lets a newer change win over an older one still waiting. For example, a
        // hide posted at 0 ms followed by a show at 200 ms cancels the hide's 500 ms delay, so the
        // dialog stays up.
        loadJob?.cancel()
        loadJob = if (t == true) {
            GlobalScope.launch(Dispatchers.Main) {
                // These checks prevent showing the same fragment twice and prevent showing it on a
                // finishing activity.
                if (!loadingDialog.isAdded
                    && !loadingDialog.isVisible
                    && !loadingDialog.isRemoving
                    && !isFinishing) {
                    loadingDialog.isCancelable = loadingCancelable
                    loadingDialog.show(supportFragmentManager, "Loading")
                }
            }
        } else {
            // Dismiss the loading dialog after a short delay
            GlobalScope.launch(Dispatchers.Main) {
                // Holding the dismissal for 500 ms lets a quick follow-up show cancel it, so
                // back-to-back loads keep one dialog up.
                delay(500)
                if (loadingDialog.isAdded) {
                    // dismissAllowingStateLoss does not throw if the state was already saved,
                    // which a call 500 ms later may find.
                    loadingDialog.dismissAllowingStateLoss()
                }
            }
        }

    }

    protected open fun usesColoredStatusBar(): Boolean {
        return true
    }

    /**
     * Prefers the current audio, shown in its paused look when nothing is playing. Otherwise it
     * falls back to the current operation with lastSync left true. The method is synchronized, so
     * calls on this instance do not interleave.
     */
    @Synchronized
    open fun restoreFloatAudioView() {
        AudioController2.getCurrentAudio()?.let {
            showFloatAudioView(it, !AudioController2.isPlaying())
        } ?: AudioController2.getCurrentOperation()?.let {
            showFloatAudioView(it)
        }
    }

    private fun showFloatAudioView(audio: AttachmentAudio, lastSync: Boolean = true) {
        val topActivity = MyApp.instance.topActivity.get()

        // Elvis binds tighter than ==, so this compares the top activity's hash code, or 0 when
        // there is none, with this one's.
        if (topActivity?.hashCode() ?: 0 == this.hashCode()) {
            if (FloatWindowManager.getInstance().isWindowShowing) {
                // A floating view of another class is dismissed so the audio view can take the
                // window; an audio view already showing is kept.
                if (FloatWindowManager.getInstance().view.javaClass.simpleName != onPageFinished().javaClass.simpleName) {
                    FloatWindowManager.getInstance().dismiss()
                }
            }

            // The same sync step goes to both show and postShow, so the view is brought up to date
            // with audio and lastSync whichever callback runs.
            val attachFloatView = {
                onPageFinished().syncWithAudio(audio, lastSync)
                onPageFinished()
            }

            FloatWindowManager.getInstance().show(this) {
                attachFloatView()
            }

            FloatWindowManager.getInstance().postShow {
                attachFloatView()
            }
        }

    }

    private fun clearFloatAudio() {
        FloatWindowManager.getInstance().dismiss()
        // Both the floating window and the audio view itself are hidden.
        onPageFinished().hide()
    }


    override fun finish() {
        com.stainberg.koala.koalahttp.b.a().a(this)
        super.finish()
        LogUtils.afterFinish(this)
    }

    override fun onDestroy() {
        loadJob?.cancel()
        // The loading job is cancelled first so no delayed coroutine touches the dialog after
        // destroy. The dialog is then dismissed before super.onDestroy runs.
        ContextCleaner.clear(application)
        if (loadingDialog.isAdded) {
            loadingDialog.dismissAllowingStateLoss()
        }

        // Any exception from super.onDestroy is caught so the observer removals below still run.
        try {
            super.onDestroy()
        } catch (e: Exception) {
        }
        lifecycle.removeObserver(lifeCycleObserver)
        RxLifeCycleObserver.removeObserver(hashCode().toString())
    }

    /**
     * From Lollipop on, content is laid out under a transparent status bar. On Marshmallow and
     * later with isLightStatusBar true, supportsLightStatusBar chooses between clearing the light
     * flag from the current flags and replacing all flags with light plus full-screen. Otherwise
     * only the full-screen flag is set.
     */
    open fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decor = window.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isLightStatusBar()) {
                    if (supportsLightStatusBar(this)) {
                        // The infix and/or calls run left to right, so the light bit is cleared
                        // from the existing flags before full-screen is added.
                        decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    } else {
                        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    }
                } else {
                    decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
            } else {
                decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            window.statusBarColor = 0
        }

        // Runs on any API level whenever isLightStatusBar is true, after the flags above.
        if (isLightStatusBar()) {
            LogUtils.setLightStatusBar(this)
        }
    }

    protected open fun isLightStatusBar(): Boolean {
        return false
    }

    fun showLoadingDefault(show: Boolean) = showLoading(show)

    /**
     * Posting to the shared "global_loading" key reaches every activity observing it while
     * started, not just this one. The cancelable flag is stored first so this activity applies it
     * when its observer shows the dialog.
     */
    fun showLoading(show: Boolean, cancelable: Boolean = true) {
        loadingCancelable = cancelable
        LiveDataCache.postValue("global_loading", show)
    }

    override fun onPause() {
        super.onPause()
        // Dismissed directly on pause without changing the shared value, so a later post can show
        // it again.
        if (loadingDialog.isAdded) {
            loadingDialog.dismissAllowingStateLoss()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    open var pageIndex = 1

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    protected fun openAppSettings() {
        // Opens this app's details page in system settings, identified by a "package:" URI built
        // from this package name.
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }


    fun showPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(stringOf(MyApp.instance, R.string.permission_miss))
        builder.setMessage(stringOf(MyApp.instance, R.string.open_setting_with_permission))
        builder.setNegativeButton(R.string.cancel) { dialogInterface, i -> dialogInterface.dismiss() }
        builder.setPositiveButton(R.string.setting) { dialogInterface, i ->
            dialogInterface.dismiss()
            openAppSettings()
        }

        // The toast appears alongside the dialog, and the dialog's positive button leads to
        // openAppSettings.
        ToastUtils.show(this, stringOf(MyApp.instance, R.string.get_permission_fail))
        builder.create().show()

    }


    /**
     * Colours are laid out from left to right in array order.
     */
    open fun createGradient(colors: IntArray): Drawable {
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    }

    private val cachedNames = ArrayList<String>()
    private val cachedValues = ArrayList<String>()

    open fun onFooterClick() {}

    /** Scrolling to the end of a list asks for the next page as the footer does. */
    open fun onLoadPage(currentPage: Int) {
        onFooterClick()
    }

    /** True while a page is being loaded: the list asks for no other until it is cleared. */
    open var isLoading = false

    open fun onScrolled3(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Accumulates vertical scroll distance. An override that skips super stops this count.
        scrollOffset += dy
    }

    open var loadMoreEnabled = true

    private var pendingTag: String = ""

    /**
     * The map is created on the first call. Only found views are cached, so a missing id is
     * searched again on every call, and a cached view is returned even after it leaves the layout.
     */
    open fun findViewCached(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        return viewCache!![id] ?: findViewById<View>(id)?.also { viewCache!![id] = it }
    }


    override fun eventRegister(): Register? {
        return Register.CD
    }

    /**
     * Delivered on the main thread, so the floating view is touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        Log.d("MyEventBus", "${this@AppBaseActivity.javaClass.name} AudioStateEvent $event")
        when (event.state) {
            AudioState.NORMAL -> {
                onPageFinished().resetProgress()

                // NORMAL moves to the next track only when the top activity has this class's name,
                // which matches any instance of it, and the floating view is gone.
                MyApp.instance.topActivity.get()?.let {
                    if (it.javaClass.name == this@AppBaseActivity.javaClass.name &&
                        onPageFinished().visibility == View.GONE
                    ) {
                        AudioController2.nextPlay()
                    }
                }
            }
            AudioState.PLAYING -> {
                onPageFinished().updateProgress(event.progress)
            }
            AudioState.PAUSE -> {
                onPageFinished().showPlayIcon()
            }
            AudioState.PLAY -> {
                // Marks the floating view as showing, then re-attaches it for the current audio.
                FloatAudioView.showing = true
                restoreFloatAudioView()
            }

            AudioState.CLEAR -> {
                clearFloatAudio()
            }

            else -> {

            }
        }
    }


    /**
     * Every floating-view call in this class goes through here, using FloatAudioView.getInstance
     * with the application context.
     */
    private fun onPageFinished() = FloatAudioView.getInstance(applicationContext)

}
