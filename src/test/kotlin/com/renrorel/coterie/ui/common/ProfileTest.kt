/*
 * Opens ProfileActivity for a member of "garden", the way a card's avatar does, and checks its
 * topic page, its check-in page, a like on each page and a video link. Rows are found by their
 * text through the MeScreens helpers and awaited with waitFor, because the content comes from the
 * local server after the screen opens. The like tests first load the space so Mia's membership is
 * known, then tap a like inside the list. They poll the server's liker set for that post and
 * restore it in a finally block, so the seeded likes hold for other tests.
 */
package com.renrorel.coterie.ui.common

import com.renrorel.coterie.ui.tap
import android.content.Intent
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.login.UserInfo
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

/** A member's profile in a space (ProfileActivity with its topic and punch pages). */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** The profile of the member [id] in "garden", as a card's avatar opens it. */
    private fun profileOf(id: String, nickname: String) = open(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)
        .putExtra("user", UserInfo().apply { this.id = id; this.nickname = nickname }).putExtra("identifier", "garden"))

    /** Mia's membership of "garden" is known (the like buttons check it). */
    private fun gardenLoaded() {
        com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
        // The load's callback is ignored; instead the test waits until the cached space carries
        // Mia's membership.
        waitFor("the space") { com.renrorel.coterie.CoterieStore.getCoterie("garden")?.me != null }
    }

    @Test
    fun aMembersProfileShowsThemAndTheirTopics() {
        loginAsMia()
        val profile = profileOf("u2", "Leo")
        waitFor("Leo's topic") { row(profile, "Tomatoes in May") != null }
        assertEquals(true, shows(profile, "Leo"))
        // The "Welcome" topic must not appear among the topics on Leo's profile.
        assertEquals(null, row(profile, "Welcome"))
    }

    @Test
    fun aTopicOfTheProfileIsUnliked() {
        loginAsMia()
        gardenLoaded()
        val profile = profileOf("u2", "Leo")
        // The search stays inside the topic fragment's view, so a row with the same title
        // elsewhere in the activity isn't matched. It returns null until that fragment has a view.
        fun topic() = profile.supportFragmentManager.fragments.filterIsInstance<ProfileTopicFragment>().firstOrNull()?.view?.let { row(it, "Tomatoes in May") }
        waitFor("Leo's topic") { topic() != null }
        topic()!!.findViewById<android.view.View>(com.renrorel.coterie.R.id.likeImageLayout).shownInList().tap()
        val store = com.renrorel.coterie.ui.me.MeScreens.store
        // The test keeps the set it gets back and polls it again under the lock, so the server's
        // change to it shows up in the wait.
        val likers = synchronized(store) { store.likers("topic:t2") }
        try {
            waitFor("the like taken back") { synchronized(store) { "u1" !in likers } }
        } finally {
            // Mia is put back among t2's likers even when the wait fails, so the seeded like holds
            // for the next test.
            synchronized(store) { if ("u1" !in likers) likers.add("u1") }
        }
    }

    @Test
    fun theCheckInTabShowsTheMembersCheckInNotes() {
        loginAsMia()
        val profile = profileOf("u2", "Leo")
        val pager = profile.findViewById<androidx.viewpager.widget.ViewPager>(com.renrorel.coterie.R.id.viewPager)
        // the tabs are laid anew each time Leo's profile comes: the check-in tab is chosen on the last
        waitFor("Leo's check-in note") {
            // The page is reselected on every poll, and only once both pages exist; a count other
            // than 2 means the pages are not set yet.
            if (pager.adapter?.count == 2) pager.currentItem = 1
            val punch = profile.supportFragmentManager.fragments.filterIsInstance<ProfilePunchFragment>().firstOrNull()?.view
            punch?.let { row(it, "Weeded the tomato bed") } != null
        }
    }

    @Test
    fun aVideoLinkOfTheMembersTopicPlaysInTheFullPlayer() = com.renrorel.coterie.ui.me.MeScreens.withVideoTopic {
        loginAsMia()
        val profile = profileOf("u1", "Mia")
        com.renrorel.coterie.ui.me.MeScreens.playsTheVideo(profile)
    }

    @Test
    fun aCheckInNoteOfTheProfileIsLiked() {
        loginAsMia()
        gardenLoaded()
        val profile = profileOf("u2", "Leo")
        val pager = profile.findViewById<androidx.viewpager.widget.ViewPager>(com.renrorel.coterie.R.id.viewPager)
        fun note() = profile.supportFragmentManager.fragments.filterIsInstance<ProfilePunchFragment>().firstOrNull()?.view?.let { row(it, "Weeded the tomato bed") }
        waitFor("Leo's check-in note") {
            if (pager.adapter?.count == 2) pager.currentItem = 1
            note() != null
        }
        // the pager slides to the tab as the window is drawn
        com.renrorel.coterie.ui.AppScreens.frames(profile)
        note()!!.findViewById<android.view.View>(com.renrorel.coterie.R.id.likeImageLayout).shownInList().tap()
        val store = com.renrorel.coterie.ui.me.MeScreens.store
        // t30 is the post whose like the check-in note's button changes, so the test looks for Mia
        // among its likers.
        val likers = synchronized(store) { store.likers("topic:t30") }
        try {
            waitFor("the like kept") { synchronized(store) { "u1" in likers } }
        } finally {
            // Mia's like is removed again whatever the outcome, which leaves the store as it was
            // seeded.
            synchronized(store) { likers.remove("u1") }
        }
    }

    /** Scrolls the list holding [this] till it shows whole there, as a user swipes the short list under the header. */
    private fun android.view.View.shownInList() = apply {
        // Asks the view's parents to bring its whole rectangle into sight at once, then idles so
        // the scroll is laid out before the tap lands.
        requestRectangleOnScreen(android.graphics.Rect(0, 0, width, height), true)
        com.renrorel.coterie.ui.AppScreens.idle()
    }
}
