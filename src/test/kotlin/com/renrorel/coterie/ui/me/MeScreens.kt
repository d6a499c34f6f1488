package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.AppScreens
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.server.Store
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the tests of the account, course, mall and common screens share: Mia's login through the
 * password screen, the main looper run while the network answers come back, rows found by text. */
object MeScreens {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** The stand-in server's state. */
    val store: Store
        get() = LocalServer.store

    fun loginAsMia() {
        // the device is online (Robolectric's network has no internet capability of its own)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        AppScreens.loginAsMia()
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** A navigation graph in its host, as CourseNavigator opens one. */
    fun openGraph(graph: Int, args: android.os.Bundle) = open(NavigationHostActivity::class.java,
        Intent(app, NavigationHostActivity::class.java).putExtra("nav_graph", graph).putExtra("bundle", args))

    fun started(from: Activity): Intent? = AppScreens.started(from)

    fun idle() = AppScreens.idle()

    fun waitFor(what: String, timeoutMs: Long = 30000, done: () -> Boolean) = AppScreens.waitFor(what, timeoutMs, done)

    fun texts(view: View) = AppScreens.texts(view)

    fun shows(activity: Activity, text: String) = AppScreens.shows(activity, text)

    /** The shown row of a list that holds [text]. */
    fun row(view: View, text: String) = AppScreens.row(view, text)

    fun row(activity: Activity, text: String) = row(activity.window.decorView, text)

    /** Whether [view] reads [text] whole as a user sees it: shown, as high and as wide as its text is drawn. */
    fun reads(view: View, text: String) = view is android.widget.TextView && view.isShown && view.text.toString() == text &&
        view.layout.let { it != null && view.height - view.totalPaddingTop - view.totalPaddingBottom >= it.height &&
            view.width - view.totalPaddingLeft - view.totalPaddingRight >= it.getLineWidth(0) }

    /** Taps home's me tab; gives its page. */
    fun meTab(home: NewHomeActivity): View {
        home.findViewById<BottomTabView>(R.id.navigationTab).getChildAt(home.meTab).tap()
        idle()
        return home.getNavHostFragment(home.meTab)!!.requireView()
    }

    /** Taps [share] on [screen], then the share sheet's "chat" target; gives back what that started. */
    fun shareToChat(screen: Activity, share: View): Intent? {
        share.tap()
        waitFor("the share sheet") { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? com.renrorel.coterie.widget.ShareTopicDialog)?.isShowing == true }
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val chat = app.resources.getStringArray(R.array.share_targets)[com.renrorel.coterie.proxy.ShareTo.IM.ordinal]
        var item: View? = row(sheet.window!!.decorView, chat)
        while (item != null && !item.hasOnClickListeners()) item = item.parent as? View
        item!!.tap()
        return started(screen)
    }

    /** Runs [block] while Mia has a garden topic ("Pruning clip") whose link's page names a video. */
    fun withVideoTopic(block: () -> Unit) {
        val server = System.getProperty("coterie.server")
        val topic = com.google.gson.JsonParser.parseString("""{"id": "t-clip", "space": "garden", "author": "u1", "title": "Pruning clip",
            "content": "<p>Watch this.</p>", "created_ts": 1800000000, "video_parsed_link": {"href": "${server}pages/clip.html", "title": "Clip"}}""").asJsonObject
        synchronized(store) {
            // the link's page names its video as a web page does
            store.files["pages/clip.html"] = """<html><head><meta property="og:video" content="${server}vod/clip.mp4"></head></html>""".toByteArray()
            store.topics += topic
        }
        try {
            block()
        } finally {
            synchronized(store) { store.topics.remove(topic); store.files.remove("pages/clip.html") }
        }
    }

    /** Taps the video of "Pruning clip" on [page]: the page's video is found and plays in the full player. */
    fun playsTheVideo(page: Activity) {
        waitFor("the topic's video") { row(page, "Pruning clip")?.findViewById<View>(R.id.videoThumb)?.isShown == true }
        row(page, "Pruning clip")!!.findViewById<View>(R.id.videoThumb).tap()
        var player: Intent? = null
        waitFor("the full player") { started(page)?.also { player = it } != null }
        org.junit.Assert.assertEquals(com.renrorel.coterie.ui.media.video.VideoFullActivity::class.java.name, player!!.component!!.className)
        org.junit.Assert.assertEquals(System.getProperty("coterie.server") + "vod/clip.mp4", player!!.getStringExtra(IntentKeys.Keys.videoUrlKey))
    }
}
