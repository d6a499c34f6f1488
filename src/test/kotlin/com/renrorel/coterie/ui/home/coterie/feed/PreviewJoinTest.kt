/*
 * Exercises the preview screen of a space that user u1 has not joined, in Robolectric against the
 * local server started once for the class. Each test goes through preview(). It logs in, builds
 * home and asks it to open the space. It then takes the preview intent that home started and opens
 * it, waiting until the join button shows the expected label and is clickable. From there, tests
 * check the intents started, the dialogs in the fragment manager, and u1's member and apply
 * records in LocalServer.store.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.loginAsMia
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.open
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.shows
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.texts
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import com.renrorel.coterie.utils.openCoterie
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.PayDialog
import com.renrorel.coterie.widget.dialog.Question
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The preview of a space Mia is not in (NewCoteriePreviewActivity): joining from its join button, its share button. */
@RunWith(RobolectricTestRunner::class)
class PreviewJoinTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /**
     * Reads u1's membership record under the store's lock; null means u1 is not a member of that
     * space.
     */
    private fun member(identifier: String) = synchronized(LocalServer.store) { LocalServer.store.member(identifier, "u1") }

    /** The preview of [identifier] as the app opens a space Mia is not in, its button saying [label]. */
    private fun preview(identifier: String, label: Int): NewCoteriePreviewActivity {
        loginAsMia()
        val home = Robolectric.buildActivity(NewHomeActivity::class.java).setup().get()
        // openCoterie is asked to open a space u1 is not in, so home is expected to start the
        // preview rather than the space itself.
        openCoterie(home, identifier)
        var intent: Intent? = null
        waitFor("the preview") {
            // generateSequence keeps calling started and ends at the first null. firstOrNull stops
            // at the first preview intent, and intents for other activities pulled before it are
            // dropped.
            intent = generateSequence { started(home) }.firstOrNull { it.component?.className == NewCoteriePreviewActivity::class.java.name }
            intent != null
        }
        val preview = open(NewCoteriePreviewActivity::class.java, intent!!)
        val button = preview.findViewById<TextView>(R.id.joinSpace)
        // The label tells the kinds of space apart: join for a free one, apply for one with a
        // question, and the fee hint for a paid one.
        waitFor("the join button") { button.text == preview.getString(label) && button.hasOnClickListeners() }
        return preview
    }

    @Test
    fun aTopicOfTheSpaceAsksToJoinItFromItsCardAndJoins() {
        val preview = preview("river", R.string.join)
        // one of its topics, opened as its cards open it
        CoterieDetailActivity.start(preview, "river", "t4")
        var intent: Intent? = null
        waitFor("the topic to open") {
            intent = generateSequence { started(preview) }.firstOrNull { it.component?.className == CoterieDetailActivity::class.java.name }
            intent != null
        }
        val detail = open(CoterieDetailActivity::class.java, intent!!)
        waitFor("its card") { AppScreens.row(detail.window.decorView, "Morning walk") != null }
        // Liking as a non-member is what brings up the question to join.
        AppScreens.row(detail.window.decorView, "Morning walk")!!.findViewById<View>(R.id.likeImageLayout).scrolledTo().tap()
        // The AskDialog is found under its simple class name as the tag; the cast yields null
        // until it is added.
        val ask = { detail.supportFragmentManager.findFragmentByTag(AskDialog::class.java.simpleName) as? AskDialog }
        waitFor("the question") { ask()?.dialog?.isShowing == true }
        (ask()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // Waits until the server has recorded u1 as a member of the river.
        waitFor("Mia in the river") { member("river") != null }
    }

    @Test
    fun aFreeSpaceIsJoinedAndOpensInHome() {
        val preview = preview("birds", R.string.join)
        preview.findViewById<View>(R.id.joinSpace).tap()
        waitFor("home opening the space") {
            // Passes if any drained intent opens home with a "home_space" extra whose identifier
            // is "birds".
            generateSequence { started(preview) }.any {
                it.component?.className == NewHomeActivity::class.java.name && (it.getSerializableExtra("home_space") as? Coterie)?.identifier == "birds"
            }
        }
        assertTrue(member("birds") != null)
        assertTrue(preview.isFinishing)
    }

    @Test
    fun aSpaceWithAQuestionTakesTheAnswerAsAnApplication() {
        val preview = preview("meadow", R.string.apply)
        preview.findViewById<View>(R.id.joinSpace).tap()
        // Lets queued work run, so the question dialog is added before it is looked up.
        AppScreens.idle()
        // The cast throws if no Question dialog was added, which fails the test at this point.
        val question = preview.supportFragmentManager.findFragmentByTag(Question::class.java.simpleName) as DialogFragment
        assertTrue("Which bird sings at dawn?" in texts(question.requireView()))
        question.requireView().findViewById<EditText>(R.id.labelEdit).setText("The blackbird")
        question.requireView().findViewById<View>(R.id.sure).tap()
        val button = preview.findViewById<TextView>(R.id.joinSpace)
        // The button's text switches to apply_succeed once the application is accepted.
        waitFor("the application sent") { button.text == preview.getString(R.string.apply_succeed) }
        // single throws unless the store holds exactly one application for the meadow.
        val apply = synchronized(LocalServer.store) { LocalServer.store.applies.single { it.get("identifier").asString == "meadow" } }
        assertEquals("u1", apply.get("user").asString)
        assertEquals("The blackbird", apply.get("content").asString)
        // An application alone does not make u1 a member.
        assertNull(member("meadow"))
    }

    @Test
    fun aPaidSpaceAsksForTheFeeAndStaysUnpaid() {
        val preview = preview("orchard", R.string.join_space_money_ts_hint)
        preview.findViewById<View>(R.id.joinSpace).tap()
        AppScreens.idle()
        // The PayDialog is found under the "payDialog" tag; its price must be 20.
        val pay = preview.supportFragmentManager.findFragmentByTag("payDialog") as PayDialog
        assertEquals(20, pay.payInfo.price)
        // A depth-first search for the TextView whose text equals the pay_dialog_pay string.
        fun find(v: View): View? = if (v is TextView && v.text == preview.getString(R.string.pay_dialog_pay)) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(pay.requireView())!!.tap()
        // the payment stand-in answers unpaid: the server's refusal is shown and Mia stays out
        waitFor("the refusal") { shows(preview, "The payment was not made") }
        // After the refusal there is still no membership record for the orchard.
        assertNull(member("orchard"))
    }

    @Test
    fun theShareButtonOpensTheShareSheet() {
        val preview = preview("orchard", R.string.join_space_money_ts_hint)
        preview.findViewById<View>(R.id.action_share).tap()
        // The sheet is recognised by the type of the latest dialog and by whether it is showing.
        waitFor("the share sheet") { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? com.renrorel.coterie.widget.ShareTopicDialog)?.isShowing == true }
    }
}
