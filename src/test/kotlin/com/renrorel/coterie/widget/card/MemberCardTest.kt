package com.renrorel.coterie.widget.card

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.view.View
import android.widget.EditText
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.started
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.widget.card.CardScreens.choose
import com.renrorel.coterie.widget.card.CardScreens.confirm
import com.renrorel.coterie.widget.card.CardScreens.dialog
import com.renrorel.coterie.widget.card.CardScreens.feed
import com.renrorel.coterie.widget.card.CardScreens.inRow
import com.renrorel.coterie.widget.card.CardScreens.tap
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A member's card (UserCardViewHolder2) on their profile, opened from their avatar in the pond's
 * feed, where Mia is the admin: its "more" menu and what each entry does. */
@RunWith(RobolectricTestRunner::class)
class MemberCardTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    private val store get() = LocalServer.store

    private fun member(id: String) = store.members["pond"]!![id]

    /** The profile of the author of the row [title], with the menu of its card open. */
    private fun menuOf(title: String, space: String = "pond", ready: () -> Boolean = { true }): ProfileActivity {
        val home = feed(space, title)
        // the row of the space page shown on top (home lays a new page over the last as the space is saved anew)
        fun row() = AppScreens.row(home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single().childFragmentManager.fragments.last().requireView(), title)
        waitFor("the row on top") { row() != null }
        row()!!.findViewById<View>(R.id.avatar).scrolledTo().tap()
        val profile = AppScreens.open(ProfileActivity::class.java, started(home)!!)
        waitFor("the card's permissions") { ProfileActivity.sharedStrings.isNotEmpty() }
        // the card is drawn from the feed's copy of the member (mute cleared), then again from the
        // server's, which also sets the profile's pages: the menu is the second card's
        waitFor("the member from the server") { profile.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter != null }
        waitFor("what the menu needs") { ready() }
        waitFor("the card's more") { profile.findViewById<View>(R.id.moreLayout).run { visibility == View.VISIBLE && hasOnClickListeners() } }
        profile.findViewById<View>(R.id.moreLayout).tap()
        return profile
    }

    /** The card's message button starts a private chat with the member (OnLoginClickListener). */
    @Test
    fun theMessageButtonOpensAPrivateChat() {
        val home = feed("pond", "Frogs are back")
        inRow(home, "Frogs are back", R.id.avatar).tap()
        val profile = AppScreens.open(ProfileActivity::class.java, started(home)!!)
        waitFor("the card's message") { profile.findViewById<View>(R.id.messageLayout).run { isShown && hasOnClickListeners() } }
        profile.findViewById<View>(R.id.messageLayout).tap()
        waitFor("the chat") { started(profile)?.component?.className?.endsWith("ImChatActivity") == true }
    }

    @Test
    fun muteOpensTheBanScreen() {
        val profile = menuOf("Frogs are back")
        choose(profile, profile.getString(R.string.ban_user))
        waitFor("the ban screen") { started(profile)?.component?.className?.endsWith("BanUserActivity") == true }
    }

    @Test
    fun theCheckInCalendarOpensWithTheSpacesActivity() {
        // the calendar entry shows once the profile's fetch of the space's check-in is in
        val profile = menuOf("Frogs are back") { com.renrorel.coterie.CoterieStore.getCoterie("pond")?.check_in_activity == true }
        choose(profile, profile.getString(R.string.look_other_calendar_punch))
        waitFor("the calendar") { started(profile)?.component?.className?.endsWith("PunchCalendarActivity") == true }
    }

    @Test
    fun makeCoAdminChangesTheRole() {
        val profile = menuOf("Frogs are back")
        choose(profile, profile.getString(R.string.set_to_co_admin))
        waitFor("the co-admin") { member("u2")!!.get("role").asString == "co_admin" }
    }

    @Test
    fun removeCoAdminAfterTheQuestion() {
        val profile = menuOf("New pump")
        choose(profile, profile.getString(R.string.cancel_co_admin))
        confirm(profile)
        waitFor("the member role") { member("u4")!!.get("role").asString == "member" }
    }

    @Test
    fun unmuteAfterTheQuestion() {
        val profile = menuOf("New pump")
        choose(profile, profile.getString(R.string.unban_user))
        confirm(profile)
        waitFor("the mute lifted") { member("u4")!!.get("ban_end_ts") == null }
    }

    /** In a free space a removal needs no refund check. */
    @Test
    fun removeFromAFreeSpace() {
        val profile = menuOf("Duckweed")
        choose(profile, profile.getString(R.string.kick_space))
        choose(profile, profile.getString(R.string.kick_1))
        waitFor("Ada removed") { member("u3") == null }
    }

    /** In a paid space a member still within the refund time is refunded, after a question. */
    @Test
    fun removeFromAPaidSpaceAfterTheRefundQuestion() {
        val profile = menuOf("Blue tomato seeds", "market")
        choose(profile, profile.getString(R.string.kick_space))
        choose(profile, profile.getString(R.string.kick_1))
        confirm(profile)
        waitFor("Ada removed") { store.members["market"]!!["u3"] == null }
    }

    @Test
    fun giveMembershipForSomeMonths() {
        val profile = menuOf("Frogs are back")
        choose(profile, profile.getString(R.string.give_vip))
        waitFor("the give dialog") { dialog(profile)?.view?.let { CardScreens.find(it, profile.getString(R.string.confirm)) } != null }
        val sheet = dialog(profile)!!.requireView()
        (sheet as android.view.ViewGroup).let { root -> (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<EditText>().first().setText("2") }
        tap(sheet, profile.getString(R.string.confirm))
        waitFor("Leo's membership") { member("u2")!!.get("is_vip")?.asBoolean == true }
    }
}
