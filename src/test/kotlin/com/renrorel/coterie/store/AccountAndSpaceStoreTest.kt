package com.renrorel.coterie.store

import com.renrorel.coterie.CoterieAction
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.login.SessionEvent
import com.renrorel.coterie.utils.LogUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stores the jobs rest on: the account (session, token) and the cache of space details. */
@RunWith(RobolectricTestRunner::class)
class AccountAndSpaceStoreTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * Records each SessionEvent posted on the default EventBus, in order; the tests read each
     * event's isLogin().
     */
    class Sessions {
        val events = mutableListOf<SessionEvent>()
        @Subscribe
        fun on(event: SessionEvent) {
            events += event
        }
    }

    private val sessions = Sessions()

    @Before
    fun loggedOut() {
        // Logging out before registering keeps whatever the logout posts out of events.
        AccountStore.logout()
        EventBus.getDefault().register(sessions)
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(sessions)

    @Test
    fun aLoginIsAnnouncedOncePerTokenAndALogoutKeepsOnlyTheAgreement() {
        AccountStore.isPrivateProtocolAgree = true
        AppScreens.loginAsMia()
        assertEquals("token-mia", AccountStore.token?.token)
        // the user saved again with the same token (a refresh of the profile) is no new session
        AccountStore.user = AccountStore.user
        // Exactly one event, a login: saving the user again with the same token announces nothing.
        assertEquals(listOf(true), sessions.events.map { it.isLogin() })

        AccountStore.logout()
        assertFalse(LogUtils.isLoggedIn())
        assertNull(AccountStore.user)
        // A logout clears the session and the user but keeps the privacy agreement.
        assertTrue(AccountStore.isPrivateProtocolAgree)
    }

    @Test
    fun aSpaceIsFetchedOnceThenKeptAndItsChangesReachItsObserversOnly() {
        // Before any login, an empty identifier finds no space.
        assertNull(CoterieStore.getCoterie(""))
        Launcher.online()
        AppScreens.loginAsMia()
        val garden = CoterieStore.getCoterie("garden")!!
        assertEquals("Garden Club", garden.space?.name)
        // the server's name changes; the store keeps the detail it has
        synchronized(AppScreens.store) { AppScreens.store.spaces["garden"]!!.addProperty("name", "Renamed") }
        // The old name still shows, so getCoterie served its kept detail and did not fetch again.
        assertEquals("Garden Club", CoterieStore.getCoterie("garden")!!.space?.name)

        val gardenChanges = CoterieStore.observeCoterie("garden").test()
        val states = CoterieStore.observeCoterieState("garden").test()
        CoterieStore.putCoterie("books", garden)
        // A space put under another key doesn't reach "garden"'s observers.
        gardenChanges.assertNoValues()
        CoterieStore.dispatch(CoterieAction.CotrieNameChange("garden", "Garden Friends"))
        // The action reaches the observers only as the main looper runs, so this waits until each
        // stream has one value.
        AppScreens.waitFor("the name change") { states.valueCount() == 1 && gardenChanges.valueCount() == 1 }
        assertEquals("Garden Friends", gardenChanges.values().single().space?.name)
        assertEquals("Garden Friends", CoterieStore.getCoterie("garden")!!.space?.name)
        // Puts the server's name back so later tests in this JVM see the seed's name.
        synchronized(AppScreens.store) { AppScreens.store.spaces["garden"]!!.addProperty("name", "Garden Club") }
    }
}
