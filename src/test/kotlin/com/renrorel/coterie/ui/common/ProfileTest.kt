package com.renrorel.coterie.ui.common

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

    @Test
    fun aMembersProfileShowsThemAndTheirTopics() {
        loginAsMia()
        val leo = UserInfo().apply { id = "u2"; nickname = "Leo" }
        val profile = open(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)
            .putExtra("user", leo).putExtra("identifier", "garden"))
        waitFor("Leo's topic") { row(profile, "Tomatoes in May") != null }
        assertEquals(true, shows(profile, "Leo"))
        assertEquals(null, row(profile, "Welcome"))
    }

    @Test
    fun aTopicOfTheProfileIsUnliked() {
        loginAsMia()
        com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
        waitFor("the space") { com.renrorel.coterie.CoterieStore.getCoterie("garden")?.me != null }
        val leo = UserInfo().apply { id = "u2"; nickname = "Leo" }
        val profile = open(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)
            .putExtra("user", leo).putExtra("identifier", "garden"))
        fun topic() = profile.supportFragmentManager.fragments.filterIsInstance<ProfileTopicFragment>().firstOrNull()?.view?.let { row(it, "Tomatoes in May") }
        waitFor("Leo's topic") { topic() != null }
        topic()!!.findViewById<android.view.View>(com.renrorel.coterie.R.id.likeImageLayout).performClick()
        val store = com.renrorel.coterie.ui.me.MeScreens.store
        val likers = synchronized(store) { store.likers("topic:t2") }
        try {
            waitFor("the like taken back") { synchronized(store) { "u1" !in likers } }
        } finally {
            synchronized(store) { if ("u1" !in likers) likers.add("u1") }
        }
    }

    @Test
    fun theCheckInTabShowsTheMembersCheckInNotes() {
        loginAsMia()
        val leo = UserInfo().apply { id = "u2"; nickname = "Leo" }
        val profile = open(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)
            .putExtra("user", leo).putExtra("identifier", "garden"))
        val pager = profile.findViewById<androidx.viewpager.widget.ViewPager>(com.renrorel.coterie.R.id.viewPager)
        // the tabs are laid anew each time Leo's profile comes: the check-in tab is chosen on the last
        waitFor("Leo's check-in note") {
            if (pager.adapter?.count == 2) pager.currentItem = 1
            val punch = profile.supportFragmentManager.fragments.filterIsInstance<ProfilePunchFragment>().firstOrNull()?.view
            punch?.let { row(it, "Weeded the tomato bed") } != null
        }
    }

    @Test
    fun aVideoLinkOfTheMembersTopicPlaysInTheFullPlayer() = com.renrorel.coterie.ui.me.MeScreens.withVideoTopic {
        loginAsMia()
        val mia = UserInfo().apply { id = "u1"; nickname = "Mia" }
        val profile = open(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java)
            .putExtra("user", mia).putExtra("identifier", "garden"))
        com.renrorel.coterie.ui.me.MeScreens.playsTheVideo(profile)
    }
}
