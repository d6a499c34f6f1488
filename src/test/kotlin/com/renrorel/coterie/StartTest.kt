/*
 * Robolectric tests of the app's start, run against a local stub server that is seeded once for
 * the whole class from a JSON file. They cover the splash handing over to home, logins, and the
 * spaces tab for a guest, for a new user and for a member. They also cover a refused storage
 * permission, a pending share note and the event bus index. Each test starts logged out and closes
 * home afterwards, because the account preferences and the event bus outlive a single test. Tests
 * that add seed data or read the server's store take LocalServer.store's lock, and the one that
 * adds a user removes it again in finally.
 */
package com.renrorel.coterie

import com.renrorel.coterie.ui.tap
import androidx.lifecycle.ViewModelProviders
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.widget.navigation.BottomTabView
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.ui.AppScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        /**
         * Runs once before any test, so every test in the class shares the same server and store;
         * a test that changes the store has to undo the change itself.
         */
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start(java.io.File("stubs/server/seed-start.json"))
    }

    // AccountStore keeps its preferences from one test to the next: the start is a new user's
    @Before
    fun loggedOut() = AccountStore.logout()

    // a home left open would still hear the next test's events (EventBus is the process's)
    @After
    fun closeHome() = Launcher.close()

    @Test
    fun launcherReachesHomeWithItsTabBarAndTheSplashCloses() {
        // Launcher.launch passes each activity it starts to this callback, so the list keeps them
        // in the order they came, with the splash first.
        val screens = mutableListOf<android.app.Activity>()
        val home = Launcher.launch { screens += it }
        assertTrue(home is NewHomeActivity)
        // the splash hands its intent on to home and closes (NewHomeActivityFinishLambda)
        assertTrue(screens.first() is SplashActivity && screens.first().isFinishing)
        // The bar opens on the tab whose position home gives as coterieTab, and it holds four
        // tabs.
        val tabs = home.findViewById<BottomTabView>(R.id.navigationTab)
        assertEquals((home as NewHomeActivity).coterieTab, tabs.selectedPosition)
        assertEquals(4, tabs.childCount)
    }

    @Test
    fun theSeedUserLogsInFromHomeAndSeesTheirFirstSpacesFeed() {
        // Launcher.login takes the launched screen and returns the screen shown after the seed
        // user's login; the cast fails the test if that screen is not home.
        val home = Launcher.login(Launcher.launch()) as NewHomeActivity
        // The view model comes from home's own store, so this is the instance home fills, holding
        // the spaces the server returned for this user.
        val spaces = ViewModelProviders.of(home).get(CoterieViewModel::class.java).coterieListLiveData.value!!.map { it.identifier }
        assertTrue(spaces.containsAll(listOf("garden", "books")))
        // the server gives the last joined first; home shows that one's feed
        val first = spaces.first()
        assertEquals(first, home.currentIdentifier())
        val name = LocalServer.store.spaces[first]!!.get("name").asString
        val titles = LocalServer.store.topics.filter { it.get("space").asString == first }.map { it.get("title").asString }
        val tab = home.getNavHostFragment(home.coterieTab)!!.requireView()
        // Waits until the tab shows both the space's name and at least one title of its topics,
        // which arrive through asynchronous loads; the assertion below repeats the check so that a
        // timeout fails with the shown texts as its message.
        Launcher.idleUntil { Launcher.texts(tab).let { shown -> name in shown && titles.any { it in shown } } }
        val shown = Launcher.texts(tab)
        assertTrue(shown.toString(), name in shown && titles.any { it in shown })
    }

    @Test
    fun aGuestsSpacesTabShowsTheRecommendedSpaces() {
        val home = Launcher.launch() as NewHomeActivity
        val tab = home.getNavHostFragment(home.coterieTab)!!.requireView()
        // the server's v2/recommended_spaces: for a guest, every space
        for (name in listOf("Garden Club", "Reading Circle")) AppScreens.waitFor(name) { AppScreens.row(tab, name) != null }
    }

    @Test
    fun aSignedInUserWithNoSpacesOpensTheCreateScreenFromTheSpacesTab() {
        // Ada has an account and no space yet
        synchronized(LocalServer.store) {
            // The extra user is added under the store's lock because the server answers requests
            // on its own threads; the phone number and password are the ones the login below
            // types.
            LocalServer.store.users["u9"] = com.google.gson.JsonParser.parseString("""{"id": "u9", "nickname": "Ada", "country_code": "86",
                "phone_number": "13800000009", "password": "secret9", "token": "token-ada"}""").asJsonObject
        }
        try {
            val home = Launcher.launch() as NewHomeActivity
            val login = AppScreens.passwordLogin("13800000009", "secret9")
            // The login screen finishing is not enough on its own, so the test also waits for
            // LogUtils to report the logged-in state before it looks at the tab.
            AppScreens.waitFor("login") { login.isFinishing && com.renrorel.coterie.utils.LogUtils.isLoggedIn() }
            val tab = home.getNavHostFragment(home.coterieTab)!!
            // With no spaces, the tab's navigation moves to CoterieNoneFragment, the destination
            // that holds the create button.
            AppScreens.waitFor("the spaces tab with none of hers") { tab.navController.currentDestination?.id == R.id.CoterieNoneFragment }
            // Drains every intent started so far, so the wait below can only catch the one that
            // the create button starts.
            while (shadowOf(home).nextStartedActivity != null) Unit
            tab.requireView().findViewById<android.view.View>(R.id.createCoterie).tap()
            var intent: android.content.Intent? = null
            AppScreens.waitFor("the create screen") { shadowOf(home).nextStartedActivity?.also { intent = it } != null }
            assertEquals(com.renrorel.coterie.ui.home.creation.CreateSpaceInfoActivity::class.java.name, intent!!.component!!.className)
        } finally {
            // Runs even when an assertion failed, so no later test finds the extra user.
            synchronized(LocalServer.store) { LocalServer.store.users.remove("u9") }
        }
    }

    @Test
    fun aDeniedStoragePermissionIsExplainedAndTheSplashClosesWithoutHome() {
        Launcher.online()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        try {
            Launcher.idleUntil(1000) { false } // the splash asks for the storage permission
            splash.pause().resume() // the system's dialog closes: denied
            // The splash shows its explanation as a fragment tagged AskDialog, and the negative
            // button is the refusal.
            AppScreens.waitFor("the question") { splash.get().supportFragmentManager.findFragmentByTag("AskDialog") != null }
            val ask = splash.get().supportFragmentManager.findFragmentByTag("AskDialog") as androidx.fragment.app.DialogFragment
            (ask.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).tap()
            AppScreens.idle()
            assertTrue(splash.get().isFinishing)
            // generateSequence pulls started intents until the queue returns null, so every screen
            // the splash started is checked, not only the latest.
            val started = generateSequence { shadowOf(splash.get()).nextStartedActivity }.map { it.component?.className }.toList()
            assertFalse(started.toString(), NewHomeActivity::class.java.name in started)
        } finally {
            // The splash was built by hand, so the test takes it through the rest of its lifecycle
            // itself.
            splash.pause().stop().destroy()
        }
    }

    @Test
    fun aShareNoteIsSentOnceTheAppComesBackFromTheAppItWasSharedTo() {
        Launcher.online()
        AppScreens.loginAsMia()
        val screen = Robolectric.buildActivity(android.app.Activity::class.java).setup()
        // Reads the topic's share count from the store and treats a missing field as zero, so the
        // count before any note is 0.
        fun shares() = synchronized(LocalServer.store) { LocalServer.store.topic("garden", "t1").get("shareCount")?.asInt ?: 0 }
        // a share screen keeps the topic's share note before it hands the picture to WeChat
        ForegroundObserver.addPendingRequest("garden", TopicRequest.shareTopicNote("garden", "t1"))
        try {
            screen.pause() // WeChat shows: the app is in the background once no screen resumes in time
            AppScreens.idle(1000)
            // After a second in the background, nothing has been sent yet.
            assertEquals(0, shares())
            screen.resume()
            // Resuming the screen is what sends the note; a count of exactly 1 shows it went once.
            AppScreens.waitFor("the share note") { shares() == 1 }
        } finally {
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun aLoginWhileTheSplashWaitsGoesOnToHome() {
        Launcher.online()
        // the storage permission is not granted: the splash waits for the user's answer
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        try {
            // A condition that never holds only lets a second pass; home must not have been
            // started in that time.
            Launcher.idleUntil(1000) { false }
            val home = NewHomeActivity::class.java.name
            assertNotEquals(home, shadowOf(splash.get()).nextStartedActivity?.component?.className)
            AppScreens.loginAsMia()
            // The login alone, with the permission still unanswered, makes the splash start home.
            assertEquals(home, shadowOf(splash.get()).nextStartedActivity?.component?.className)
        } finally {
            splash.pause().stop().destroy()
        }
    }

    @Test
    fun theEventBusHasTheAppsIndexAndEachSubscriberItNamesHasAllItsHandlersThere() {
        Launcher.launch()
        // EventBus's toString reports how many subscriber indexes the default bus was built with,
        // and a count of 1 means the app's generated index is registered.
        assertTrue(org.greenrobot.eventbus.EventBus.getDefault().toString(), "indexCount=1" in org.greenrobot.eventbus.EventBus.getDefault().toString())
        @Suppress("UNCHECKED_CAST")
        val index = com.renrorel.coterie.subscriber.CoterieSubscriberIndex::class.java.getDeclaredField("SUBSCRIBER_INDEX")
            .apply { isAccessible = true }.get(null) as Map<Class<*>, org.greenrobot.eventbus.meta.SubscriberInfo>
        // SubscriberMethod keeps its java.lang.reflect.Method in a non-public field, which is
        // opened here so index entries can be compared with real methods.
        val method = org.greenrobot.eventbus.SubscriberMethod::class.java.getDeclaredField("method").apply { isAccessible = true }
        for ((type, info) in index) {
            // EventBus finds each handler the index names by its name and event type; a handler left out never hears its events
            val listed = info.subscriberMethods.map { method.get(it) }.toSet()
            // For each class in the index, the set of its own @Subscribe methods must equal the
            // set the index lists; the class name is the failure message.
            assertEquals(type.name, type.declaredMethods.filter { it.isAnnotationPresent(org.greenrobot.eventbus.Subscribe::class.java) }.toSet(), listed)
        }
    }

    @Test
    fun aHuaweiPushTokenIsKept() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // A registration broadcast aimed at the app's own package, with the token in the
        // receiver's extra; after the main looper runs, AccountStore must hold exactly that token.
        app.sendBroadcast(android.content.Intent("com.huawei.android.push.intent.REGISTRATION").setPackage(app.packageName)
            .putExtra(com.alibaba.sdk.android.push.huawei.HuaWeiReceiver.EXTRA_TOKEN, "hw-token-1"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("hw-token-1", AccountStore.hwkey)
    }
}
