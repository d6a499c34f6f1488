/*
 * Deprecated dialog that shows a web page inside a swipe-refresh container. The init block fixes
 * size, gravity and animation before display. createContentView inflates the layout, sets up the
 * WebView through BrowserWebSetup with a RefreshCallback so the spinner tracks page loading, and
 * then loads the stored url.
 */
package com.renrorel.coterie.widget.dialog

import com.renrorel.coterie.extension.screenWidth
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.ui.browser.BrowserWebSetup
import com.renrorel.coterie.utils.LogUtils
import kotlinx.android.synthetic.main.dialog_setting_tip.view.*

@Deprecated("use toGoPCManagerDialog")
class SettingTipDialog : BaseFragmentDialog() {

    private var url: String? = null
    private var webView: WebView? = null

    init {
        setDialogGravity(80)
        // The width spans the whole screen, and the height is fixed at 284 dp converted to pixels.
        setDialogWidth(screenWidth(MyApp.instance))
        setDialogHeight(MyApp.instance.dp2px(284f))
        setAnimationStyle(R.style.DialogAnimation)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_setting_tip, container, false)

        view.refresh.setColorSchemeColors(MyApp.instance.colorOf(R.color.colorAccent))
        // Disabled so the user cannot pull to refresh; only RefreshCallback drives the spinner.
        view.refresh.isEnabled = false

        val callback = RefreshCallback(view)
        val web = BrowserWebSetup(view.context, null, callback)
        webView = view.webView.apply {
            setBackgroundColor(Color.TRANSPARENT)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // This is the same WebView held in webView, because apply returns its receiver.
        web.configureWebView(view.webView)
        LogUtils.log("SettingTipDialog loadUrl = $url")
        // Loading happens while the view is created, so url must already hold its value before the
        // dialog is shown.
        webView?.loadUrl(url)
        return view
    }
}
