/*
 * Robolectric tests of the home activity against the server set up by ServerCase. They cover tab
 * switching, opening and deleting a space, notice types that jump to a list, switching feeds, and
 * offering, checking and downloading an update. A space is opened by calling openSpace and then
 * handing the intent it started to newIntent. waitFor polls until the server's answers have
 * landed. withUpdate puts an update entry in the shared store only while its block runs.
 */
package com.renrorel.coterie

import com.renrorel.coterie.ui.tap
import android.os.Looper
import android.view.View
import com.google.gson.JsonObject
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.start.ServerCase
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.ui.home.coterie.setting.CoterieHolder
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

// native graphics: a space's feed draws its share thumbnail with a live's animation in it, which
// the legacy canvas can't draw
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest : ServerCase() {
    /**
     * Kept as a Lazy so closeHome can ask isInitialized and skip tests that never built the
     * activity.
     */
    private val homeController = lazy { Robolectric.buildActivity(NewHomeActivity::class.java).setup() }
    private val home by homeController

    // a home left open would still hear the next test's events (EventBus is the process's)
    @After
    fun closeHome() {
        // Runs the lifecycle down in order: pause, then stop, then destroy.
        if (homeController.isInitialized()) home.pause().stop().destroy()
    }

    @Test
    fun aTabTapShowsThatTabAlone() {
        val activity = home.get()
        // imTab serves as both the child index in BottomTabView and the nav host index.
        activity.findViewById<BottomTabView>(R.id.navigationTab).getChildAt(activity.imTab).tap()
        // Idling the main looper runs the posted fragment transactions before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.homeTab1).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homeTab0).visibility)
        assertFalse(activity.getNavHostFragment(activity.imTab)!!.isHidden)
        assertTrue(activity.getNavHostFragment(activity.coterieTab)!!.isHidden)
    }

    @Test
    fun anOpenedSpaceShowsUntilItIsDeleted() {
        val activity = home.get()
        val garden = Coterie().apply { identifier = "garden"; name = "Garden Club" }
        NewHomeActivity.openSpace(activity, garden)
        // openSpace only starts an intent; newIntent is what delivers it to the running home.
        home.newIntent(shadowOf(activity).nextStartedActivity)
        assertEquals("garden", activity.currentIdentifier())
        val tabs = activity.findViewById<BottomTabView>(R.id.navigationTab)
        tabs.getChildAt(activity.imTab).tap()

        // Posting CoterieHolder for the open space removes it here: the identifier empties and the
        // selection goes back to the space tab, although chat was tapped.
        EventBus.getDefault().post(CoterieHolder(garden))
        assertEquals("", activity.currentIdentifier())
        assertEquals(activity.coterieTab, tabs.selectedPosition)
    }

    @Test
    fun aNoticeToJumpToOpensItsListOnceTheSpaceShows() {
        Launcher.online()
        AppScreens.loginAsMia()
        val activity = home.get()
        val garden = Coterie().apply { identifier = "garden"; name = "Garden Club" }
        // The notice type is the third argument. The chat tab's nav controller must reach
        // NotifyFragment with the type's name as its type argument, and the chat tab must be
        // selected.
        NewHomeActivity.openSpace(activity, garden, NewNoticeType.uvw_helper)
        home.newIntent(shadowOf(activity).nextStartedActivity)
        val chat = activity.getNavHostFragment(activity.imTab)!!.navController
        AppScreens.waitFor("the helper's notices") { chat.currentDestination?.id == R.id.NotifyFragment }
        assertEquals(activity.imTab, activity.findViewById<BottomTabView>(R.id.navigationTab).selectedPosition)
        assertEquals(NewNoticeType.uvw_helper.name, chat.currentBackStackEntry!!.arguments!!.getString("type"))
    }

    @Test
    fun eachNoticeToJumpToShowsItsScreenInTheTabItSelects() {
        Launcher.online()
        AppScreens.loginAsMia()
        val activity = home.get()
        val tabs = activity.findViewById<BottomTabView>(R.id.navigationTab)
        // Pairs the current destination of the selected tab's nav host with its type argument, to
        // compare with each route's screen and type.
        fun shown() = activity.getNavHostFragment(tabs.selectedPosition)!!.navController.currentBackStackEntry!!
            .let { it.destination.id to it.arguments?.getString("type") }
        // the notice type → the tab selected and the screen it shows there (with the list's type)
        val routes = listOf(
            NewNoticeType.chat_helper to Triple(activity.imTab, R.id.ImFragment, null),
            NewNoticeType.mine to Triple(activity.coterieTab, R.id.NotifyFragment, "mine"),
            NewNoticeType.uvw_team to Triple(activity.imTab, R.id.NotifyFragment, "uvw_team"),
            NewNoticeType.notification_helper to Triple(activity.imTab, R.id.NotifyFragment, "notification_helper"),
            NewNoticeType.join_apply to Triple(activity.imTab, R.id.JoinSpaceApplyListFragment, null),
            NewNoticeType.interact to Triple(activity.imTab, R.id.NotifyFragment, "interact"),
        )
        // Each route reopens the same space in the same activity with another notice type and
        // waits for that type's tab and screen before the next.
        for ((type, route) in routes) {
            NewHomeActivity.openSpace(activity, Coterie().apply { identifier = "garden"; name = "Garden Club" }, type)
            home.newIntent(shadowOf(activity).nextStartedActivity)
            // route.second to route.third builds the pair compared with shown(), e.g. mine must
            // select coterieTab and show NotifyFragment typed mine.
            AppScreens.waitFor("the screen of $type") { tabs.selectedPosition == route.first && shown() == route.second to route.third }
        }
        // finding chats opens the chat explorer of the space
        NewHomeActivity.openSpace(activity, Coterie().apply { identifier = "garden"; name = "Garden Club" }, NewNoticeType.find_chats)
        home.newIntent(shadowOf(activity).nextStartedActivity)
        var explore: android.content.Intent? = null
        // find_chats leaves home, so the next started activity is caught as it arrives and kept in
        // explore.
        AppScreens.waitFor("the chat explorer") { shadowOf(activity).nextStartedActivity?.also { explore = it } != null }
        assertEquals(com.renrorel.coterie.ui.im.ImNavActivity::class.java.name, explore!!.component!!.className)
        // The explorer must get witch = exploreChat and the space's identifier.
        assertEquals("exploreChat" to "garden", explore!!.getStringExtra("witch") to explore!!.getStringExtra("identifier"))
    }

    @Test
    fun switchingToAnotherSpaceShowsItsFeedOverTheFirst() {
        Launcher.online()
        AppScreens.loginAsMia()
        val activity = home.get()
        val wrap = activity.getNavHostFragment(activity.coterieTab)!!.childFragmentManager.fragments.single()
        // Texts of the last fragment in the space container, which is the page on top, or empty
        // while it has no view.
        fun feed() = wrap.childFragmentManager.fragments.lastOrNull()?.view?.let { AppScreens.texts(it) }.orEmpty()
        AppScreens.waitFor("the first space's feed") { activity.currentIdentifier().isNotEmpty() && feed().isNotEmpty() }

        // Picks whichever of the two spaces did not show first, so the test holds in either order.
        val other = if (activity.currentIdentifier() == "garden") "books" else "garden"
        NewHomeActivity.openSpace(activity, Coterie().apply { identifier = other })
        home.newIntent(shadowOf(activity).nextStartedActivity)
        val title = if (other == "garden") "Tomatoes in May" else "This month's book"
        AppScreens.waitFor("the other space's feed") { title in feed() }
        assertEquals(other, activity.currentIdentifier())
    }

    /** The server offers version 9 while [block] runs. */
    private fun withUpdate(url: String = "https://www.coterie.example/app-9.apk", block: () -> Unit) {
        val update = JsonObject().apply {
            addProperty("id", "v9"); addProperty("type", 1); addProperty("version_code", 999)
            addProperty("url", url); addProperty("title", "Version 9")
        }
        // The store is changed under its lock because the server reads it from another thread.
        // finally removes the entry even when block throws, so later tests see no update.
        synchronized(AppScreens.store) { AppScreens.store.appVersion.add("update", update) }
        try {
            block()
        } finally {
            synchronized(AppScreens.store) { AppScreens.store.appVersion.remove("update") }
        }
    }

    private fun updateOffered(activity: NewHomeActivity): Boolean {
        val dialog = activity.supportFragmentManager.findFragmentByTag("updateInfoDialog") as? androidx.fragment.app.DialogFragment
        // True only when the dialog tagged updateInfoDialog is showing and its window contains the
        // text Version 9; any missing link gives false.
        return dialog?.dialog?.window?.decorView?.let { "Version 9" in AppScreens.texts(it) } == true
    }

    @Test
    fun aStartOffersTheNewerVersionOfTheServer() = withUpdate {
        Launcher.online()
        val activity = home.get()
        AppScreens.waitFor("the update dialog") { updateOffered(activity) }
    }

    @Test
    fun aNewerVersionIsOfferedWhenTheUserChecks() {
        Launcher.online()
        val activity = home.get()
        // the start's own check answers first: no update
        val versions = androidx.lifecycle.ViewModelProvider(activity).get(com.renrorel.coterie.api.persistence.CheckNewVersionViewModel::class.java)
        // The start's check counts as answered once state is false, so the dialog awaited later
        // comes from the tapped row.
        AppScreens.waitFor("the start's check") { versions.state.value == false }
        assertFalse(updateOffered(activity))
        withUpdate {
            val me = com.renrorel.coterie.ui.me.MeScreens.meTab(activity)
            (me.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)).apply { scrollToPosition(adapter!!.itemCount - 1) }
            AppScreens.idle()
            AppScreens.row(me, "Check for updates")!!.tap()
            AppScreens.waitFor("the update dialog") { updateOffered(activity) }
        }
    }

    @Test
    fun anAcceptedUpdateIsDownloadedOverMobileDataOnceAskedAndHandedToTheInstaller() {
        Launcher.online() // no Wi-Fi: the download asks first
        // With the storage permission granted beforehand, no permission prompt stands between the
        // tap and the download.
        shadowOf(AppScreens.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val apk = "the apk of version 9".toByteArray()
        // The apk bytes are served from the store under the path the update url points to.
        synchronized(AppScreens.store) { AppScreens.store.files["files/app-9.apk"] = apk }
        // The coterie.server property gives the server's base url, and the file path is added to
        // it.
        withUpdate(System.getProperty("coterie.server") + "files/app-9.apk") {
            val activity = home.get()
            AppScreens.waitFor("the update dialog") { updateOffered(activity) }
            val update = activity.supportFragmentManager.findFragmentByTag("updateInfoDialog") as androidx.fragment.app.DialogFragment
            update.dialog!!.findViewById<View>(R.id.update).tap()
            AppScreens.waitFor("the mobile data question") { activity.supportFragmentManager.findFragmentByTag("AskDialog") != null }
            val ask = activity.supportFragmentManager.findFragmentByTag("AskDialog") as androidx.fragment.app.DialogFragment
            (ask.dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).tap()
            var install: android.content.Intent? = null
            AppScreens.waitFor("the installer") {
                // Only an ACTION_VIEW intent counts; any other started activity is passed over.
                shadowOf(AppScreens.app).nextStartedActivity?.takeIf { it.action == android.content.Intent.ACTION_VIEW }?.also { install = it } != null
            }
            assertEquals("application/vnd.android.package-archive", install!!.type)
            // the installer reads the apk through the app's FileProvider, with the read grant
            assertEquals("content", install!!.data!!.scheme)
            assertTrue(install!!.flags and android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Reading the content Uri back must give exactly the served bytes, so the whole file
            // reached the installer's Uri.
            assertTrue(apk.contentEquals(AppScreens.app.contentResolver.openInputStream(install!!.data!!)!!.use { it.readBytes() }))
        }
    }
}
