package com.renrorel.coterie.widget.card

import com.renrorel.coterie.ui.tap
import androidx.navigation.Navigation
import com.google.gson.JsonObject
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.store
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.im.ImChatTest
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rows of the garden's notices in the chat tab (NotificationHolder) and the page each opens. */
@RunWith(RobolectricTestRunner::class)
class ChatTabRowsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** Taps the chat tab's row showing [text]; waits for the page [destination] it navigates to. */
    private fun tapRow(text: String, destination: Int) {
        val home = ImChatTest.homeTab { it.imTab }
        waitFor("the row $text") { AppScreens.row(home.window.decorView, text) != null }
        val row = AppScreens.row(home.window.decorView, text)!!
        val nav = Navigation.findNavController(row)
        row.tap()
        waitFor("the page of $text") { nav.currentDestination?.id == destination }
    }

    /** The space helper's row (uvw_helper) opens its notices (NotifyTitleClickListener). */
    @Test
    fun theHelpersRowOpensItsNotices() = tapRow("Garden helper", R.id.NotifyFragment)

    /** The notification helper's row opens its notices (NotifyHelperClickListener). */
    @Test
    fun theNotificationHelpersRowOpensItsNotices() {
        synchronized(store) {
            store.notices += JsonObject().apply {
                addProperty("identifier", "garden"); addProperty("producerType", "notification_helper")
                addProperty("title", "Reminders"); addProperty("content", "Water the seedlings"); addProperty("createTime", 1700000100000)
            }
        }
        tapRow("Reminders", R.id.NotifyFragment)
    }

    /** A pending request to join shows the requests row under its title, which opens their list (JoinApplyListClickListener). */
    @Test
    fun theJoinRequestsRowOpensTheirList() {
        synchronized(store) {
            store.users["u-kim"] = JsonObject().apply { addProperty("id", "u-kim"); addProperty("nickname", "Kim"); addProperty("token", "token-kim") }
        }
        AppScreens.post("token-kim", "v4/spaces/add_apply_join", """{"identifier": "garden", "content": "I grow peas"}""")
        tapRow("Join requests", R.id.JoinSpaceApplyListFragment)
    }
}
