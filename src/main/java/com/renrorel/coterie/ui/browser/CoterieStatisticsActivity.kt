/*
 * Shows a coterie statistics page in a WebView whose toolbar is filled from CoterieStore. start
 * passes a URL and an identifier. onCreate reads both, configures the WebView through
 * BrowserWebSetup with this activity as its callback, sets up the toolbar and loads the URL. Page
 * titles from the callbacks overwrite the middle title, and onBackPressed compares that title with
 * the space_count string to decide between going back in history and closing.
 */
package com.renrorel.coterie.ui.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.drawableOf as getSvgDrawable
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.Config
import com.renrorel.coterie.utils.IntentKeys

class CoterieStatisticsActivity : AppBaseActivity(), BrowserCallback {

    private var webViewConfig: BrowserWebSetup? = null
    private var loading: Boolean = false
    private var url: String = ""
    private var identifier: String = ""

    companion object Launcher {

        /**
         * With a null activity the intent is built but nothing is started; a null url is stored as
         * is and later read back as an empty string.
         */
        fun start(activity: Activity?, url: String?, identifier: String) {
            val intent = Intent(activity, CoterieStatisticsActivity::class.java)
            intent.putExtra(Config.BROWSER_URL, url)
            intent.putExtra(IntentKeys.identifier,identifier)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity?.startActivity(intent)
            activity?.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * Each page title replaces the middle title, including the space_count text set in
     * clearFloatAudio.
     */
    override fun onTitleReceived(title: String, fromPage: Boolean) {
        findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle).text = title
    }

    /**
     * Only records the load state; the toolbar is not changed here.
     */
    override fun onPageStarted() {
        loading = true
    }

    override fun onPageFinished(): Boolean {
        loading = false
        return true
    }

    override fun onReceivedError() {}

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Missing extras become empty strings rather than nulls.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.let {
            url = it.getStringExtra(Config.BROWSER_URL) ?: ""
            identifier = it.getStringExtra(IntentKeys.identifier) ?:""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_statistics)

        // identifier must be set before clearFloatAudio looks the coterie up.
        handleIntent(intent)
        webViewConfig =
            BrowserWebSetup(this, findViewById(ViewIds.Id.progressBar), this).also {
                it.configureWebView(findViewById(ViewIds.Id.mWebView))
            }

        clearFloatAudio()
        findViewById<WebView>(ViewIds.Id.mWebView).loadUrl(url)

    }

    override fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        return false
    }

    /**
     * When CoterieStore has the coterie, the middle title becomes the space_count string. The
     * toolbar navigation icon then runs onBackPressed, and the subtitle shows the space name if
     * one exists. Without a match the toolbar stays as the layout defines it.
     */
    private fun clearFloatAudio() {
       val thisCoterie =  CoterieStore.getCoterie(identifier)
            if (thisCoterie != null){
                findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle).text = string(R.string.space_count)
                findViewById<Toolbar>(ViewIds.Id.toolbar).setNavigationIcon(getSvgDrawable(this,R.drawable.svg_back_dark))
                findViewById<Toolbar>(ViewIds.Id.toolbar).setNavigationOnClickListener {
                    onBackPressed()
                }
                thisCoterie.space?.name?.let {
                    findViewById<EmojiAppCompatTextView>(ViewIds.Id.midSubTitle).text = it
                }
            }

    }

    // Web history is only walked back while the title is not the statistics start title
    override fun onBackPressed() {
        // For example, if a page reports a title equal to the space_count text, back closes the
        // activity even when the WebView has history.
        if (findViewById<WebView>(ViewIds.Id.mWebView).canGoBack() && findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle).text.toString() != string(
                R.string.space_count)
        ) {
            findViewById<WebView>(ViewIds.Id.mWebView).goBack()

        } else {
            finish()
        }
    }

    /**
     * Plays the reverse of the transition used in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(ViewIds.Id.mWebView).onResume()
    }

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
