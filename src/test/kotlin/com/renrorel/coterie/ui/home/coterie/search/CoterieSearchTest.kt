/*
 * Tests the search inside the garden space and the label screens it leads to, against a local
 * server that is started once for the class. search logs in as Mia, opens the search activity with
 * the label type and the garden's identifier and types a keyword, and results are then found by
 * polling for rows by their text. openLabelTopics goes one step further: it taps the found label
 * and opens the topics screen from the intent the app started, and three tests build on it to
 * open, like and comment on a topic. The like and comment tests check the server's store, not the
 * screen.
 */
package com.renrorel.coterie.ui.home.coterie.search

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.content.Intent
import android.view.View
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.loginAsMia
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.Param
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search in a space (CoterieSearchActivity, as the space home opens it): labels and topics. */
@RunWith(RobolectricTestRunner::class)
class CoterieSearchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * No search action is sent after setText, so the tests rely on the screen running the search
     * from the typed text alone.
     */
    private fun search(keyword: String): CoterieSearchActivity {
        loginAsMia()
        val app = RuntimeEnvironment.getApplication()
        // The type extra picks the label search, and the identifier puts the search in the garden.
        val intent = Intent(app, CoterieSearchActivity::class.java)
            .putExtra("type", CoterieSearchActivity.labelType).putExtra(Param.IDENTIFIER, "garden")
        val screen = open(CoterieSearchActivity::class.java, intent)
        screen.findViewById<EditText>(R.id.searchEdit).setText(keyword)
        return screen
    }

    @Test
    fun keywordFindsLabelsAndTopicsAndOpensATopic() {
        val screen = search("Tomatoes")
        // The label and the topic results may arrive at different times, so each is waited for
        // separately.
        waitFor("the label found") { row(screen, "Tomatoes") != null }
        // The topic row is matched by its author's name, Leo, not by its title.
        waitFor("the topic found, by its author") { row(screen, "Leo") != null }
        // the topic's row is taller than the list: its author's name, scrolled to, is tapped
        row(screen, "Leo")!!.findViewById<View>(R.id.user).scrolledTo().tap()
        // started(screen) gives the intent the tap launched; the topic's id, t2, must travel in
        // the topic_id extra.
        val intent = started(screen)!!
        assertEquals(CoterieDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("t2", intent.getStringExtra("topic_id"))
    }

    @Test
    fun aKeywordThatFindsNothingSaysSo() {
        val screen = search("Cucumbers")
        // A search with no results still shows a row, the one with the text No results.
        waitFor("the empty notice") { row(screen, "No results") != null }
    }

    /** The topics of the label Tomatoes, as a found label opens them. */
    private fun openLabelTopics(): NormalLabelTopicActivity {
        val screen = search("Tomatoes")
        waitFor("the label found") { row(screen, "Tomatoes") != null }
        row(screen, "Tomatoes")!!.tap()
        val intent = started(screen)!!
        // The class check comes first, so opening the screen from that same intent gives it the
        // extras the search result passed.
        assertEquals(NormalLabelTopicActivity::class.java.name, intent.component!!.className)
        val topics = open(NormalLabelTopicActivity::class.java, intent)
        // The topics screen loads its list itself, so the row Tomatoes in May is polled for.
        waitFor("the label's topic") { row(topics, "Tomatoes in May") != null }
        return topics
    }

    @Test
    fun aFoundLabelOpensItsTopics() {
        openLabelTopics()
    }

    @Test
    fun aLabelsTopicIsLikedFromItsCard() {
        val topics = openLabelTopics()
        // The lambda looks up the like set under the key topic:t2 and checks for Mia's id, u1;
        // with orEmpty a missing key counts as not liked.
        val liked = { LocalServer.store.likes["topic:t2"].orEmpty().contains("u1") }
        // Comparing against the state before, rather than against true, lets the test pass whether
        // the tap likes or unlikes.
        val before = liked()
        row(topics, "Tomatoes in May")!!.findViewById<View>(R.id.likeImageLayout).scrolledTo().tap()
        // The like is sent in the background, so the store is polled until it differs from the
        // state before.
        waitFor("the like to reach the server") { liked() != before }
    }

    @Test
    fun aLabelsTopicWithCommentsOpensWithTheCommentBox() {
        val topics = openLabelTopics()
        // The card's comment button opens the topic itself rather than a comment form on the list.
        row(topics, "Tomatoes in May")!!.findViewById<View>(R.id.commentActionLayout).scrolledTo().tap()
        var intent: Intent? = null
        // The also block keeps the first non-null started intent, because the topic may start only
        // after the tap has returned.
        waitFor("the topic to open") { started(topics)?.also { intent = it } != null }
        val detail = open(CoterieDetailActivity::class.java, intent!!)
        // The lambda looks the dialog up by its tag on every call, since it is added only after
        // the topic screen opens.
        val box = { detail.supportFragmentManager.findFragmentByTag("dialog") as? androidx.fragment.app.DialogFragment }
        waitFor("the comment box") { box()?.view != null }
        box()!!.requireView().findViewById<EditText>(R.id.etComInput).setText("Planting on Sunday")
        box()!!.requireView().findViewById<View>(R.id.goSend).tap()
        waitFor("the comment on the topic") {
            // The stored comment must belong to t2, have no comment field and contain the typed
            // text.
            synchronized(LocalServer.store) { LocalServer.store.comments.any { it.get("topic")?.asString == "t2" && it.get("comment") == null && it.get("content")?.asString.orEmpty().contains("Planting on Sunday") } }
        }
    }

    @Test
    fun theLabelSearchFindsLabelsAsTheKeywordChanges() {
        // The label search is opened directly, with the garden passed in IntentKeys.IDENTIFIER
        // where search uses Param.IDENTIFIER.
        loginAsMia()
        val app = RuntimeEnvironment.getApplication()
        val screen = open(LabelSearchActivity::class.java, Intent(app, LabelSearchActivity::class.java)
            .putExtra(IntentKeys.IDENTIFIER, "garden"))
        // Part of a word, Quest, must be enough to find the label Questions.
        screen.findViewById<EditText>(R.id.searchEdit).setText("Quest")
        waitFor("the label found") { row(screen, "Questions") != null }
        row(screen, "Questions")!!.tap()
        // Only the class of the started screen is checked.
        assertEquals(NormalLabelTopicActivity::class.java.name, started(screen)!!.component!!.className)
    }
}
