/*
 * Runs app links through DeeplinkHandler from a logged-in Me screen and checks which screens each
 * one starts, for spaces where Mia is a member and ones she only visits. openAll brings the local
 * server online, logs in and opens MeActivity; screensOf then hands each link to the handler and
 * collects every started intent as a simple screen name. All links' sorted names are compared with
 * the expected map in one assertion, so a single wrong link fails the test and shows the whole
 * map.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.idle
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.started
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.me.MeActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The openers a link runs once its space has answered (DeeplinkHandler, as notification rows,
 * pushes and the link launcher hand links on): the screen each opens, for a member and a visitor. */
@RunWith(RobolectricTestRunner::class)
class DeeplinkOpenersTest {
    /**
     * The local server starts once for the class, before any test runs.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** The simple names of the screens that [link] opens from a screen of the logged-in app. */
    private fun screensOf(from: Activity, link: String): List<String> {
        // Each expected link is written as path and query only; this fixed scheme and host are put
        // in front of it.
        DeeplinkHandler(from).handleDeepLink("circles://com.renrorel.circles/$link")
        val names = mutableListOf<String>()
        // Waits for the first started intent; its name comes from CardScreens.screen, which adds
        // the editor's kind, as in "NewEditorActivity:TOPIC_EDITOR".
        waitFor("the screen of $link") { started(from)?.also { names += CardScreens.screen(it) } != null }
        // The pause lets later starts, such as a visitor's preview, arrive before the rest are
        // collected.
        idle(300)
        // Collects any further started intents; the loop ends once started returns null.
        while (true) names += CardScreens.screen(started(from) ?: break)
        // Sorting ignores the order of starts: a visitor's topic gives "CoterieDetailActivity"
        // before "NewCoteriePreviewActivity" whichever opened first.
        return names.sorted()
    }

    private fun openAll(links: Map<String, List<String>>) {
        Launcher.online()
        AppScreens.loginAsMia()
        val from = open(MeActivity::class.java, android.content.Intent(AppScreens.app, MeActivity::class.java))
        // Every link runs from the same MeActivity, and the map keeps the links' order.
        val opened = links.keys.associateWith { screensOf(from, it) }
        assertEquals(links, opened)
    }

    @Test
    fun aMembersLinkOpensItsScreen() = openAll(mapOf(
        "notice?identifier=garden&type=uvw_helper" to listOf("NewHomeActivity"),
        "join_apply?identifier=garden&id=ap1" to listOf("ApplyDetailActivity"),
        "lives?identifier=garden" to listOf("LiveListActivity"),
        "live/replay?identifier=garden&live=live1" to listOf("ReplayLiveActivity"),
        "goods?identifier=garden&goods=g1" to listOf("NavigationHostActivity"),
        "home/course?identifier=garden&course=c1" to listOf("NewHomeActivity"),
        "lesson?identifier=garden&course=c1&lesson=l1" to listOf("NavigationHostWithSpinActivity"),
        "lesson/comment?identifier=garden&lesson=l1&comment=lc1" to listOf("NavigationHostActivity"),
        "live/create?identifier=garden&live=live1" to listOf("CreateLiveActivity"),
        "home/space?identifier=garden&space=books" to listOf("NewHomeActivity"),
        "members?identifier=garden" to listOf("MemberDetailActivity"),
        "notices?identifier=garden&title=Notes" to listOf("NoticesListActivity"),
        "areas?identifier=garden" to listOf("AreaListActivity"),
        "comment?identifier=garden&topic=t2&comment=c1" to listOf("CoterieDetailActivity"),
        "punch/subject?identifier=pond&activity=a1&subject=s1" to listOf("DailySubjectActivity"),
        "punch/subject/detail?identifier=pond&activity=gone&subject=s1" to listOf("NewHomeActivity"),
        "topic/edit?identifier=garden&topic=t1" to listOf("NewEditorActivity:TOPIC_EDITOR"),
        "topic/edit?identifier=pond&topic=t12" to listOf("NewEditorActivity:PUNCH_EDITOR"),
    ))

    /** A visitor gets the space's preview, and what the space lets visitors see. */
    @Test
    fun aVisitorsLinkOpensThePreviewFirst() = openAll(mapOf(
        "topic?identifier=river&topic=t4" to listOf("CoterieDetailActivity", "NewCoteriePreviewActivity"),
        "lives?identifier=river" to listOf("LiveListActivity", "NewCoteriePreviewActivity"),
        "goods?identifier=river&goods=g1" to listOf("NavigationHostActivity", "NewCoteriePreviewActivity"),
        "join_apply?identifier=river&id=ap1" to listOf("ApplyDetailActivity", "NewCoteriePreviewActivity"),
    ))

    /** A space that shows visitors nothing: its lives' link gives the preview, where they can join, once. */
    @Test
    fun aVisitorsLinkToAClosedSpaceOpensThePreviewOnce() {
        // The studio space's "preview" property is set to the string "null" under the store's
        // lock, since the server reads the store too.
        synchronized(LocalServer.store) { LocalServer.store.spaces["studio"]!!.addProperty("preview", "null") }
        openAll(mapOf("lives?identifier=studio" to listOf("NewCoteriePreviewActivity")))
    }
}
