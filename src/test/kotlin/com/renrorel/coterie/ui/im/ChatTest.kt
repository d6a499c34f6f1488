package com.renrorel.coterie.ui.im

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.model.Team
import com.netease.nimlib.sdk.team.model.TeamMember
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat tab of home: the space's chats and notices, and a group chat opened from it. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Before
    fun team() {
        // the IM service holds the seed's chat of the garden with Mia in it
        NIMClient.getService(TeamService::class.java).saveTeam(
            Team("team-chat1", "Seed swap", extension = """{"type":"group","identifier":"garden"}"""),
            listOf(TeamMember("team-chat1", "u1")))
    }

    private fun chatTab(): NewHomeActivity {
        AppScreens.loginAsMia()
        val home = AppScreens.open(NewHomeActivity::class.java, Intent(AppScreens.app, NewHomeActivity::class.java))
        home.findViewById<BottomTabView>(R.id.navigationTab).getChildAt(home.imTab).performClick()
        AppScreens.idle()
        return home
    }

    @Test
    fun theChatListShowsTheSpaceChatsAndNotices() {
        val home = chatTab()
        AppScreens.waitFor("the chat list") { AppScreens.shows(home, "Seed swap") && AppScreens.shows(home, "Garden helper") }
    }

    @Test
    fun aMessageSentInAGroupChatShowsInIt() {
        val home = chatTab()
        AppScreens.waitFor("the chat's row") { AppScreens.row(home.window.decorView, "Seed swap") != null }
        AppScreens.row(home.window.decorView, "Seed swap")!!.performClick()
        AppScreens.idle()
        val chat = AppScreens.open(ImChatActivity::class.java, AppScreens.started(home)!!)
        assertEquals("Seed swap", chat.findViewById<TextView>(R.id.midTitle).text.toString())

        chat.findViewById<EditText>(R.id.comment_content).setText("Who has basil seeds?")
        chat.findViewById<View>(R.id.send_comment).performClick()
        AppScreens.waitFor("the message in the chat") { AppScreens.row(chat.window.decorView, "Who has basil seeds?") != null }
        assertEquals("", chat.findViewById<EditText>(R.id.comment_content).text.toString())
    }
}
