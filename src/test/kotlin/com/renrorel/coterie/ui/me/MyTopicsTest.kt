/*
 * Tests MyTopicsActivity in its modes, chosen by extras: with none it shows Mia's posts and a
 * check-in tab; isMyFavorite shows likes and favourites; identifier narrows the page to one space.
 * Each test logs Mia in through loginAsMia on a server started once for the class, then waits for
 * rows by their topic titles. Before a second tab is picked or read, the tests wait until the
 * ViewPager's adapter holds two pages. Tests that change likes or favourites in the store put them
 * back in finally blocks, so that later tests find the store's data as it was.
 */
package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.content.Intent
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.shows
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mia's own pages of the "me" tab (MyTopicsActivity): her posts, and what she liked. */
@RunWith(RobolectricTestRunner::class)
class MyTopicsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun myPostsShowMyTopics() {
        loginAsMia()
        val page = open(MyTopicsActivity::class.java)
        // "Welcome" is Mia's topic; "This month's book" must be absent, so the list holds only her
        // own posts.
        waitFor("Mia's topic") { row(page, "Welcome") != null }
        assertEquals(true, shows(page, "Mia"))
        assertEquals(null, row(page, "This month's book"))
    }

    @Test
    fun likesAndFavouritesShowTheTopicILiked() {
        loginAsMia()
        val page = open(MyTopicsActivity::class.java, Intent(app, MyTopicsActivity::class.java).putExtra("isMyFavorite", true))
        waitFor("the liked topic") { row(page, "Tomatoes in May") != null }
    }

    @Test
    fun aTopicIsUnlikedFromTheSpacesLikesTab() {
        loginAsMia()
        // the space's side page opens the page of the likes in the space
        com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
        waitFor("the space") { com.renrorel.coterie.CoterieStore.getCoterie("garden")?.me != null }
        val page = open(MyTopicsActivity::class.java, Intent(app, MyTopicsActivity::class.java).putExtra("identifier", "garden").putExtra("isMyFavorite", true))
        val pager = page.findViewById<androidx.viewpager.widget.ViewPager>(com.renrorel.coterie.R.id.viewPager)
        fun liked() = page.supportFragmentManager.fragments.filterIsInstance<UserLikeFragment>().firstOrNull()?.view?.let { row(it, "Tomatoes in May") }
        // Two pages mean that both tabs are laid out. The row is looked for only inside
        // UserLikeFragment's view, so a match in the other tab does not count.
        waitFor("the liked topic") { pager.adapter?.count == 2 && liked() != null }
        liked()!!.findViewById<android.view.View>(com.renrorel.coterie.R.id.likeImageLayout).scrolledTo().tap()
        // The same likers collection is read in the wait and restored in finally.
        val likers = synchronized(MeScreens.store) { MeScreens.store.likers("topic:t2") }
        try {
            waitFor("the like taken back") { synchronized(MeScreens.store) { "u1" !in likers } }
        } finally {
            // Puts u1 back among topic:t2's likers whether or not the wait passed.
            synchronized(MeScreens.store) { if ("u1" !in likers) likers.add("u1") }
        }
    }

    @Test
    fun aFavouriteIsLikedFromTheSpacesFavouritesTab() {
        val store = MeScreens.store
        // Mia's favourite of t1 is added before she logs in, and both favourite:t1 and topic:t1
        // are cleared in finally.
        synchronized(store) { store.likers("favorite:t1").add("u1") }
        try {
            loginAsMia()
            com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
            waitFor("the space") { com.renrorel.coterie.CoterieStore.getCoterie("garden")?.me != null }
            val page = open(MyTopicsActivity::class.java, Intent(app, MyTopicsActivity::class.java).putExtra("identifier", "garden").putExtra("isMyFavorite", true))
            val pager = page.findViewById<androidx.viewpager.widget.ViewPager>(com.renrorel.coterie.R.id.viewPager)
            fun favourite() = page.supportFragmentManager.fragments.filterIsInstance<UserFavoriteFragment>().firstOrNull()?.view?.let { row(it, "Welcome") }
            waitFor("the favourite") {
                // The page is switched on each poll, so the favourites tab is chosen as soon as
                // the adapter has both pages.
                if (pager.adapter?.count == 2) pager.currentItem = 1
                favourite() != null
            }
            // the pager slides to the tab as the window is drawn
            com.renrorel.coterie.ui.AppScreens.frames(page)
            favourite()!!.findViewById<android.view.View>(com.renrorel.coterie.R.id.likeImageLayout).scrolledTo().tap()
            // A like made from the favourites tab must add u1 to topic:t1's likers.
            waitFor("the like kept") { synchronized(store) { "u1" in store.likers("topic:t1") } }
        } finally {
            synchronized(store) { store.likers("favorite:t1").remove("u1"); store.likers("topic:t1").remove("u1") }
        }
    }

    @Test
    fun theFavouritesTabShowsMyFavouriteAlone() {
        loginAsMia()
        val page = open(MyTopicsActivity::class.java, Intent(app, MyTopicsActivity::class.java).putExtra("isMyFavorite", true))
        val pager = page.findViewById<androidx.viewpager.widget.ViewPager>(com.renrorel.coterie.R.id.viewPager)
        // The page count is checked as well, because picking page 1 before both tabs exist would
        // not reach the favourites.
        waitFor("the liked topic") { row(page, "Tomatoes in May") != null && pager.adapter?.count == 2 }
        pager.currentItem = 1
        // single() fails unless exactly one favourites fragment exists.
        val favourites = page.supportFragmentManager.fragments.filterIsInstance<UserFavoriteFragment>().single().requireView()
        waitFor("Mia's favourite") { row(favourites, "Frogs are back") != null }
        // "Tomatoes in May" is only liked, not a favourite, so it must not show here.
        assertEquals(null, row(favourites, "Tomatoes in May"))
    }

    @Test
    fun theCheckInTabShowsMyCheckInNotes() {
        loginAsMia()
        val page = open(MyTopicsActivity::class.java)
        val pager = page.findViewById<androidx.viewpager.widget.ViewPager>(com.renrorel.coterie.R.id.viewPager)
        // the tabs are laid anew when the user's counts come: the check-in tab is chosen after that
        waitFor("Mia's topic") { row(page, "Welcome") != null && pager.adapter?.count == 2 }
        // A count of 2 was checked first, so index 1 is the check-in tab.
        pager.currentItem = 1
        waitFor("Mia's check-in note") { row(page, "My frog count") != null }
    }

    @Test
    fun aVideoLinkOfMyTopicPlaysInTheFullPlayer() = MeScreens.withVideoTopic {
        loginAsMia()
        val page = open(MyTopicsActivity::class.java)
        MeScreens.playsTheVideo(page)
    }
}
