package com.renrorel.coterie.ui.notify

import android.content.Intent
import com.google.gson.JsonObject
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.server.string
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.store
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notification tab of home and the join requests of a space. */
@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun aManagerApprovesAJoinRequest() {
        synchronized(store) {
            store.users["u-ann"] = JsonObject().apply {
                addProperty("id", "u-ann"); addProperty("nickname", "Ann"); addProperty("token", "token-ann")
            }
        }
        AppScreens.post("token-ann", "v4/spaces/add_apply_join", """{"identifier": "garden", "content": "I grow herbs"}""")
        AppScreens.loginAsMia()
        val requests = AppScreens.open(JoinRequestActivity::class.java,
            Intent(app, JoinRequestActivity::class.java).putExtra(IntentKeys.Keys.getIdentifierKey, "garden"))
        AppScreens.waitFor("Ann's request") { AppScreens.row(requests.window.decorView, "Ann") != null }
        AppScreens.row(requests.window.decorView, "Ann")!!.findViewById<android.view.View>(R.id.applyLayout).performClick()

        AppScreens.waitFor("Ann in the garden") { synchronized(store) { store.member("garden", "u-ann") != null } }
        assertEquals("approved", synchronized(store) { store.applies.last { it.string("user") == "u-ann" }.string("state") })
    }
}
