/*
 * Shows a web page in a WebView with a toolbar and a row of back, forward, share and
 * system-browser buttons. Launcher.start packs the URL and an optional value into the intent.
 * onCreate reads the URL, lets BrowserWebSetup configure the WebView with this activity as its
 * BrowserCallback, adds the JavaScript bridge, wires the controls and loads the page. Page events
 * arrive through the callback overrides, which set the shared loading flag read by the right
 * toolbar icon and refresh the navigation icons. Back walks the web history before the activity
 * closes.
 */
package com.renrorel.coterie.ui.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.drawableOf as getSvgDrawable
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.Config
import com.renrorel.coterie.utils.ToastUtils

class BrowserActivity : AppBaseActivity(), BrowserCallback {

    /**
     * Created once in onCreate with the progress bar and this activity as callback, so page events
     * come back through the BrowserCallback overrides below.
     */
    private var webViewConfig: BrowserWebSetup? = null
    /**
     * Set by onPageStarted and cleared by onPageFinished; the right toolbar icon reads it to
     * choose between stopping and reloading.
     */
    private var loading: Boolean = false
    /**
     * Taken from the intent extra, loaded once in onCreate, and reused as is by the share and
     * system-browser buttons even after the user navigates elsewhere.
     */
    private var url: String = ""

    companion object Launcher {

        /**
         * A null url returns without launching anything. FLAG_ACTIVITY_NEW_TASK is set before
         * either branch, which lets a non-Activity context start the activity. Only an Activity
         * context gets the slide-in transition. A non-null value switches the toolbar to its
         * titled layout in onCreate.
         */
        fun start(context: Context, url: String?, value: String? = null) {
            if (url == null) return
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra(Config.BROWSER_URL, url)
            intent.putExtra("value", value)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } else {
                context.startActivity(intent)
                context.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
            }
        }

        class JsBridge(private val context: Context) {
            @JavascriptInterface
            fun copyH5(text: String) {
                val clipboard: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setText(text)
                val string = context.getString(R.string.copy_success)
                ToastUtils.show(string)
            }
        }
    }

    /**
     * fromPage is ignored, so every received title overwrites the middle toolbar title.
     */
    override fun onTitleReceived(title: String, fromPage: Boolean) {
        findViewById<RelativeLayout>(ViewIds.Id.toolbar).findViewById<AppCompatTextView>(
            ViewIds.Id.midTitle
        ).text = title
    }

    /**
     * While a page loads, the right icon shows the close drawable to match its stop action.
     */
    override fun onPageStarted() {
        loading = true
        findViewById<RelativeLayout>(ViewIds.Id.toolbar).findViewById<AppCompatImageView>(
            ViewIds.Id.righIcon
        ).background = getSvgDrawable(this, R.drawable.svg_browser_close)
    }

    /**
     * Runs after each load: the right icon goes back to refresh, and the back and forward icons
     * show enabled or disabled from the current history. Returns true in every case.
     */
    override fun onPageFinished(): Boolean {
        loading = false
        findViewById<RelativeLayout>(ViewIds.Id.toolbar).findViewById<AppCompatImageView>(
            ViewIds.Id.righIcon
        ).background = getSvgDrawable(
            this, R.drawable.svg_browser_refresh
        )
        if (findViewById<WebView>(ViewIds.Id.mWebView).canGoBack()) {
            findViewById<AppCompatImageView>(ViewIds.Id.ivBack).background =
                getSvgDrawable(this, R.drawable.svg_browser_back)
        } else {
            findViewById<AppCompatImageView>(ViewIds.Id.ivBack).background =
                getSvgDrawable(this, R.drawable.svg_browser_back_disabled)
        }
        if (findViewById<WebView>(ViewIds.Id.mWebView).canGoForward()) {
            findViewById<AppCompatImageView>(ViewIds.Id.ivForward).background =
                getSvgDrawable(this, R.drawable.svg_browser_forward)
        } else {
            findViewById<AppCompatImageView>(ViewIds.Id.ivForward).background =
                getSvgDrawable(this, R.drawable.svg_browser_forward_disabled)
        }
        return true
    }

    /**
     * Load errors leave the toolbar and icons as they are.
     */
    override fun onReceivedError() {}

    /**
     * A new intent for the running instance only replaces url; the WebView is not asked to load it
     * here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent?.let {
            url = it.getStringExtra(Config.BROWSER_URL)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        // url has to be read before the loadUrl call below.
        handleIntent(intent)
        // The WebView is configured and the bridge added before loadUrl, so the first page already
        // has both.
        webViewConfig =
            BrowserWebSetup(this, findViewById(ViewIds.Id.progressBar), this).also {
                it.configureWebView(findViewById(ViewIds.Id.mWebView))
                findViewById<WebView>(ViewIds.Id.mWebView).addJavascriptInterface(
                    JsBridge(this),
                    "webViewApp"
                )
            }

        // Wires the toolbar first and then sets the bottom navigation to its initial disabled
        // icons.
        clearFloatAudio()
        setupNavigation()
        findViewById<WebView>(ViewIds.Id.mWebView).loadUrl(url)
        findViewById<AppCompatImageView>(ViewIds.Id.back).setOnClickListener {
            finish()
        }
        // With a value extra, bitTitle and the back image show the value, while the right icon,
        // middle title and leftDesc text are hidden. Later titles from the page still go into the
        // hidden midTitle.
        intent?.let{
            var value =  it.getStringExtra("value")
            if (value != null){
                findViewById<AppCompatTextView>(ViewIds.Id.bitTitle).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(ViewIds.Id.bitTitle).text = value
                findViewById<AppCompatImageView>(ViewIds.Id.back).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(ViewIds.Id.righIcon).visibility = View.GONE
                findViewById<AppCompatTextView>(ViewIds.Id.midTitle).visibility = View.GONE
                findViewById<AppCompatTextView>(ViewIds.Id.leftDesc).visibility = View.GONE
            }
        }
    }

    /**
     * Returns false, so no file picker is opened for the page.
     */
    override fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        return false
    }

    /**
     * The leftDesc text is set to the finish string and closes the activity. The right icon starts
     * with the close drawable, and its click depends on the loading flag.
     */
    private fun clearFloatAudio() {
        findViewById<RelativeLayout>(ViewIds.Id.toolbar).findViewById<AppCompatTextView>(
            ViewIds.Id.leftDesc
        ).apply {
            text = this@BrowserActivity.string(R.string.finish)
        }
        findViewById<RelativeLayout>(ViewIds.Id.toolbar).findViewById<AppCompatTextView>(
            ViewIds.Id.leftDesc
        ).setOnClickListener {
            this.finish()
        }
        findViewById<RelativeLayout>(ViewIds.Id.toolbar).findViewById<AppCompatImageView>(
            ViewIds.Id.righIcon
        ).background = getSvgDrawable(this, R.drawable.svg_browser_close)
        // The right icon stops a running load, otherwise reloads the page
        findViewById<RelativeLayout>(ViewIds.Id.toolbar).findViewById<AppCompatImageView>(
            ViewIds.Id.righIcon
        ).setOnClickListener {
            if (loading) {
                findViewById<WebView>(ViewIds.Id.mWebView).stopLoading()
            } else {
                findViewById<WebView>(ViewIds.Id.mWebView).reload()
            }
        }
    }

    /**
     * Both arrows start disabled until the first onPageFinished updates them. The click handlers
     * check history first, so a tap at either end of the history does nothing.
     */
    private fun setupNavigation() {
        findViewById<AppCompatImageView>(ViewIds.Id.ivBack).background =
            getSvgDrawable(this, R.drawable.svg_browser_back_disabled)
        findViewById<AppCompatImageView>(ViewIds.Id.ivForward).background =
            getSvgDrawable(this, R.drawable.svg_browser_forward_disabled)

        findViewById<RelativeLayout>(ViewIds.Id.goBack).setOnClickListener {
            if (findViewById<WebView>(ViewIds.Id.mWebView).canGoBack()) {
                findViewById<WebView>(ViewIds.Id.mWebView).goBack()
            }
        }
        findViewById<RelativeLayout>(ViewIds.Id.goForward).setOnClickListener {
            if (findViewById<WebView>(ViewIds.Id.mWebView).canGoForward()) {
                findViewById<WebView>(ViewIds.Id.mWebView).goForward()
            }
        }
        // Shares the launch URL as plain text through a system chooser titled with the share
        // string.
        findViewById<RelativeLayout>(ViewIds.Id.goShare).setOnClickListener {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, this@BrowserActivity.url)
            }
            val chooser = Intent.createChooser(shareIntent, string(R.string.share))
            startActivity(chooser)
        }
        // Hands the launch URL to whichever app handles a VIEW intent for it.
        findViewById<RelativeLayout>(ViewIds.Id.goSystemBrowser).setOnClickListener {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

    /**
     * Hardware back steps through web history first and closes the activity only when there is no
     * earlier page.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(ViewIds.Id.mWebView).canGoBack()) {
            findViewById<WebView>(ViewIds.Id.mWebView).goBack()

        } else {
            finish()
        }
    }

    /**
     * Every close path ends here and plays the reverse of the transition used in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    /**
     * Resumes the WebView together with the activity.
     */
    override fun onResume() {
        super.onResume()
        findViewById<WebView>(ViewIds.Id.mWebView).onResume()
    }

    /**
     * Pauses the WebView together with the activity.
     */
    override fun onPause() {
        super.onPause()
        findViewById<WebView>(ViewIds.Id.mWebView).onPause()
    }

    /**
     * Child views are removed before the WebView is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<WebView>(ViewIds.Id.mWebView).removeAllViews()
        findViewById<WebView>(ViewIds.Id.mWebView).destroy()
    }

}
