/*
 * Drives the member picker under Robolectric against the local server, which starts once for the
 * class. Each test logs in as Mia, opens AtUserActivity with a Coterie whose identifier is
 * "garden", and waits until the list holds at least four items. The first test scrolls to the last
 * row so that row is laid out, finds Leo's position among the adapter's items and taps his row. It
 * then reads the activity's result code and result intent. The second test types into the search
 * field and polls the adapter's items until only Leo's name is left.
 */
package com.renrorel.coterie.ui.common

import com.renrorel.coterie.ui.tap
import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.me.MeScreens.app
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.open
import com.renrorel.coterie.ui.me.MeScreens
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.utils.IntentKeys
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Picking a member to mention (AtUserActivity, as the editor and the quick comment open it). */
@RunWith(RobolectricTestRunner::class)
class AtUserTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun aPickedMemberGoesBackWhereTheEditorReadsIt() {
        loginAsMia()
        val garden = Coterie().apply { identifier = "garden"; name = "Garden Club" }
        val screen = open(AtUserActivity::class.java, Intent(app, AtUserActivity::class.java).putExtra(IntentKeys.ID_COTERIE, garden))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The items arrive after the screen opens, so the test polls for them; reading the list at
        // once could find it empty.
        waitFor("the members") { list.adapter!!.itemCount >= 4 }
        // Scrolling to the end and then idling lays out the rows down to the last one, so the row
        // found below has a view holder. findViewHolderForAdapterPosition returns null for a row
        // that isn't laid out.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        MeScreens.idle()
        // (a name is drawn into its row only as the row is drawn)
        val leo = (list.adapter as com.werb.library.MoreAdapter).a().indexOfFirst { (it as? UserInfo)?.nickname == "Leo" }
        list.findViewHolderForAdapterPosition(leo)!!.itemView.tap()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The picked member comes back as a serializable UserInfo under resultKey, and Leo's id in
        // the server data is "u2".
        assertEquals("u2", (shadowOf(screen).resultIntent.getSerializableExtra(IntentKeys.Keys.resultKey) as UserInfo).id)
    }

    @Test
    fun aSearchListsTheMembersWhoseNameHoldsIt() {
        loginAsMia()
        val garden = Coterie().apply { identifier = "garden"; name = "Garden Club" }
        val screen = open(AtUserActivity::class.java, Intent(app, AtUserActivity::class.java).putExtra(IntentKeys.ID_COTERIE, garden))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the members") { list.adapter!!.itemCount >= 4 }
        screen.findViewById<android.widget.EditText>(R.id.searchEdit).setText("Le")
        fun names() = (list.adapter as com.werb.library.MoreAdapter).a().mapNotNull { (it as? UserInfo)?.nickname }
        // The test polls rather than asserting at once, because the filtered list replaces the old
        // one only after the text change is handled. The filter "Le" must leave Leo alone in the
        // list.
        waitFor("Leo alone") { names() == listOf("Leo") }
    }
}
