package com.renrorel.coterie.ui.home.coterie.detail

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.loginAsMia
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.draw
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.scrollDown
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.shows
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.feed.LikePeopleActivity
import com.renrorel.coterie.widget.card.CommentCard
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.widget.dialog.AskDialog
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The topic detail (CoterieDetailActivity): the topic with its comments, and what Mia does on them. */
@RunWith(RobolectricTestRunner::class)
class TopicDetailTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private val store get() = LocalServer.store

    private fun openTopic(topicId: String): CoterieDetailActivity {
        loginAsMia()
        val app = RuntimeEnvironment.getApplication()
        CoterieDetailActivity.start(app, "garden", topicId)
        val detail = open(CoterieDetailActivity::class.java, shadowOf(app).nextStartedActivity)
        waitFor("the topic and its comments") { detail.adapter.itemCount > 1 }
        return detail
    }

    /** The row of the comment that holds [text], below the topic card. */
    private fun comment(detail: CoterieDetailActivity, text: String): View {
        scrollDown(detail)
        waitFor("the comment") { row(detail, text) != null }
        return row(detail, text)!!
    }

    /** Types [text] into the open comment box and sends it. */
    private fun send(detail: CoterieDetailActivity, text: String) {
        waitFor("the comment box") { detail.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        val box = (detail.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).requireView()
        box.findViewById<EditText>(R.id.etComInput).setText(text)
        box.findViewById<View>(R.id.goSend).performClick()
    }

    @Test
    fun showsTheTopicWithItsComments() {
        val detail = openTopic("t2")
        assertEquals(CommentCard::class.java, comment(detail, "Mid May here.").let {
            detail.findViewById<RecyclerView>(R.id.recycler_view).getChildViewHolder(it).javaClass
        })
    }

    @Test
    fun theLikersRowOpensTheMembersWhoLikeTheTopic() {
        val detail = openTopic("t2")
        row(detail, "Tomatoes in May")!!.findViewById<View>(R.id.likeLayout).performClick()
        val intent = started(detail)!!
        assertEquals(LikePeopleActivity::class.java.name, intent.component!!.className)
        val likers = open(LikePeopleActivity::class.java, intent)
        waitFor("Mia among the likers") { draw(likers); row(likers, "Mia") != null }
    }

    @Test
    fun likeOnACommentTogglesItOnTheServer() {
        val detail = openTopic("t2")
        val liked = { store.likes["comment:c1"].orEmpty().contains("u1") }
        val before = liked()
        comment(detail, "Mid May here.").findViewById<View>(R.id.likeImageLayout).performClick()
        waitFor("the like to reach the server") { liked() != before }
    }

    @Test
    fun aCommentsRepliesOpenTheCommentDetail() {
        val detail = openTopic("t2")
        comment(detail, "Mid May here.").findViewById<View>(R.id.replyLayout).performClick()
        val intent = started(detail)!!
        assertEquals(CommentDetailActivity::class.java.name, intent.component!!.className)
        val screen = open(CommentDetailActivity::class.java, intent)
        waitFor("the comment, by its author") { shows(screen, "Comment details") && shows(screen, "Mia") }
    }

    @Test
    fun tappingACommentRepliesToIt() {
        val detail = openTopic("t2")
        comment(detail, "Mid May here.").findViewById<View>(R.id.contentLayout).performClick()
        send(detail, "Same here")
        waitFor("the reply on the server") {
            store.comments.any { it.get("comment")?.asString == "c1" && it.get("content")?.asString.orEmpty().contains("Same here") }
        }
    }

    @Test
    fun deletingOwnCommentRemovesIt() {
        store.comments += JsonObject().apply {
            addProperty("id", "c-gone"); addProperty("topic", "t2"); addProperty("user", "u1")
            addProperty("content", "Wrong thread"); addProperty("created_at", 1700100300)
        }
        val detail = openTopic("t2")
        comment(detail, "Wrong thread").findViewById<View>(R.id.delete).performClick()
        waitFor("the question") { detail.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) != null }
        ((detail.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as AskDialog).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the comment gone from the server") { store.comments.none { it.get("id").asString == "c-gone" } }
        waitFor("the comment gone from the list") { row(detail, "Wrong thread") == null }
    }
}
