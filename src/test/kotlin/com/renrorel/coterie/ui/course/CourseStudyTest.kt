package com.renrorel.coterie.ui.course

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.renrorel.coterie.NavigationHostWithSpinActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens.openGraph
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.shows
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.widget.punch.RatingBar
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Studying a course one has: a lesson (CourseLessonFragment) and rating the course (CourseCommentFragment). */
@RunWith(RobolectricTestRunner::class)
class CourseStudyTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** Mia in the garden's course "c1", on its lesson [id]. */
    private fun lesson(id: String): NavigationHostWithSpinActivity {
        loginAsMia()
        // the space was entered on the way to its course
        com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
        waitFor("the space") { com.renrorel.coterie.CoterieStore.getCoterie("garden") != null }
        val intent = Intent(app, NavigationHostWithSpinActivity::class.java)
            .putExtra("nav_graph", R.navigation.nav_lesson_detail).putExtra("bundle", LessonDetailArgs("garden", "c1", id).toBundle())
        return open(NavigationHostWithSpinActivity::class.java, intent)
    }

    @Test
    fun aLessonShowsItsTitle() {
        val screen = lesson("l1")
        waitFor("the lesson") { shows(screen, "Soil and pots") }
    }

    @Test
    fun aCommentOnTheLessonIsSentAndListed() {
        val screen = lesson("l2")
        waitFor("the lesson") { shows(screen, "Watering") && screen.findViewById<View>(R.id.fakeComment).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.fakeComment).performClick()
        fun dialog(fm: androidx.fragment.app.FragmentManager): androidx.fragment.app.Fragment? =
            fm.findFragmentByTag("dialog") ?: fm.fragments.asSequence().mapNotNull { dialog(it.childFragmentManager) }.firstOrNull()
        waitFor("the comment box") { dialog(screen.supportFragmentManager)?.view != null }
        val box = dialog(screen.supportFragmentManager)!!.requireView()
        box.findViewById<EditText>(R.id.etComInput).setText("Twice a week here")
        box.findViewById<View>(R.id.goSend).performClick()
        waitFor("the comment listed") { row(screen, "Twice a week here") != null }
        val l2 = synchronized(store) { store.courses.first { it.get("id").asString == "c1" }.getAsJsonArray("lessons").map { it.asJsonObject }.first { it.get("lessonId").asString == "l2" } }
        assertEquals("Twice a week here", synchronized(store) { l2.getAsJsonArray("comments").single().asJsonObject.get("commentStr").asString })
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp") // the detail's placeholder layout stacks the comment above its list
    fun aCommentsDetailListsAllItsReplies() {
        val l1 = synchronized(store) { store.courses.first { it.get("id").asString == "c1" }.getAsJsonArray("lessons").map { it.asJsonObject }.first { it.get("lessonId").asString == "l1" } }
        synchronized(store) {
            l1.add("comments", com.google.gson.JsonArray().apply {
                add(com.google.gson.JsonObject().apply { addProperty("commentId", "lc-q"); addProperty("user", "u2"); addProperty("commentStr", "Which soil?"); addProperty("createTime", 1700000000) })
                for (n in 1..3) add(com.google.gson.JsonObject().apply {
                    addProperty("commentId", "lc-r$n"); addProperty("user", "u1"); addProperty("commentStr", "Answer $n")
                    addProperty("createTime", 1700000000 + n); addProperty("parentComment", "lc-q")
                })
            })
        }
        val screen = lesson("l1")
        waitFor("the question and its first replies") { row(screen, "Which soil?")?.let { shows(screen, "Answer 2") } == true }
        row(screen, "Which soil?")!!.findViewById<View>(R.id.replyLayout).performClick()
        val detail = open(com.renrorel.coterie.NavigationHostActivity::class.java, started(screen)!!)
        waitFor("all the replies") { row(detail, "Answer 3") != null && row(detail, "Answer 1") != null }
        synchronized(store) { l1.remove("comments") }
    }

    @Test
    fun aRatingReplacesTheOneGivenBefore() {
        loginAsMia()
        val c1 = synchronized(store) { store.courses.first { it.get("id").asString == "c1" } }
        val before = synchronized(store) { c1.getAsJsonArray("ratings").deepCopy() }
        val screen = openGraph(R.navigation.nav_course_comment, CourseCommentFragmentArgs("garden", "c1").toBundle())
        val content = screen.findViewById<EditText>(R.id.content)
        waitFor("Mia's earlier rating") { content.text.toString() == "Clear and short" }
        screen.findViewById<RatingBar>(R.id.ratingBar).setStarMark(60.0)
        content.setText("Good, a bit fast")
        screen.findViewById<View>(R.id.complete).performClick()
        waitFor("the rating sent") { screen.isFinishing }
        val ratings = synchronized(store) { c1.getAsJsonArray("ratings").map { it.asJsonObject }.also { c1.add("ratings", before) } }
        assertEquals(listOf(3 to "Good, a bit fast"), ratings.map { it.get("score").asInt to it.get("comment").asString })
    }
}
