package com.renrorel.coterie.space

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.home.coterie.setting.CoterieCoAdminActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoSettingActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieNameActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity
import com.renrorel.coterie.ui.home.coterie.setting.UserSelectActivity
import com.renrorel.coterie.utils.IntentKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A space's settings and its members, as Mia sees them (admin of "garden", member of "books"). */
@RunWith(RobolectricTestRunner::class)
class SpaceSettingsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Before
    fun logIn() = SpaceKit.logIn()

    private fun string(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun theAdminManagesMembersFromTheSettings() {
        val settings = SpaceKit.open<CoterieInfoSettingActivity>(IntentKeys.identifier to "garden")
        assertTrue(SpaceKit.texts(settings).contains(string(R.string.manage_user)))
        SpaceKit.click(settings, string(R.string.setting_co_owner))
        assertEquals(CoterieCoAdminActivity::class.java.name, SpaceKit.started(settings))
    }

    @Test
    fun aMemberSeesNoMemberManagement() {
        val settings = SpaceKit.open<CoterieInfoSettingActivity>(IntentKeys.identifier to "books")
        assertTrue(SpaceKit.texts(settings).contains(string(R.string.space_setting)))
        assertFalse(SpaceKit.texts(settings).contains(string(R.string.manage_user)))
    }

    @Test
    fun theAdminRenamesTheSpace() {
        val screen = SpaceKit.open<CoterieNameActivity>(IntentKeys.identifier to "garden")
        screen.findViewById<EditText>(R.id.nameEdit).setText("Garden Friends")
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_finish, 0)
        assertTrue(SpaceKit.waitFor { SpaceKit.store.spaces["garden"]!!.get("name").asString == "Garden Friends" })
        assertTrue(SpaceKit.waitFor { screen.isFinishing })
    }

    @Test
    fun theMemberListShowsEveryMember() {
        val list = SpaceKit.open<CoterieUserListActivity>(IntentKeys.keyIdentifier to "garden")
        assertTrue(SpaceKit.waitFor { SpaceKit.texts(list).containsAll(listOf("Mia", "Leo")) })
    }

    @Test
    fun aPickedMemberBecomesCoAdmin() {
        val coAdmins = SpaceKit.open<CoterieCoAdminActivity>(IntentKeys.identifier to "garden")
        assertTrue(SpaceKit.waitFor { coAdmins.findViewById<android.view.View>(R.id.set_co_admin) != null })
        coAdmins.findViewById<android.view.View>(R.id.set_co_admin).performClick()
        val pick = shadowOf(coAdmins).nextStartedActivityForResult
        assertEquals(UserSelectActivity::class.java.name, pick.intent.component!!.className)
        val select = Robolectric.buildActivity(UserSelectActivity::class.java, pick.intent).setup().get()
        assertTrue(SpaceKit.waitFor { SpaceKit.texts(select).contains("Leo") })
        SpaceKit.click(select, "Leo")
        select.findViewById<android.view.View>(R.id.midDesc).performClick()
        val result = shadowOf(select)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(coAdmins).receiveResult(pick.intent, result.resultCode, result.resultIntent)
        assertTrue(SpaceKit.waitFor { SpaceKit.store.members["garden"]!!["u2"]!!.get("role").asString == "co_admin" })
    }
}
