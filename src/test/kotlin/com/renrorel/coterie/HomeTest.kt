package com.renrorel.coterie

import android.os.Looper
import android.view.View
import com.google.gson.JsonObject
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.setting.CoterieHolder
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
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
class HomeTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private val homeController = lazy { Robolectric.buildActivity(NewHomeActivity::class.java).setup() }
    private val home by homeController

    // a home left open would still hear the next test's events (EventBus is the process's)
    @After
    fun closeHome() {
        if (homeController.isInitialized()) home.pause().stop().destroy()
    }

    @Test
    fun aTabTapShowsThatTabAlone() {
        val activity = home.get()
        activity.findViewById<BottomTabView>(R.id.navigationTab).getChildAt(activity.imTab).performClick()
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
        home.newIntent(shadowOf(activity).nextStartedActivity)
        assertEquals("garden", activity.currentIdentifier())
        val tabs = activity.findViewById<BottomTabView>(R.id.navigationTab)
        tabs.getChildAt(activity.imTab).performClick()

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
        NewHomeActivity.openSpace(activity, garden, NewNoticeType.uvw_helper)
        home.newIntent(shadowOf(activity).nextStartedActivity)
        val chat = activity.getNavHostFragment(activity.imTab)!!.navController
        AppScreens.waitFor("the helper's notices") { chat.currentDestination?.id == R.id.NotifyFragment }
        assertEquals(activity.imTab, activity.findViewById<BottomTabView>(R.id.navigationTab).selectedPosition)
        assertEquals(NewNoticeType.uvw_helper.name, chat.currentBackStackEntry!!.arguments!!.getString("type"))
    }

    @Test
    fun switchingToAnotherSpaceShowsItsFeedOverTheFirst() {
        Launcher.online()
        AppScreens.loginAsMia()
        val activity = home.get()
        val wrap = activity.getNavHostFragment(activity.coterieTab)!!.childFragmentManager.fragments.single()
        fun feed() = wrap.childFragmentManager.fragments.lastOrNull()?.view?.let { AppScreens.texts(it) }.orEmpty()
        AppScreens.waitFor("the first space's feed") { activity.currentIdentifier().isNotEmpty() && feed().isNotEmpty() }

        val other = if (activity.currentIdentifier() == "garden") "books" else "garden"
        NewHomeActivity.openSpace(activity, Coterie().apply { identifier = other })
        home.newIntent(shadowOf(activity).nextStartedActivity)
        val title = if (other == "garden") "Tomatoes in May" else "This month's book"
        AppScreens.waitFor("the other space's feed") { title in feed() }
        assertEquals(other, activity.currentIdentifier())
    }

    /** The server offers version 9 while [block] runs. */
    private fun withUpdate(block: () -> Unit) {
        val update = JsonObject().apply {
            addProperty("id", "v9"); addProperty("type", 1); addProperty("version_code", 999)
            addProperty("url", "https://www.coterie.example/app-9.apk"); addProperty("title", "Version 9")
        }
        synchronized(AppScreens.store) { AppScreens.store.appVersion.add("update", update) }
        try {
            block()
        } finally {
            synchronized(AppScreens.store) { AppScreens.store.appVersion.remove("update") }
        }
    }

    private fun updateOffered(activity: NewHomeActivity): Boolean {
        val dialog = activity.supportFragmentManager.findFragmentByTag("updateInfoDialog") as? androidx.fragment.app.DialogFragment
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
        AppScreens.waitFor("the start's check") { versions.state.value == true }
        assertFalse(updateOffered(activity))
        withUpdate {
            activity.findViewById<BottomTabView>(R.id.navigationTab).getChildAt(activity.meTab).performClick()
            AppScreens.idle()
            val me = activity.getNavHostFragment(activity.meTab)!!.requireView()
            (me.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)).apply { scrollToPosition(adapter!!.itemCount - 1) }
            AppScreens.idle()
            AppScreens.row(me, "Check for updates")!!.performClick()
            AppScreens.waitFor("the update dialog") { updateOffered(activity) }
        }
    }
}
