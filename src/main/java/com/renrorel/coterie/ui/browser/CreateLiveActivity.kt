/*
 * Hosts the web page that creates a live in a space or edits one. onCreate reads the space
 * identifier and optional liveId from the intent and sets the WebView up through BrowserWebSetup,
 * with this activity as the BrowserCallback. It then installs a WebJsBridge as "webViewApp", whose
 * callbacks drive the toolbar's right button and colour, and loads the edit URL. Back goes through
 * the page history before it closes the screen. The companion opens the screen for a result under
 * RequestCodes.code71, checking membership first when asked to.
 */
package com.renrorel.coterie.ui.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes

/**
 * The web page that creates a live in a space, or edits one (liveId). The page talks to the app
 * through WebJsBridge; when it has submitted it closes this screen with SuccessParams (code71).
 */
class CreateLiveActivity : AppBaseActivity(), BrowserCallback {

    /**
     * Looks the view up on every use; it is the same WebView each time.
     */
    private val web get() = findViewById<WebView>(R.id.mWebView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_live)
        val identifier = intent.getStringExtra(IntentKeys.IDENTIFIER)
        // A missing extra becomes "", which means a new live.
        val liveId = intent.getStringExtra(LIVE_ID) ?: ""
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener { onBackPressed() }
        BrowserWebSetup(this, findViewById(R.id.progressBar), this).configureWebView(web)
        val bridge = WebJsBridge(this, identifier, web)
        // The page decides the toolbar's right text and visibility, and a tap there calls the
        // page's rightButtonClick() script.
        bridge.rightButtonCallback = { button ->
            findViewById<AppCompatTextView>(R.id.rightText).apply {
                text = button.text
                visibility = if (button.visible) View.VISIBLE else View.GONE
                setOnClickListener { web.evaluateJavascript("javascript:rightButtonClick();", null) }
            }
        }
        bridge.themeColorCallback = { findViewById<View>(R.id.toolbar).setBackgroundColor(it.color()) }
        // Added before loadUrl, because an interface is injected on the next page load, so the
        // first page can reach the bridge.
        web.addJavascriptInterface(bridge, "webViewApp")
        // The identifier and liveId fill the format's placeholders in that order, with a null
        // identifier written as "".
        web.loadUrl(String.format(AppEnvironment.liveEditUrlFormat(), identifier ?: "", liveId))
    }

    override fun onBackPressed() {
        // Steps back in the page's history first; the activity closes only when there is none
        // left.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        web.destroy()
        super.onDestroy()
    }

    override fun onTitleReceived(title: String, isUrl: Boolean) {
        // Titles that are only the URL are skipped, so the toolbar never shows a raw address.
        if (!isUrl) findViewById<AppCompatTextView>(R.id.midTitle).text = title
    }

    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean = false

    override fun onPageStarted() {}

    override fun onPageFinished(): Boolean = true

    override fun onReceivedError() {}

    companion object CreateLiveActivityLauncher {
        private const val LIVE_ID = "liveId"

        /** Opens the page for a new live (liveId empty) or for [liveId]; the list hears back under code71. */
        fun start(activity: Activity, identifier: String, liveId: String = "") {
            val intent = Intent(activity, CreateLiveActivity::class.java)
                .putExtra(IntentKeys.IDENTIFIER, identifier)
                .putExtra(LIVE_ID, liveId)
            // The caller's onActivityResult hears back under code71.
            activity.startActivityForResult(intent, RequestCodes.code71)
        }

        /** As start, but one who is not a member of the space gets [notMember] (the space's preview) instead. */
        fun start(activity: Activity, identifier: String, liveId: String, notMember: () -> Unit) {
            // A null me counts as not a member, which also covers a space missing from
            // CoterieStore.
            if (CoterieStore.getCoterie(identifier)?.me == null) notMember() else start(activity, identifier, liveId)
        }

        /**
         * launch and edit are aliases; edit skips the membership check.
         */
        fun launch(activity: Activity, identifier: String, liveId: String, notMember: () -> Unit) =
            start(activity, identifier, liveId, notMember)

        fun edit(activity: Activity, identifier: String, liveId: String) = start(activity, identifier, liveId)
    }
}
