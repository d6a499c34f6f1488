package com.renrorel.coterie.utils

import android.webkit.WebView
import kotlinx.coroutines.delay

// Waits for the page to settle, then hands its HTML to the JavaScript bridge.
suspend fun loadWebViewSource(webView: WebView?) {
    // Fixed 3-second wait; nothing checks that the page actually finished loading.
    delay(3000)
    // A null WebView skips the call, but the delay still runs.
    webView?.loadUrl("javascript:window.java_obj.showSource(document.documentElement.innerHTML);")
}
