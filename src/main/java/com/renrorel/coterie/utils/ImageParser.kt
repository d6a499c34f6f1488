package com.renrorel.coterie.utils

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.ui.browser.BrowserActivity
import com.renrorel.coterie.widget.card.DeeplinkHandler

/**
 * Opens a link found in the app (a tapped url, a link card, the text of a scanned QR code): the
 * app's own links go to their screens through DeeplinkHandler, which opens any other in the
 * browser.
 */
object ImageParser {

    fun openLink(url: String) {
        val activity = MyApp.instance.topActivity.get()
        when {
            activity is AppCompatActivity -> DeeplinkHandler(activity).handleDeepLink(url)
            activity != null -> BrowserActivity.start(activity, url)
            else -> BrowserActivity.start(MyApp.instance, url)
        }
    }

    fun handleUrl(url: String) = openLink(url)

    fun openUrl(url: String) = openLink(url)

    /** The text of a QR code read from a picture. */
    fun parse(text: String) = openLink(text)
}
