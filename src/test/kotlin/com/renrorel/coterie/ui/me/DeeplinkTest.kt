/*
 * Checks where the app's links lead: links handed to DeeplinkHandler from a shown screen, outside
 * links opened through ThirdLaunchActivity, a link on the clipboard at start, and links in pushes.
 * For outside links the test plays Android's part: it takes each activity started in the
 * application and builds splash and home as they start. It reuses home through newIntent and stops
 * at the first other screen, which is the target. Splash and home controllers are kept in fields
 * and destroyed after each test.
 */
package com.renrorel.coterie.ui.me

import android.net.Uri
import android.util.Base64
import com.google.gson.Gson
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.SplashActivity
import com.renrorel.coterie.ThirdLaunchActivity
import com.renrorel.coterie.model.NewRedirect
import com.renrorel.coterie.model.Skip
import com.renrorel.coterie.push.DuodianPushPopupActivity
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.db.cache.feed.FeedCacheDatabase
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.widget.card.DeeplinkHandler
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's links (DeeplinkHandler, as cards, notifications and pushes hand them on). */
@RunWith(RobolectricTestRunner::class)
class DeeplinkTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * Starts from Mia's shown Me screen, prefixes the link with the circles scheme and host, and
     * returns the first intent that the screen starts.
     */
    private fun follow(link: String): android.content.Intent {
        loginAsMia()
        val from = open(MeActivity::class.java)
        DeeplinkHandler(from).handleDeepLink("circles://com.renrorel.circles/$link")
        var intent: android.content.Intent? = null
        waitFor("the screen of $link") { started(from)?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun aTopicLinkOpensTheTopicOfItsSpace() {
        val intent = follow("topic?identifier=garden&topic=t2")
        assertEquals(CoterieDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("t2", intent.getStringExtra("topic_id"))
    }

    @Test
    fun aCourseLinkOpensTheCourse() {
        val intent = follow("course?identifier=garden&course=c1")
        assertEquals(NavigationHostActivity::class.java.name, intent.component!!.className)
        // The course opens in the shared navigation host, which reads the graph to load from
        // nav_graph, where 0 stands for a missing extra.
        assertEquals(R.navigation.nav_course_detail_graph, intent.getIntExtra("nav_graph", 0))
        // the host shows its graph's first screen, with the graph's start arguments
        val host = org.robolectric.Robolectric.buildActivity(NavigationHostActivity::class.java, intent).setup()
        try {
            MeScreens.idle()
            // The single NavHostFragment's primary navigation fragment is the graph's current
            // destination.
            val shown = host.get().supportFragmentManager.fragments.filterIsInstance<androidx.navigation.fragment.NavHostFragment>().single().childFragmentManager.primaryNavigationFragment
            assertEquals("c1", (shown as com.renrorel.coterie.ui.course.CourseDetailFragment).arguments?.getString("courseId"))
        } finally {
            host.pause().stop().destroy() // the course's loads still under way would come back in the next test
        }
    }

    @Test
    fun eachPageLinkOpensItsScreen() {
        // the link → the screen it opens : the notice list home jumps to, or the inviter the preview names
        val links = mapOf(
            "home" to "NewHomeActivity:null",
            "wallet" to "MyWalletActivity:null",
            "join_apply_notice?identifier=garden" to "NewHomeActivity:join_apply",
            "chat_helper?identifier=garden" to "NewHomeActivity:chat_helper",
            "notification_helper?identifier=garden" to "NewHomeActivity:notification_helper",
            "invite?identifier=garden&inviter=u2" to "NewHomeActivity:null",
            "invite?identifier=river&inviter=u2" to "NewCoteriePreviewActivity:u2",
        )
        loginAsMia()
        val from = open(MeActivity::class.java)
        // Each link is followed from the same Me screen and reduced to the class's simple name
        // plus home_notice_type or inviter_id. For example, the join_apply_notice link gives
        // NewHomeActivity:join_apply, and a plain home link gives NewHomeActivity:null. An invite
        // to garden, one of Mia's spaces, goes home, while one to river, which she is not in,
        // previews it naming u2.
        val opened = links.keys.associateWith { link ->
            DeeplinkHandler(from).handleDeepLink("circles://com.renrorel.circles/$link")
            var intent: android.content.Intent? = null
            waitFor("the screen of $link") { started(from)?.also { intent = it } != null }
            "${intent!!.component!!.className.substringAfterLast('.')}:${intent!!.getStringExtra("home_notice_type") ?: intent!!.getStringExtra("inviter_id")}"
        }
        assertEquals(links, opened)
    }

    /**
     * Built by follow(). Home is kept as one controller so later home intents reach it by
     * newIntent rather than building a second home.
     */
    private var home: org.robolectric.android.controller.ActivityController<NewHomeActivity>? = null
    private val splashes = mutableListOf<org.robolectric.android.controller.ActivityController<SplashActivity>>()

    // a home or splash left open would still hear the next test's events (EventBus is the process's)
    @org.junit.After
    fun closeHome() {
        home?.pause()?.stop()?.destroy()
        splashes.forEach { it.pause().stop().destroy() }
    }

    /** Opens [link] as Android does (ThirdLaunchActivity) and follows splash and home to the screen it names. */
    private fun launch(link: android.content.Intent): android.content.Intent {
        loginAsMia()
        open(ThirdLaunchActivity::class.java, link)
        return follow()!!
    }

    /** Follows splash and home until a screen of the link starts (returned) or [landed] holds. */
    private fun follow(landed: () -> Boolean = { false }): android.content.Intent? {
        // the storage permission the splash asks for, as granted by the user
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var target: android.content.Intent? = null
        waitFor("the linked screen") {
            val next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            // Each check takes at most one started activity. A splash is built and kept, home is
            // built once and then sent new intents, and any other class is the link's target.
            when (next?.component?.className) {
                null -> {}
                SplashActivity::class.java.name -> splashes += org.robolectric.Robolectric.buildActivity(SplashActivity::class.java, next).setup()
                NewHomeActivity::class.java.name ->
                    home?.newIntent(next) ?: run { home = org.robolectric.Robolectric.buildActivity(NewHomeActivity::class.java, next).setup() }
                else -> target = next
            }
            // landed lets a caller stop on a state of home instead of a started screen; in that
            // case follow returns null.
            target != null || landed()
        }
        return target
    }

    private fun view(uri: String) = android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun aSharedWebLinkOpensItsTopic() {
        val intent = launch(view("https://www.coterie.example/topic?identifier=garden&topic=t2"))
        assertEquals(CoterieDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("t2", intent.getStringExtra("topic_id"))
    }

    @Test
    fun anAppLinkCarriesItsTargetEncoded() {
        // The target link is wrapped as NewRedirect JSON, Base64-encoded without line breaks, and
        // then URL-encoded so it fits in the link query parameter.
        val redirect = Gson().toJson(NewRedirect(0, "circles://com.renrorel.circles/topic?identifier=books&topic=t3"))
        val link = Uri.encode(Base64.encodeToString(redirect.toByteArray(), Base64.NO_WRAP))
        val intent = launch(view("circles://deeplink?link=$link"))
        assertEquals("t3", intent.getStringExtra("topic_id"))
    }

    @Test
    fun aTopicEditLinkOpenedOverTheAppOpensItsEditorAndClosesTheLaunchScreen() {
        loginAsMia()
        open(MeActivity::class.java) // the app is shown: the launch screen follows the link itself
        val redirect = Gson().toJson(NewRedirect(0, "circles://com.renrorel.circles/topic/edit?identifier=garden&topic=t1"))
        val launch = open(ThirdLaunchActivity::class.java,
            view("circles://deeplink?link=${Uri.encode(Base64.encodeToString(redirect.toByteArray(), Base64.NO_WRAP))}"))
        var intent: android.content.Intent? = null
        waitFor("the topic's editor") { started(launch)?.also { intent = it } != null }
        assertEquals("TOPIC_EDITOR", intent!!.data!!.getQueryParameter("editorType")) // the editor's link
        // The launch screen finishes itself after handing the link on.
        assertEquals(true, launch.isFinishing)
    }

    @Test
    fun aLinkWithASpaceAndTopicOpensTheTopicFromHome() {
        val intent = launch(view("coterie://open?identifier=garden&topic=t1"))
        assertEquals(CoterieDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("t1", intent.getStringExtra("topic_id"))
    }

    @Test
    fun aTopicLinkOfASpaceNotJoinedOpensItsPreviewAndTheTopicWhenThePreviewShowsAll() {
        // Mia is not in river, whose preview shows all
        val opened = listOf(launch(view("coterie://open?identifier=river&topic=t4")),
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity) // in the same step
        // The preview and the topic start together in no set order, so the classes are compared as
        // a set and the topic is the intent that isn't the preview.
        val preview = com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity::class.java.name
        assertEquals(setOf(preview, CoterieDetailActivity::class.java.name), opened.map { it.component!!.className }.toSet())
        assertEquals("t4", opened.single { it.component!!.className != preview }.getStringExtra("topic_id"))
    }

    @Test
    fun aTopicLinkOfASpaceNotJoinedWhosePreviewHidesTopicsOpensThePreviewAlone() {
        // Mia is not in studio, whose preview shows no topics
        val preview = launch(view("coterie://open?identifier=studio&topic=t9"))
        assertEquals(com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity::class.java.name, preview.component!!.className)
        // the topic would have started in the same step
        assertEquals(null, org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun aSpaceLinkOpensThatSpaceInHome() {
        // garden is the last of Mia's spaces: home shows another first, then the linked one
        loginAsMia()
        open(ThirdLaunchActivity::class.java, view("coterie://space?identifier=garden"))
        // A space link starts no screen of its own, so follow stops once home's current space is
        // garden.
        follow { home?.get()?.currentIdentifier() == "garden" }
        assertEquals("garden", home!!.get().currentIdentifier())
    }

    @Test
    fun anInstallWakeUpOpensTheTopicItCarries() {
        val redirect = Gson().toJson(NewRedirect(0, "circles://com.renrorel.circles/topic?identifier=garden&topic=t2"))
        // Here the redirect JSON is only URL-encoded into the data parameter, with no Base64.
        val intent = launch(view("coterie://open?data=${Uri.encode(redirect)}"))
        assertEquals(CoterieDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("t2", intent.getStringExtra("topic_id"))
    }

    @Test
    fun aLinkCopiedLessThan90MinutesAgoOpensItsTopicAtTheStartAndClearsTheClipboard() {
        loginAsMia()
        // The third argument is a time in seconds one minute before now, well inside the 90
        // minutes.
        val redirect = Gson().toJson(NewRedirect(0, "circles://com.renrorel.circles/topic?identifier=books&topic=t3",
            (System.currentTimeMillis() / 1000 - 60).toString()))
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager::class.java)
        // The clipboard holds the Base64 JSON as plain text, and a splash started without any link
        // finds it there.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", Base64.encodeToString(redirect.toByteArray(), Base64.NO_WRAP)))
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        splashes += org.robolectric.Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals("t3", follow()!!.getStringExtra("topic_id"))
        // Once the link is taken, the app replaces the clipboard's text with an empty one.
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun anExpiredMembersLinkOpensATopicFromBeforeTheExpiryAndOnlyTheSpaceForALaterOne() {
        // t21's created_ts is the point both expiry cases are set around.
        val t21 = synchronized(LocalServer.store) { LocalServer.store.topic("market", "t21")!!.get("created_ts").asLong }
        val mia = synchronized(LocalServer.store) { LocalServer.store.member("market", "u1")!! }
        // Mia's paid membership of market ran out at [expireTs]; the app starts with nothing cached
        fun expiredAt(expireTs: Long) {
            synchronized(LocalServer.store) { mia.addProperty("expired", true); mia.addProperty("expire_ts", expireTs) }
            // Home is destroyed and the cache cleared so the next launch reads market's membership
            // afresh from the server.
            home?.pause()?.stop()?.destroy()
            home = null
            CoterieStore.clearCache()
            waitFor("the space's cache cleared") {
                var cached = true // Room reads off the main thread
                kotlin.concurrent.thread { cached = FeedCacheDatabase.getInstance().coterieCacheDao().getCoterieCache("market") != null }.join()
                !cached
            }
        }
        try {
            loginAsMia()
            // Expiry 100 after t21's creation: the topic is older than the expiry, so it still
            // opens.
            expiredAt(t21 + 100)
            assertEquals("t21", launch(view("coterie://open?identifier=market&topic=t21")).getStringExtra("topic_id"))
            // Expiry 100 before t21's creation: the topic is newer, so only the space may open.
            expiredAt(t21 - 100)
            open(ThirdLaunchActivity::class.java, view("coterie://open?identifier=market&topic=t21"))
            // home is asked to open the space (market is also the first of Mia's spaces that home shows)
            val opened = { (home?.get()?.intent?.getSerializableExtra("home_space") as? com.renrorel.coterie.model.Coterie)?.identifier }
            // No topic screen may start; follow stops once home's intent carries market as
            // home_space.
            assertEquals(null, follow { opened() == "market" })
            assertEquals("market", home!!.get().currentIdentifier())
        } finally {
            // Restores the membership and closes home even when an assertion fails, so later tests
            // see market as seeded.
            synchronized(LocalServer.store) { mia.remove("expired"); mia.remove("expire_ts") }
            home?.pause()?.stop()?.destroy()
            home = null
            CoterieStore.clearCache()
        }
    }

    /** Leo's comment on a topic, as the push server sends it to Mia's device; its notification opened. */
    private fun pushOpened(popup: Class<out android.app.Activity>? = null) {
        val app = RuntimeEnvironment.getApplication()
        val skip = Gson().toJson(Skip(deeplink = "circles://com.renrorel.circles/topic?identifier=garden&topic=t2"))
        // The push gives back the id of the notification it posted, and that notification's
        // content intent is sent as if the user tapped it.
        val id = PushServiceFactory.getCloudPushService().push(app, AccountStore.user!!.id!!, "Leo commented", "", mapOf("skip" to skip), popup)
        val bar = org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        bar.getNotification(id!!).contentIntent.send()
    }

    @Test
    fun aPushOpenedFromAVendorChannelGoesThroughItsPopupAndTheSplashToItsTopic() {
        loginAsMia()
        val app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
        // Drains activities started earlier so the next one read is the one the notification
        // starts.
        while (app.nextStartedActivity != null) Unit
        pushOpened(DuodianPushPopupActivity::class.java)
        // The popup is built from the intent the notification started, and it leads on to the
        // splash.
        open(DuodianPushPopupActivity::class.java, app.nextStartedActivity)
        assertEquals("t2", follow()!!.getStringExtra("topic_id"))
    }

    @Test
    fun aPushOpenedOverAShownScreenOpensItsLinkThere() {
        loginAsMia()
        val shown = open(MeActivity::class.java)
        pushOpened()
        var intent: android.content.Intent? = null
        waitFor("the pushed topic") { started(shown)?.also { intent = it } != null }
        assertEquals("t2", intent!!.getStringExtra("topic_id"))
    }

    @Test
    fun aPushOpenedWithNoScreenShownGoesThroughTheSplash() {
        loginAsMia()
        MyApp.instance.topActivity = java.lang.ref.SoftReference(null) // a new process: no screen shown yet
        pushOpened()
        assertEquals("t2", follow()!!.getStringExtra("topic_id"))
    }

    @Test
    fun aBillsLinkOpensTheBills() {
        // The bills link is followed from the Me screen like the other in-app links.
        assertEquals(MyBillActivity::class.java.name, follow("bills").component!!.className)
    }
}
