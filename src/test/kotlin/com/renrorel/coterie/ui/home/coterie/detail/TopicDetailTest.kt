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

}
