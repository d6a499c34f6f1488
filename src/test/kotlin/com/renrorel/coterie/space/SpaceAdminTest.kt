package com.renrorel.coterie.space

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.setting.CoterieCoAdminActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoSettingActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieJoinAuditActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieMeNameActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieNameActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.coterie.ui.home.coterie.setting.ExpiredUserListActivity
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.ui.home.coterie.setting.UserSelectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Mia's settings of "garden", which she runs, and its members. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SpaceAdminTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Before
    fun logIn() = SpaceKit.logIn()

    private fun role(user: String) = SpaceKit.store.member("garden", user)?.get("role")?.asString

    private fun string(id: Int) = SpaceKit.app.getString(id)

    @Test
    fun theSettingsListTheAdminsRowsAndOpenTheCoOwners() {
        val settings = SpaceKit.launch { CoterieInfoSettingActivity.start(it, "garden") }
        SpaceKit.expect(settings, string(R.string.setting_co_owner))
        SpaceKit.click(settings, string(R.string.setting_co_owner))
        assertEquals(CoterieCoAdminActivity::class.java.name, SpaceKit.started(settings))
    }

    @Test
    fun renamingTheSpaceSavesTheName() {
        val screen = SpaceKit.launch { CoterieNameActivity.start(it, "garden") }
        screen.findViewById<EditText>(ViewIds.nameEdit).setText("Garden Friends")
        SpaceKit.menu(screen)
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("name").asString == "Garden Friends" })
    }

    @Test
    fun aCoAdminIsPickedAmongTheMembers() {
        val admins = SpaceKit.launch { CoterieCoAdminActivity.start(it, "garden") }
        SpaceKit.expect(admins, "Mia")
        admins.findViewById<View>(R.id.set_co_admin).performClick()
        val select = SpaceKit.follow(admins) as UserSelectActivity
        SpaceKit.expect(select, "Leo")
        SpaceKit.click(select, "Leo")
        select.findViewById<View>(R.id.midDesc).performClick()
        SpaceKit.returnResult(select, admins)
        assertTrue(SpaceKit.waitFor { role("u2") == "co_admin" })
    }

    @Test
    fun aCoAdminIsRemovedAfterAsking() {
        SpaceKit.store.member("garden", "u2")!!.addProperty("role", "co_admin")
        val admins = SpaceKit.launch { CoterieCoAdminActivity.start(it, "garden") }
        SpaceKit.expect(admins, "Leo")
        SpaceKit.clickIn(admins, "Leo", R.id.remove)
        SpaceKit.click(admins, string(R.string.yes))
        assertTrue(SpaceKit.waitFor { role("u2") == "member" })
    }

    @Test
    fun theMemberListOpensAMembersProfile() {
        val members = SpaceKit.launch { CoterieUserListActivity.start(it, "garden") }
        SpaceKit.expect(members, "Leo")
        SpaceKit.click(members, "Leo")
        assertEquals("com.renrorel.coterie.ui.common.ProfileActivity", SpaceKit.started(members))
    }

    @Test
    fun theExpiredListHoldsOnlyMembersWhoDidNotRenew() {
        SpaceKit.store.member("garden", "u2")!!.addProperty("expired", true)
        val expired = SpaceKit.launch { ExpiredUserListActivity.start(it, "garden") }
        SpaceKit.expect(expired, "Leo")
        assertFalse(SpaceKit.texts(expired).contains("Mia"))
    }

    @Test
    fun choosingTheJoinRuleSetsIt() {
        val audit = SpaceKit.launch { CoterieJoinAuditActivity.start(it, "garden") }
        audit.findViewById<View>(ViewIds.check).performClick()
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("new_join_mode")?.asString == "permission" })
    }

    @Test
    fun myNameInTheSpaceIsSaved() {
        val screen = SpaceKit.launch { CoterieMeNameActivity.start(it, "garden") }
        screen.findViewById<EditText>(ViewIds.nameEdit).setText("Mia G")
        SpaceKit.menu(screen)
        assertTrue(SpaceKit.waitFor { SpaceKit.store.memberJson("garden", "u1")?.get("nickname")?.asString == "Mia G" })
    }

    @Test
    fun theMembershipPageShowsTheSpacesVipOffer() {
        val detail = SpaceKit.launch { MemberDetailActivity.start(it, "garden") }
        SpaceKit.expect(detail, string(R.string.exclusive))
    }
}
