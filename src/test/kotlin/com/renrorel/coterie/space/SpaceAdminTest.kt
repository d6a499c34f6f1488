package com.renrorel.coterie.space

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.utils.CommonUtils
import com.renrorel.coterie.ui.home.coterie.setting.CoterieCoAdminActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieDescActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoSettingActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieJoinAuditActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieMeAvatarActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieMeNameActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieNameActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.coterie.ui.home.coterie.setting.ExpiredUserListActivity
import com.renrorel.coterie.ui.home.coterie.setting.JoinTypeActivity
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.ui.home.coterie.setting.MyCardActivity
import com.renrorel.coterie.ui.home.coterie.setting.OpenGoodsActivity
import com.renrorel.coterie.ui.home.coterie.setting.PermissionSetActivity
import com.renrorel.coterie.ui.home.coterie.setting.SettingPermissionActivity
import com.renrorel.coterie.ui.home.coterie.setting.UserSelectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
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

    @After
    fun reset() = SpaceKit.reset()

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
        val types = SpaceKit.launch { JoinTypeActivity.start(it, "garden") }
        types.findViewById<View>(R.id.linear_permission).performClick()
        val audit = SpaceKit.follow(types)
        assertEquals(CoterieJoinAuditActivity::class.java, audit.javaClass)
        audit.findViewById<View>(ViewIds.check).performClick()
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("new_join_mode")?.asString == "permission" })
    }

    @Test
    fun aJoinQuestionMakesTheRuleAsk() {
        // the editor's Finish works in a space with a theme colour
        SpaceKit.store.space("garden").add("theme_color", SpaceKit.store.config.getAsJsonArray("theme_colors")[0])
        val screen = SpaceKit.launch { CoterieDescActivity.start(it, "garden", CommonUtils.coterieTextTypeQuestion) }
        screen.findViewById<EditText>(ViewIds.nameEdit).setText("What do you grow?")
        screen.findViewById<View>(R.id.midDesc).performClick()
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("new_join_mode")?.asString == "question" })
        assertEquals("What do you grow?", SpaceKit.store.space("garden").getAsJsonObject("question").get("content").asString)
    }

    @Test
    fun theSpaceIsHandedToAMemberAfterAsking() {
        val select = SpaceKit.launch { UserSelectActivity.start(it, "garden", null, UserSelectActivity.typeAdmin) }
        SpaceKit.expect(select, "Leo")
        SpaceKit.click(select, "Leo")
        select.findViewById<View>(R.id.midDesc).performClick()
        SpaceKit.click(select, "OK")
        assertTrue(SpaceKit.waitFor { role("u2") == "admin" })
        assertEquals("co_admin", role("u1"))
    }

    @Test
    fun myCardEditsMyNameInTheSpace() {
        val card = SpaceKit.launch { MyCardActivity.start(it, "garden") }
        SpaceKit.expect(card, "Mia")
        card.findViewById<View>(R.id.nicknameLayout).performClick()
        val screen = SpaceKit.follow(card)
        assertEquals(CoterieMeNameActivity::class.java, screen.javaClass)
        screen.findViewById<EditText>(ViewIds.nameEdit).setText("Mia G")
        SpaceKit.menu(screen)
        assertTrue(SpaceKit.waitFor { SpaceKit.store.memberJson("garden", "u1")?.get("nickname")?.asString == "Mia G" })
    }

    @Test
    fun myAvatarInTheSpaceIsDeletedAfterAsking() {
        SpaceKit.store.member("garden", "u1")!!.add("avatar", com.google.gson.JsonObject().apply { addProperty("url", "http://127.0.0.1/mia-garden.png") })
        val screen = SpaceKit.launch { CoterieMeAvatarActivity.launch(it, "garden") }
        SpaceKit.menu(screen)
        SpaceKit.click(screen, string(R.string.delete_this_avatar))
        SpaceKit.click(screen, "OK")
        assertTrue(SpaceKit.waitFor { SpaceKit.store.member("garden", "u1")?.has("avatar") == false })
    }

    @Test
    fun theSpacesMallIsOpenedAfterAsking() {
        val screen = SpaceKit.launch { OpenGoodsActivity.start(it, "garden") }
        screen.findViewById<View>(R.id.openGoods).performClick()
        SpaceKit.click(screen, "OK")
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("open_good_things")?.asBoolean == true })
        SpaceKit.expect(screen, string(R.string.close_goods_item))
    }

    @Test
    fun thePermissionsOfMembersOpenOneToSet() {
        val permissions = SpaceKit.launch { SettingPermissionActivity.start(it, "garden", "member") }
        SpaceKit.expect(permissions, "create_topic")
        SpaceKit.click(permissions, "create_topic")
        assertEquals(PermissionSetActivity::class.java.name, SpaceKit.started(permissions))
    }

    @Test
    fun theMembershipPageShowsTheSpacesVipOffer() {
        val detail = SpaceKit.launch { MemberDetailActivity.start(it, "garden") }
        SpaceKit.expect(detail, string(R.string.exclusive))
    }
}
