/*
 * Browser callback that ties page loading to the refresh spinner in the given view: the spinner
 * turns on when a page starts and off when it finishes, while errors and titles are ignored and
 * file chooser requests return false.
 */
package com.renrorel.coterie.widget.dialog

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.renrorel.coterie.ui.browser.BrowserCallback
import kotlinx.android.synthetic.main.dialog_setting_tip.view.*

class RefreshCallback(private val view: View) : BrowserCallback {

    override fun onPageStarted() {
        // The refresh view comes from the dialog_setting_tip layout, so the view passed in must be
        // inflated from it.
        view.refresh.isRefreshing = true
    }

    override fun onPageFinished(): Boolean {
        view.refresh.isRefreshing = false
        return true
    }

    override fun onReceivedError() {
    }

    override fun onTitleReceived(title: String, canGoBack: Boolean) {
    }

    override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        return false
    }
}
