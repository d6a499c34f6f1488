package com.renrorel.coterie.widget.card

import com.renrorel.coterie.ui.tap
import android.text.Spanned
import android.widget.TextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.started
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.utils.PartitionClickSpan
import com.renrorel.coterie.widget.card.CardScreens.feed
import com.renrorel.coterie.widget.card.CardScreens.inRow
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What a topic card's own parts show and do in a space's feed: its type's parts, its area label, the
 * highlighter's avatar, the tip button of one's own topic. */
@RunWith(RobolectricTestRunner::class)
class CardActionsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private fun opened(from: android.app.Activity, screen: String) =
        waitFor("the $screen") { started(from)?.component?.className?.endsWith(screen) == true }

    /** A topic card shows no check-in's parts, and a check-in's card no goods or update notice: each part lies in the
     * container TopicCardHolder shows for the card's type (layout_view_coterie_feed). */
    @Test
    fun eachCardShowsItsOwnTypesParts() {
        val home = feed("pond", "Frogs are back")
        val topic = AppScreens.texts(CardScreens.rowOf(home, "Frogs are back")!!)
        val checkIn = AppScreens.texts(CardScreens.rowOf(home, "Old pond log")!!)
        assertFalse(home.getString(R.string.punch_calendar) in topic)
        assertTrue(home.getString(R.string.punch_calendar) in checkIn)
        assertFalse(home.getString(R.string.goods_buy) in checkIn || "Update the app to see this content" in checkIn)
    }

    /** The area label opens the area's feed once the member's view of it is allowed (AreaSelectListener). */
    @Test
    fun theAreaLabelOpensTheAreasFeed() {
        val home = feed("garden", "Tomatoes in May")
        waitFor("Mia's member record") { CoterieStore.getCoterie("garden")?.me != null }
        val labels = inRow(home, "Tomatoes in May", R.id.labelGroup) as TextView
        (labels.text as Spanned).let { it.getSpans(0, it.length, PartitionClickSpan::class.java) }.single().onClick(labels)
        opened(home, "AreaFeedActivity")
    }

    /** A highlighted check-in note's avatar opens the highlighter's profile (ProfileClickListener). */
    @Test
    fun theHighlightersAvatarOpensTheirProfile() {
        AppScreens.post("token-mia", "v2/pond/check_in_notes/t20/highlight", "{}")
        val home = feed("pond", "Three frogs today")
        waitFor("the highlight") { inRow(home, "Three frogs today", R.id.avatarLayout).hasOnClickListeners() }
        inRow(home, "Three frogs today", R.id.avatarLayout).tap()
        opened(home, "ProfileActivity")
    }

    /** One's own topic takes no tip: its tip button says so (SupportClickListener). */
    @Test
    fun aTipOnOnesOwnTopicIsRefused() {
        val home = feed("pond", "Pond rules")
        // the card knows it is Mia's own once the space's member record is there (a bind before it wires the tip dialog)
        waitFor("the card bound as Mia's") {
            shadowOf(inRow(home, "Pond rules", R.id.tipActionLayout)).onClickListener?.javaClass?.simpleName == "SupportClickListener"
        }
        inRow(home, "Pond rules", R.id.tipActionLayout).tap()
        val refusal = home.getString(R.string.tuo_ta_support_myself)
        // the app's toast slides in inside the top activity's window
        waitFor("the refusal") { AppScreens.shows(home, refusal) }
    }
}
