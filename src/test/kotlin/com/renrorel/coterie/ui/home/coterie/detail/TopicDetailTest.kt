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
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.row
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
        waitFor("the topic") { row(detail, "Tomatoes in May") != null }
        return detail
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
        waitFor("the comment") { row(detail, "Mid May here.") != null }
    }

    @Test
    fun likeOnACommentTogglesItOnTheServer() {
        val detail = openTopic("t2")
        waitFor("the comment") { row(detail, "Mid May here.") != null }
        val liked = { store.likes["comment:c1"].orEmpty().contains("u1") }
        val before = liked()
        row(detail, "Mid May here.")!!.findViewById<View>(R.id.likeImageLayout).performClick()
        waitFor("the like to reach the server") { liked() != before }
    }

    @Test
    fun tappingACommentRepliesToIt() {
        val detail = openTopic("t2")
        waitFor("the comment") { row(detail, "Mid May here.") != null }
        row(detail, "Mid May here.")!!.findViewById<View>(R.id.contentLayout).performClick()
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
        waitFor("the comment") { row(detail, "Wrong thread") != null }
        row(detail, "Wrong thread")!!.findViewById<View>(R.id.delete).performClick()
        waitFor("the question") { detail.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) != null }
        ((detail.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as AskDialog).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the comment gone from the server") { store.comments.none { it.get("id").asString == "c-gone" } }
        waitFor("the comment gone from the list") { row(detail, "Wrong thread") == null }
    }
}
