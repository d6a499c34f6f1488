/*
 * Follows a manager's reply to a join request, from the request list through its detail page to
 * the ReplyDialog, against a local server started once for the class. The test seeds an applicant,
 * logs in as Mia, catches each started intent and opens it as the next screen. It types into the
 * dialog and confirms, then reads the request back from the server's store to see that the reply
 * arrived.
 */
package com.renrorel.coterie.widget

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.renrorel.coterie.R
import com.renrorel.coterie.server.string
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.idle
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.row
import com.renrorel.coterie.ui.AppScreens.started
import com.renrorel.coterie.ui.AppScreens.store
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.notify.ApplyDetailActivity
import com.renrorel.coterie.ui.notify.JoinRequestActivity
import com.renrorel.coterie.utils.IntentKeys
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A manager's reply to a join request (ReplyDialog), from the request's page. */
@RunWith(RobolectricTestRunner::class)
class ReplyDialogTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun aReplyTypedInTheDialogReachesTheApplicant() {
        // Bob's request is made with his own token before Mia logs in, so it waits in the garden's
        // list.
        AppScreens.applicant("u-bob", "Bob", "token-bob", "I keep bees")
        // The app is put online first, so the screens load from the local server.
        Launcher.online()
        AppScreens.loginAsMia()
        val requests = open(JoinRequestActivity::class.java,
            Intent(app, JoinRequestActivity::class.java).putExtra(IntentKeys.Keys.getIdentifierKey, "garden"))
        waitFor("Bob's request") { row(requests.window.decorView, "Bob") != null }
        row(requests.window.decorView, "Bob")!!.tap()
        var next: Intent? = null
        // next is overwritten on each poll and the wait ends on the first non-null intent, the one
        // Bob's row started.
        waitFor("the request's page") { next = started(requests); next != null }
        val detail = open(ApplyDetailActivity::class.java, next!!)
        // The reply button appears only once the detail has loaded, so the wait checks that it is
        // shown.
        waitFor("the reply button") { detail.findViewById<android.view.View>(R.id.button)?.isShown == true }
        detail.findViewById<android.view.View>(R.id.button).scrolledTo().tap()
        // idle runs pending main-thread work so the dialog is on screen before it is fetched.
        idle()
        // The newest dialog Robolectric recorded is taken as the reply dialog, cast to AlertDialog
        // for its buttons.
        val reply = ShadowDialog.getLatestDialog() as AlertDialog
        findEdit(reply.window!!.decorView)!!.setText("Welcome soon")
        reply.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // The request's state turning to replied is the sign that the server holds the reply.
        waitFor("the reply") { synchronized(store) { store.applies.last { it.string("user") == "u-bob" }.string("state") == "replied" } }
        // The newest entry of the request's replies array is taken as the reply just sent.
        val sent = synchronized(store) { store.applies.last { it.string("user") == "u-bob" }.getAsJsonArray("replies").last().asJsonObject }
        assertEquals("Welcome soon", sent.string("content"))
    }

    /**
     * Depth-first search for the first EditText under a view, or null if there is none.
     */
    private fun findEdit(view: android.view.View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }
}
