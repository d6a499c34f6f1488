/*
 * Robolectric tests for the lesson screen and the course rating screen, run against a local server
 * that starts once per class and checked both on screen and in the server's in-memory store. Tests
 * change the shared store's JSON (buyers, lessons, comments, progress, ratings) inside
 * synchronized(store) and put it back afterwards, because the store outlives each test. Most tests
 * reach the lesson through lessonScreen, which logs Mia in, waits for the garden space and builds
 * the host activity on the lesson graph. waitFor polls until the asynchronous answers land, and
 * the @After hook clears the comments that tests add to lesson l1.
 */
package com.renrorel.coterie.ui.course

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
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
import com.renrorel.coterie.ui.me.MeScreens.idle
import com.renrorel.coterie.ui.me.MeScreens.shareToChat
import com.renrorel.coterie.widget.punch.RatingBar
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Studying a course one has: a lesson (CourseLessonFragment) and rating the course (CourseCommentFragment). */
@RunWith(RobolectricTestRunner::class)
class CourseStudyTest {
    /**
     * Runs once before any test of the class, so every test shares one server and one store.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** Mia in the garden's course "c1", on its lesson [id]. */
    private fun lesson(id: String): NavigationHostWithSpinActivity = lessonScreen(id).get().also { idle() }

    /**
     * Returns the controller rather than the activity so that a caller can drive the lifecycle, as
     * the progress test does with pause and stop; lesson() takes get() from it and then idles.
     */
    private fun lessonScreen(id: String): org.robolectric.android.controller.ActivityController<NavigationHostWithSpinActivity> {
        loginAsMia()
        // the space was entered on the way to its course
        com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
        // loadCoterie is given an empty callback, so this polls the cache instead; the activity is
        // built only once getCoterie returns non-null.
        waitFor("the space") { com.renrorel.coterie.CoterieStore.getCoterie("garden") != null }
        // The graph id goes under "nav_graph" and the LessonDetailArgs bundle goes under "bundle",
        // the same keys that other tests read back from started intents.
        val intent = Intent(app, NavigationHostWithSpinActivity::class.java)
            .putExtra("nav_graph", R.navigation.nav_lesson_detail).putExtra("bundle", LessonDetailArgs("garden", "c1", id).toBundle())
        // setup() takes the activity through create, start, postCreate, resume and a visible
        // window in one call.
        return org.robolectric.Robolectric.buildActivity(NavigationHostWithSpinActivity::class.java, intent).setup()
    }

    /**
     * Returns the store's own lesson object, not a copy, so callers edit the server's data
     * directly; it throws if course c1 or the lesson is missing.
     */
    private fun lessonJson(id: String) = synchronized(store) {
        store.courses.first { it.get("id").asString == "c1" }.getAsJsonArray("lessons").map { it.asJsonObject }.first { it.get("lessonId").asString == id }
    }

    @Test
    fun aFreeCourseIsJoinedFromItsLesson() {
        val c1 = synchronized(store) { store.courses.first { it.get("id").asString == "c1" } }
        // remove returns the earlier value. Without any buyers Mia has not joined c1, which is
        // what makes the buy bar show.
        val buyers = synchronized(store) { c1.remove("buyers") }
        try {
            val screen = lesson("l1")
            val buyBar = screen.findViewById<View>(R.id.rlNotBuy)
            val commentBar = screen.findViewById<View>(R.id.fakeComment)
            // Precondition: the buy bar is visible and the comment bar is not, the state of a
            // lesson not joined yet.
            waitFor("the lesson with its buy bar") { shows(screen, "Soil and pots") && buyBar.visibility == View.VISIBLE && commentBar.visibility != View.VISIBLE }
            screen.findViewById<View>(R.id.llBuy).tap()
            // The check compares the exact JSON text, so a second buyer or a duplicate u1 would
            // keep this waiting.
            waitFor("Mia among the buyers") { synchronized(store) { c1.get("buyers")?.toString() == "[\"u1\"]" } }
            // joined, the lesson comes again as the course's: its comment bar shows
            waitFor("the lesson as a buyer's") { commentBar.visibility == View.VISIBLE && buyBar.visibility != View.VISIBLE }
        } finally {
            // Puts the original buyers back so that the other tests still find c1 joined.
            synchronized(store) { c1.add("buyers", buyers) }
        }
    }

    @Test
    fun aPaidCoursesTrialLessonOpensThePurchase() {
        val c2 = synchronized(store) { store.courses.first { it.get("id").asString == "c2" } }
        synchronized(store) {
            // Gson's add replaces any existing "lessons" member, so c2 has exactly this one lesson
            // during the test; the finally block removes the member again.
            c2.add("lessons", com.google.gson.JsonParser.parseString("""[{"lessonId": "l5", "lessonTitle": "First cuts", "videoId": "v5", "auditionStatus": 1}]"""))
        }
        try {
            loginAsMia()
            com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
            waitFor("the space") { com.renrorel.coterie.CoterieStore.getCoterie("garden") != null }
            // Opened here by hand because lesson() always uses course c1.
            val screen = open(NavigationHostWithSpinActivity::class.java, Intent(app, NavigationHostWithSpinActivity::class.java)
                .putExtra("nav_graph", R.navigation.nav_lesson_detail).putExtra("bundle", LessonDetailArgs("garden", "c2", "l5").toBundle()))
            waitFor("the buy bar") { shows(screen, "First cuts") && screen.findViewById<View>(R.id.rlNotBuy)?.visibility == View.VISIBLE }
            screen.findViewById<View>(R.id.llBuy).tap()
            // The default of 0 makes a missing "nav_graph" extra fail the comparison instead of
            // throwing.
            assertEquals(R.navigation.nav_buy_course, started(screen)!!.getIntExtra("nav_graph", 0))
        } finally {
            synchronized(store) { c2.remove("lessons") }
        }
    }

    @Test
    fun leavingALessonKeepsHowFarItWasWatched() {
        val controller = lessonScreen("l1")
        waitFor("the lesson") { shows(controller.get(), "Soil and pots") }
        // Pausing and stopping the screen is what is expected to send the watch progress; the wait
        // then looks for u1's entry naming l1.
        controller.pause().stop()
        val c1 = synchronized(store) { store.courses.first { it.get("id").asString == "c1" } }
        waitFor("the progress kept") { synchronized(store) { c1.getAsJsonObject("progress")?.getAsJsonObject("u1")?.get("lessonId")?.asString == "l1" } }
        synchronized(store) { c1.remove("progress") }
    }

    @Test
    fun myCommentIsDeletedOnceConfirmed() {
        val l1 = lessonJson("l1")
        // A comment by u1, the user Mia logs in as, so its row is expected to offer delete.
        synchronized(store) {
            l1.add("comments", com.google.gson.JsonArray().apply {
                add(com.google.gson.JsonObject().apply { addProperty("commentId", "lc-d"); addProperty("user", "u1"); addProperty("commentStr", "Too much water"); addProperty("createTime", 1700000000) })
            })
        }
        val screen = lesson("l1")
        waitFor("Mia's comment and its delete") { row(screen, "Too much water")?.findViewById<View>(R.id.delete)?.visibility == View.VISIBLE }
        // Scrolled into view first so that the tap lands on a view that is on screen.
        row(screen, "Too much water")!!.findViewById<View>(R.id.delete).scrolledTo().tap()
        // Confirms the dialog that the delete opens; nothing is removed until then.
        com.renrorel.coterie.space.SpaceKit.click(screen, screen.getString(android.R.string.ok))
        waitFor("the comment gone") { row(screen, "Too much water") == null }
        // also() gives the size taken before the comments member is removed in the same locked
        // block.
        assertEquals(0, synchronized(store) { l1.getAsJsonArray("comments").size().also { l1.remove("comments") } })
    }

    @Test
    fun theShareSheetSendsTheLessonToAChat() {
        val screen = lesson("l1")
        val share = screen.findViewById<View>(R.id.shareIcon)
        waitFor("the lesson's share button") { shows(screen, "Soil and pots") && share.visibility == View.VISIBLE }
        val send = shareToChat(screen, share)!!
        assertEquals(com.renrorel.coterie.widget.share.ShareToXActivity::class.java.name, send.component!!.className)
    }

    @Test
    fun theLessonsHeaderOpensTheCourseWithItsLessons() {
        val screen = lesson("l1")
        waitFor("the lessons' header") { screen.findViewById<View>(R.id.detailText)?.isShown == true }
        screen.findViewById<View>(R.id.detailText).scrolledTo().tap()
        assertEquals(R.navigation.nav_course_detail_graph, started(screen)!!.getIntExtra("nav_graph", 0))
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
        screen.findViewById<View>(R.id.fakeComment).tap()
        // Depth first, it returns the first fragment tagged "dialog" in this manager or in any
        // child manager below it, or null if there is none.
        fun dialog(fm: androidx.fragment.app.FragmentManager): androidx.fragment.app.Fragment? =
            fm.findFragmentByTag("dialog") ?: fm.fragments.asSequence().mapNotNull { dialog(it.childFragmentManager) }.firstOrNull()
        waitFor("the comment box") { dialog(screen.supportFragmentManager)?.view != null }
        val box = dialog(screen.supportFragmentManager)!!.requireView()
        box.findViewById<EditText>(R.id.etComInput).setText("Twice a week here")
        box.findViewById<View>(R.id.goSend).tap()
        waitFor("the comment listed") { row(screen, "Twice a week here") != null }
        val l2 = synchronized(store) { store.courses.first { it.get("id").asString == "c1" }.getAsJsonArray("lessons").map { it.asJsonObject }.first { it.get("lessonId").asString == "l2" } }
        // single() also checks that exactly one comment was stored for l2.
        assertEquals("Twice a week here", synchronized(store) { l2.getAsJsonArray("comments").single().asJsonObject.get("commentStr").asString })
    }

    /** Leo's question on the lesson "l1" with Mia's three answers, opened on its comment's page. */
    private fun question(): com.renrorel.coterie.NavigationHostActivity {
        val l1 = lessonJson("l1")
        synchronized(store) {
            l1.add("comments", com.google.gson.JsonArray().apply {
                add(com.google.gson.JsonObject().apply { addProperty("commentId", "lc-q"); addProperty("user", "u2"); addProperty("commentStr", "Which soil?"); addProperty("createTime", 1700000000) })
                // Three replies from u1, each linked to the question by parentComment, with times
                // 1700000001 to 1700000003.
                for (n in 1..3) add(com.google.gson.JsonObject().apply {
                    addProperty("commentId", "lc-r$n"); addProperty("user", "u1"); addProperty("commentStr", "Answer $n")
                    addProperty("createTime", 1700000000 + n); addProperty("parentComment", "lc-q")
                })
            })
        }
        val screen = lesson("l1")
        // The lesson list shows only part of the replies, so this waits for "Answer 2"; the detail
        // screen is later checked for both the first and the third.
        waitFor("the question and its first replies") { row(screen, "Which soil?")?.let { shows(screen, "Answer 2") } == true }
        row(screen, "Which soil?")!!.findViewById<View>(R.id.replyLayout).tap()
        // The reply area starts an intent, which is opened here as its own NavigationHostActivity.
        val detail = open(com.renrorel.coterie.NavigationHostActivity::class.java, started(screen)!!)
        waitFor("all the replies") { row(detail, "Answer 3") != null && row(detail, "Answer 1") != null }
        return detail
    }

    /**
     * Keeps only the comments with a parentComment, which leaves out the question itself. The
     * nested lock on store inside lessonJson is fine because JVM monitors are reentrant.
     */
    private fun replies() = synchronized(store) { lessonJson("l1").getAsJsonArray("comments").map { it.asJsonObject }.filter { it.has("parentComment") } }

    @After
    fun noLessonComments() = synchronized(store) { lessonJson("l1").remove("comments"); Unit }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp") // the detail's placeholder layout stacks the comment above its list
    fun aCommentsDetailListsAllItsReplies() {
        // The waits inside question() are the whole check: the detail lists all three replies.
        question()
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp")
    fun myReplyIsDeletedFromTheCommentsDetail() {
        val detail = question()
        waitFor("the reply's delete") { row(detail, "Answer 3")?.findViewById<View>(R.id.delete)?.visibility == View.VISIBLE }
        row(detail, "Answer 3")!!.findViewById<View>(R.id.delete).tap()
        com.renrorel.coterie.space.SpaceKit.click(detail, detail.getString(android.R.string.ok))
        waitFor("the reply gone") { row(detail, "Answer 3") == null }
        // After Answer 3 is deleted, the two remaining replies are expected in their stored order.
        assertEquals(listOf("Answer 1", "Answer 2"), replies().map { it.get("commentStr").asString })
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp")
    fun aReplyIsSentFromTheCommentsDetail() {
        val detail = question()
        detail.findViewById<View>(R.id.commentClick).tap()
        fun dialog(fm: androidx.fragment.app.FragmentManager): androidx.fragment.app.Fragment? =
            fm.findFragmentByTag("dialog") ?: fm.fragments.asSequence().mapNotNull { dialog(it.childFragmentManager) }.firstOrNull()
        waitFor("the reply box") { dialog(detail.supportFragmentManager)?.view != null }
        val box = dialog(detail.supportFragmentManager)!!.requireView()
        box.findViewById<EditText>(R.id.etComInput).setText("Peat-free compost")
        box.findViewById<View>(R.id.goSend).tap()
        waitFor("the reply listed") { row(detail, "Peat-free compost") != null }
        // The new reply must point at the question lc-q, not at one of the answers.
        assertEquals("lc-q", replies().first { it.get("commentStr").asString == "Peat-free compost" }.get("parentComment").asString)
    }

    @Test
    fun aRatingReplacesTheOneGivenBefore() {
        loginAsMia()
        val c1 = synchronized(store) { store.courses.first { it.get("id").asString == "c1" } }
        // deepCopy keeps the seed's ratings, because the live array is changed when the new rating
        // arrives.
        val before = synchronized(store) { c1.getAsJsonArray("ratings").deepCopy() }
        val screen = openGraph(R.navigation.nav_course_comment, CourseCommentFragmentArgs("garden", "c1").toBundle())
        val content = screen.findViewById<EditText>(R.id.content)
        waitFor("Mia's earlier rating") { content.text.toString() == "Clear and short" }
        // A star mark of 60.0 is expected to reach the store as score 3, as the assertion below
        // checks.
        screen.findViewById<RatingBar>(R.id.ratingBar).setStarMark(60.0)
        content.setText("Good, a bit fast")
        screen.findViewById<View>(R.id.complete).tap()
        // The screen finishing is taken as the sign that the rating was sent.
        waitFor("the rating sent") { screen.isFinishing }
        // The seed's ratings are restored before the assertion, so a failure still leaves the
        // store as it was.
        val ratings = synchronized(store) { c1.getAsJsonArray("ratings").map { it.asJsonObject }.also { c1.add("ratings", before) } }
        // A single entry shows that the earlier rating was replaced, not kept alongside the new
        // one.
        assertEquals(listOf(3 to "Good, a bit fast"), ratings.map { it.get("score").asInt to it.get("comment").asString })
    }
}
