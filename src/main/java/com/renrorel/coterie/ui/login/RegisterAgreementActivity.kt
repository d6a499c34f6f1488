/*
 * Shows an agreement page in a web view. start() passes the URL under the link_url extra and
 * slides the screen up from the bottom. onCreate configures the web view through BrowserWebSetup
 * and loads that URL, and finish() slides the screen back down.
 */
package com.renrorel.coterie.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.BrowserWebSetup

class RegisterAgreementActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_agreement)

        findViewById<AppCompatImageView>(ViewIds.id.back).setOnClickListener { finish() }

        // Kept in a field so the setup object lives as long as the activity.
        webViewConfig = BrowserWebSetup(this, null, null)
        webViewConfig.configureWebView(findViewById<WebView>(ViewIds.id.webview))

        // The extra key must match the one written in start().
        findViewById<WebView>(ViewIds.id.webview).loadUrl(intent.getStringExtra("link_url"))
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    /**
     * Assigned in onCreate before configureWebView is called.
     */
    private lateinit var webViewConfig: BrowserWebSetup

    companion object {
        fun start(act: Activity, protocolUrl: String) {
            val intent = Intent(act, RegisterAgreementActivity::class.java)
            intent.putExtra("link_url", protocolUrl)
            act.startActivity(intent)
            act.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }
    }
}
