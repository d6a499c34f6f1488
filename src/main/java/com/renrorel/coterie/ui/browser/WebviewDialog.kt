/*
 * Shows a web page in a dialog pinned to the bottom of the screen. The caller sets url, identifier
 * and the text callback before the dialog is shown, and onViewCreated reads them once. There it
 * configures the WebView, attaches a WebJsBridge for the identifier as "webViewApp", and loads the
 * url. Page titles that are not URLs go to the text callback.
 */
package com.renrorel.coterie.ui.browser

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import com.renrorel.coterie.R

/**
 * A web page (a live's help or agreement) in a sheet at the bottom of the screen, with the pages'
 * bridge for the live's space. The text callback receives the page's title.
 */
class WebviewDialog : DialogFragment(), BrowserCallback {

    /**
     * The generated setter is renamed because its JVM signature would clash with setUrl(String)
     * below; identifier has the same clash with setIdentifier.
     */
    @set:JvmName("assignUrl")
    var url: String? = null

    @set:JvmName("assignIdentifier")
    var identifier: String? = null

    /**
     * Null means titles are dropped.
     */
    private var textCallback: ((String) -> Unit)? = null

    fun setUrl(value: String) {
        url = value
    }

    fun setIdentifier(value: String?) {
        identifier = value
    }

    fun setTextCallback(callback: ((String) -> Unit)?) {
        textCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_webview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val webView = view.findViewById<WebView>(R.id.webView)
        BrowserWebSetup(requireContext(), view.findViewById<ProgressBar>(R.id.progressBar), this).configureWebView(webView)
        webView.addJavascriptInterface(WebJsBridge(requireActivity(), identifier, webView), "webViewApp")
        // A null url leaves the page blank.
        url?.let { webView.loadUrl(it) }
    }

    override fun onStart() {
        super.onStart()
        // The window is set up here because the dialog has one after super.onStart(): it sits at
        // the bottom, full width, as tall as its content.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onDestroyView() {
        // The WebView is destroyed together with the dialog's view.
        view?.findViewById<WebView>(R.id.webView)?.destroy()
        super.onDestroyView()
    }

    override fun onTitleReceived(title: String, isUrl: Boolean) {
        if (!isUrl) textCallback?.invoke(title)
    }

    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean = false

    override fun onPageStarted() {}

    override fun onPageFinished(): Boolean = true

    override fun onReceivedError() {}

    companion object {
        fun newInstance() = WebviewDialog()
    }
}
