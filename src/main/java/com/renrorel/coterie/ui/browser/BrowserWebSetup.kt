/*
 * Configures a WebView for in-app browsing and forwards its page, title, file-chooser and error
 * events to a BrowserCallback. configureWebView must be called first: it stores the view, then
 * sets its settings, cache, user agent, download listener, chrome client and a private
 * WebViewClient. The client reads the owning setup's context and callback to show SSL dialogs and
 * launch intents. Progress updates drive the optional ProgressBar, and any callback method is
 * skipped when no callback was supplied.
 */
package com.renrorel.coterie.ui.browser

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.webkit.DownloadListener
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.isDarkMode
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils

/**
 * 浏览器WebView的配置类
 */
class BrowserWebSetup(
    private val mContext: Context,
    private val progressBar: ProgressBar?,
    private val callback: BrowserCallback?
) {
    /**
     * Set only by configureWebView and null before it.
     */
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(webView: WebView) {
        // Holds the same view that the rest of this method configures and hands to the
        // WebViewClient.
        this.webView = webView
        this.webView?.let { view ->
            // 基本设置
            view.settings.javaScriptEnabled = true
            view.settings.setSupportZoom(false)
            view.settings.blockNetworkImage = false
            view.settings.builtInZoomControls = false
            view.settings.displayZoomControls = false
            view.settings.useWideViewPort = true
            view.settings.domStorageEnabled = true
            view.settings.databaseEnabled = true

            // 缓存设置
            view.settings.setAppCachePath(mContext.applicationContext.cacheDir.absolutePath)
            // LOAD_DEFAULT uses cached pages while they are valid and goes to the network
            // otherwise.
            view.settings.cacheMode = WebSettings.LOAD_DEFAULT
            view.settings.setAppCacheEnabled(true)

            // User-Agent设置
            view.settings.userAgentString = view.settings.userAgentString +
                    " uvwAppVersion/" + view.context.packageManager.getPackageInfo(view.context.packageName, 0)?.versionName +
                    " uvwPlatform/android" +
                    " uvwToken/" + (AccountStore.token?.token ?: AppEnvironment.AgreementUrls.defaultToken()) +
                    " uvwDarkMode/" + (if (view.context.isDarkMode()) 1 else 0)

            // 非正式环境下启用WebView调试
            if (!AppEnvironment.AgreementUrls.isRelease() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // This static switch applies to every WebView in the process, not just this one.
                WebView.setWebContentsDebuggingEnabled(true)
            }

            // 下载监听
            view.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                try {
                    // Downloads are not saved here; the URL goes to another app through
                    // ACTION_VIEW, and a failure such as no matching app is only printed.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    mContext.startActivity(intent)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            })

            // WebChromeClient设置
            view.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // At 100 the bar is hidden. Any lower value shows it again if it was hidden,
                    // then sets its progress, so a page that starts after one finishes brings the
                    // bar back.
                    if (newProgress == 100) {
                        progressBar?.visibility = View.GONE
                    } else {
                        if (progressBar?.visibility == View.GONE) {
                            progressBar.visibility = View.VISIBLE
                        }
                        progressBar?.progress = newProgress
                    }
                    super.onProgressChanged(view, newProgress)
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    // An empty title falls back to the current URL with isUrl true. With a null
                    // view the callback gets an empty string and false.
                    if (title.isNullOrEmpty()) {
                        callback?.onTitleReceived(view?.url ?: "", view != null)
                    } else {
                        callback?.onTitleReceived(title, false)
                    }
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Returning false with no callback tells the WebView that no chooser is shown,
                    // so filePathCallback is not kept.
                    return callback?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
                }
            }

            // WebViewClient设置
            view.webViewClient = BrowserWebViewClient(view, this, webView)

            // 设置MIXED_CONTENT_COMPATIBILITY_MODE
            try {
                // Mixed-content mode is set by reflection. A failed lookup or invoke lands in the
                // catch and is only logged, leaving the default mode.
                val method = WebSettings::class.java.getMethod("setMixedContentMode", Int::class.java)
                if (method != null) {
                    method.invoke(view.settings, WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
                    LogUtils.log("Successfully set MIXED_CONTENT_COMPATIBILITY_MODE")
                } else {
                    LogUtils.log("Error getting setMixedContentMode method")
                }
            } catch (e: Exception) {
                LogUtils.log("Error calling setMixedContentMode: ${e.message}")
            }
        }
    }

    /**
     * Both WebView arguments receive the same configured view. The setup reference gives access to
     * its private context and callback.
     */
    private class BrowserWebViewClient(
        private val webView: WebView,
        private val setup: BrowserWebSetup,
        private val rootWebView: WebView
    ) : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            setup.callback?.onPageStarted()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // The Boolean returned by the callback is ignored.
            setup.callback?.onPageFinished()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // A dialog lets the user decide. Back cancels the failed load and steps back in
            // history if it can, and Sure proceeds with the connection.
            val builder = AlertDialog.Builder(setup.mContext)
            builder.setTitle(setup.mContext.stringRes(R.string.warning))
            builder.setMessage(setup.mContext.stringRes(R.string.webview_warning))
            builder.setNegativeButton(
                setup.mContext.stringRes(R.string.back)
            ) { dialog, which ->
                handler.cancel()
                // The history check avoids calling goBack when there is no earlier page.
                if (webView.canGoBack()) {
                    webView.goBack()
                }
            }
            builder.setPositiveButton(setup.mContext.stringRes(R.string.sure)) { dialog, which ->
                handler.proceed()
            }
            builder.create().show()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only a signal is passed on. The request and error details are dropped, and this can
            // fire for failed subresources as well as the main page.
            setup.callback?.onReceivedError()
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val urlParse = Uri.parse(url)
            val scheme = urlParse?.scheme ?: ""
            return when {
                // This tests the whole URL text, not the parsed scheme, so any URL beginning with
                // "tel" takes this branch.
                url.startsWith("tel") -> {
                    val dialIntent = Intent(Intent.ACTION_DIAL)
                    val data = Uri.parse(url)
                    dialIntent.data = data
                    view.context.startActivity(dialIntent)
                    true
                }
                scheme.startsWith("http") -> {
                    false
                }
                else -> {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, urlParse)
                        setup.mContext.startActivity(intent)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        LogUtils.log("WebView", "shouldOverrideUrlLoading urlParse=$urlParse")
                    }
                    // True is returned even when no app could open the link, so the WebView never
                    // tries to load such schemes itself.
                    true
                }
            }
        }
    }
}
