/*
 * Robolectric UI tests of a space's admin screens, run as user u1 over spaces "garden", "pond" and
 * "market", whose state lives as JSON in SpaceKit.store. Each test opens a settings screen, drives
 * it with taps, typed text, menus, touch gestures and dialogs, and asserts on the stored space,
 * its members or its labels. Several tests change the store after a screen has loaded, so the
 * server refuses the request that follows. Those tests then check the screen's answer to the
 * refusal: a loading or refresh indicator taken away, or a dialog's text. Shared helpers set up
 * the larger cases: extra members for paging, a swipe that asks for the next page, a picked and
 * cropped icon, a typed fee, and a member's admin menu.
 */
package com.renrorel.coterie.space

import com.renrorel.coterie.ui.tap
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoDetailActivity
import com.renrorel.coterie.ui.home.coterie.setting.NewCoterieDescActivity
import com.renrorel.coterie.ui.login.CropImageActivity
import com.renrorel.coterie.utils.Param
import org.robolectric.Shadows.shadowOf
import java.io.File
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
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
import com.renrorel.coterie.ui.home.coterie.setting.JoinWayActivity
import com.renrorel.coterie.ui.home.coterie.setting.CostDurationActivity
import com.renrorel.coterie.ui.home.coterie.setting.LabelRoleActivity
import com.renrorel.coterie.ui.home.coterie.setting.LabelSetActivity
import com.renrorel.coterie.ui.home.coterie.setting.SettingJoinPreviewActivity
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.widget.dialog.AskDialog
import androidx.fragment.app.DialogFragment
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.ui.home.coterie.setting.MyCardActivity
import com.renrorel.coterie.ui.home.coterie.setting.OpenGoodsActivity
import com.renrorel.coterie.ui.home.coterie.setting.PermissionSetActivity
import com.renrorel.coterie.ui.home.coterie.setting.SettingPermissionActivity
import com.renrorel.coterie.ui.home.coterie.setting.UserSelectActivity
import com.renrorel.coterie.ui.notify.JoinRequestActivity
import com.renrorel.coterie.ui.home.coterie.SpaceScreens
import com.renrorel.coterie.widget.dialog.DSLEditDialog
import com.renrorel.coterie.ui.AppScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Mia's settings of "garden", which she runs, and its members. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SpaceAdminTest : SpaceCase() {
    /**
     * Reads a garden member's role string. Returns null when the user is not a member or has no
     * role.
     */
    private fun role(user: String) = SpaceKit.store.member("garden", user)?.get("role")?.asString

    private fun string(id: Int) = SpaceKit.app.getString(id)

    @Test
    fun theSettingsListTheAdminsRowsAndOpenTheCoOwners() {
        val settings = SpaceKit.launch { CoterieInfoSettingActivity.start(it, "garden") }
        SpaceKit.expect(settings, string(R.string.setting_co_owner))
        SpaceKit.click(settings, string(R.string.setting_co_owner))
        // SpaceKit.started gives the class name of the activity the click started.
        assertEquals(CoterieCoAdminActivity::class.java.name, SpaceKit.started(settings))
    }

    @Test
    fun renamingTheSpaceSavesTheName() {
        val screen = SpaceKit.launch { CoterieNameActivity.start(it, "garden") }
        screen.findViewById<EditText>(ViewIds.nameEdit).setText("Garden Friends")
        // The name is saved through the screen's menu action. The save then shows up in the
        // space's stored name.
        SpaceKit.menu(screen)
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("name").asString == "Garden Friends" })
    }

    @Test
    fun aCoAdminPickedAmongTheMembersJoinsTheOthers() {
        // pond: Bo is a co-admin already
        val admins = SpaceKit.launch { CoterieCoAdminActivity.start(it, "pond") }
        SpaceKit.expect(admins, "Bo")
        admins.findViewById<View>(R.id.set_co_admin).tap()
        // The picker is cast so a wrong screen fails at once with ClassCastException.
        val select = SpaceKit.follow(admins) as UserSelectActivity
        SpaceKit.expect(select, "Leo")
        SpaceKit.click(select, "Leo")
        select.findViewById<View>(R.id.midDesc).tap()
        // returnResult hands the picker's result back to the co-admin screen, which then sends the
        // change.
        SpaceKit.returnResult(select, admins)
        assertTrue(SpaceKit.waitFor { SpaceKit.store.member("pond", "u2")?.get("role")?.asString == "co_admin" })
        // u4 is still co_admin, so adding a co-admin keeps the existing ones.
        assertEquals("co_admin", SpaceKit.store.member("pond", "u4")?.get("role")?.asString)
    }

    @Test
    fun aCoAdminIsRemovedAfterAsking() {
        // Makes u2 a co-admin in the store before the screen loads its list.
        SpaceKit.store.member("garden", "u2")!!.addProperty("role", "co_admin")
        val admins = SpaceKit.launch { CoterieCoAdminActivity.start(it, "garden") }
        SpaceKit.expect(admins, "Leo")
        SpaceKit.clickIn(admins, "Leo", R.id.remove)
        SpaceKit.click(admins, string(R.string.yes))
        // Removing a co-admin leaves the user in the space with role "member".
        assertTrue(SpaceKit.waitFor { role("u2") == "member" })
    }

    @Test
    fun aFailedRemovalOfACoAdminTakesTheLoadingAway() {
        SpaceKit.store.member("garden", "u2")!!.addProperty("role", "co_admin")
        // Cast so the test can reach supportFragmentManager for the loading fragment.
        val admins = SpaceKit.launch { CoterieCoAdminActivity.start(it, "garden") } as CoterieCoAdminActivity
        SpaceKit.expect(admins, "Leo")
        // Leo leaves the space meanwhile, so the server refuses to remove him
        synchronized(SpaceKit.store) { SpaceKit.store.members.getValue("garden").remove("u2") }
        SpaceKit.clickIn(admins, "Leo", R.id.remove)
        SpaceKit.click(admins, string(R.string.yes))
        LocalServer.settle()
        // Once the refused request is answered, no fragment tagged "Loading" may remain.
        assertEquals(null, admins.supportFragmentManager.findFragmentByTag("Loading"))
    }

    @Test
    fun theMemberListOpensAMembersProfile() {
        val members = SpaceKit.launch { CoterieUserListActivity.start(it, "garden") }
        SpaceKit.expect(members, "Leo")
        SpaceKit.click(members, "Leo")
        // A member row opens the common profile screen, compared by class name.
        assertEquals("com.renrorel.coterie.ui.common.ProfileActivity", SpaceKit.started(members))
    }

    @Test
    fun aFailedMemberListTakesTheRefreshAway() {
        // garden is deleted meanwhile, so the server refuses its member list
        synchronized(SpaceKit.store) { SpaceKit.store.spaces.remove("garden") }
        // The list is launched after the space is gone, so its first load is refused.
        val members = SpaceKit.launch { CoterieUserListActivity.start(it, "garden") }
        LocalServer.settle()
        // After the server answers, the refresh spinner must be off.
        assertFalse(members.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing)
    }

    @Test
    fun theMemberListLeadsAManagerToTheApplications() {
        // Adds a pending application from u3 to garden to the store's applies list, so the member
        // list has a request to lead to.
        synchronized(SpaceKit.store) {
            SpaceKit.store.applies += com.google.gson.JsonObject().apply {
                addProperty("id", "ap-ada"); addProperty("identifier", "garden"); addProperty("user", "u3"); addProperty("state", "pending")
            }
        }
        // as the space's member card opens it
        val members = SpaceKit.launch { CoterieUserListActivity.start(it, "garden", canReviewJoinRequests = true) }
        SpaceKit.expect(members, string(R.string.join_space_request))
        SpaceKit.click(members, string(R.string.join_space_request))
        // The join_space_request entry starts JoinRequestActivity.
        assertEquals(JoinRequestActivity::class.java.name, SpaceKit.awaitStarted(members))
    }

    /** [n] more members of "garden", Gardener 1 to [n], after Mia and Leo: a page (25) and more. */
    private fun gardeners(n: Int) = synchronized(SpaceKit.store) {
        // Each gardener gets a user record (id, nickname, token) and a garden member record with
        // role "member". For example, n = 24 plus the two seeded members gives 26, one more than a
        // page of 25.
        for (i in 1..n) {
            SpaceKit.store.users["g$i"] = com.google.gson.JsonObject().apply { addProperty("id", "g$i"); addProperty("nickname", "Gardener $i"); addProperty("token", "token-g$i") }
            SpaceKit.store.members.getValue("garden")["g$i"] = com.google.gson.JsonObject().apply { addProperty("user", "g$i"); addProperty("role", "member") }
        }
    }

    /** The user swipes the screen's list up and holds still before lifting: at its end, the next page is asked for. */
    private fun swipeUp(screen: Activity) {
        val list = screen.findViewById<View>(R.id.recyclerView)
        // The list's position in its window, so the touch coordinates below are in window space.
        val at = IntArray(2).also { list.getLocationInWindow(it) }
        // The swipe runs from three quarters down to one quarter down the list. For example, a
        // list at y = 100 with height 800 is swiped from 700 to 300.
        val from = at[1] + list.height * 3 / 4f
        val to = at[1] + list.height / 4f
        val start = android.os.SystemClock.uptimeMillis()
        fun send(action: Int, y: Float, ms: Long) =
            list.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + ms, action, at[0] + list.width / 2f, y, 0))
        send(android.view.MotionEvent.ACTION_DOWN, from, 0)
        // Ten moves spread evenly over the distance, 20 ms apart, up to 200 ms.
        for (step in 1..10) send(android.view.MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, 20L * step)
        // A last move at the end point at 400 ms and the lift at 500 ms. The still hold before
        // lifting leaves the drag with little speed when it ends.
        send(android.view.MotionEvent.ACTION_MOVE, to, 400)
        send(android.view.MotionEvent.ACTION_UP, to, 500)
        // Lets the server answer the page request the swipe caused.
        LocalServer.settle()
    }

    @Test
    fun theMemberListSearchedAndClearedPagesOnThroughAllMembers() {
        gardeners(24)
        val members = SpaceKit.launch { CoterieUserListActivity.start(it, "garden") }
        SpaceKit.expect(members, "Gardener 1")
        val search = members.findViewById<EditText>(ViewIds.searchEdit)
        // On this screen, typing alone starts the search; no keyboard action is sent.
        search.setText("Le")
        LocalServer.settle()
        // Each poll draws the list and rereads its texts. "Leo" must be shown and no text may
        // contain "Gardener".
        assertTrue(SpaceKit.waitFor { SpaceKit.drawn(members); SpaceKit.texts(members).let { t -> t.contains("Leo") && t.none { "Gardener" in it } } })
        search.setText("")
        SpaceKit.expect(members, "Gardener 1")
        // Three swipes reach the end of the first page, so the next page loads and "Gardener 24"
        // can be found.
        repeat(3) { swipeUp(members) }
        SpaceKit.expect(members, "Gardener 24")
    }

    @Test
    fun theExpiredListHoldsOnlyMembersWhoDidNotRenew() {
        // Only u2 is marked expired. The list must show u2 and not u1.
        SpaceKit.store.member("garden", "u2")!!.addProperty("expired", true)
        val expired = SpaceKit.launch { ExpiredUserListActivity.start(it, "garden") }
        SpaceKit.expect(expired, "Leo")
        assertFalse(SpaceKit.texts(expired).contains("Mia"))
    }

    @Test
    fun choosingTheJoinRuleSetsIt() {
        val types = SpaceKit.launch { JoinTypeActivity.start(it, "garden") }
        // linear_permission opens the join-audit screen, and its check button saves the rule.
        types.findViewById<View>(R.id.linear_permission).tap()
        val audit = SpaceKit.follow(types)
        assertEquals(CoterieJoinAuditActivity::class.java, audit.javaClass)
        audit.findViewById<View>(ViewIds.check).tap()
        // Choosing the audit stores new_join_mode "permission" on the space.
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("new_join_mode")?.asString == "permission" })
    }

    @Test
    fun aJoinQuestionMakesTheRuleAsk() {
        // coterieTextTypeQuestion opens the text screen in its join-question mode.
        val screen = SpaceKit.launch { CoterieDescActivity.start(it, "garden", CommonUtils.coterieTextTypeQuestion) }
        screen.findViewById<EditText>(ViewIds.nameEdit).setText("What do you grow?")
        screen.findViewById<View>(R.id.midDesc).tap()
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.space("garden").get("new_join_mode")?.asString == "question" } })
        // The question's text is stored under question.content, and the join mode becomes
        // "question".
        assertEquals("What do you grow?", SpaceKit.store.space("garden").getAsJsonObject("question").get("content").asString)
    }

    @Test
    fun theSpaceIsHandedToAMemberAfterAsking() {
        // typeAdmin opens the member picker for handing the space over. "OK" confirms in the
        // question it asks.
        val select = SpaceKit.launch { UserSelectActivity.start(it, "garden", null, UserSelectActivity.typeAdmin) }
        SpaceKit.expect(select, "Leo")
        SpaceKit.click(select, "Leo")
        select.findViewById<View>(R.id.midDesc).tap()
        SpaceKit.click(select, "OK")
        // both roles change in one request: they are read between two
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { role("u2") == "admin" } })
        // The previous admin u1 becomes co_admin.
        assertEquals("co_admin", role("u1"))
    }

    @Test
    fun aFailedMemberPickerTakesTheRefreshAway() {
        // garden is deleted meanwhile, so the server refuses its member list
        synchronized(SpaceKit.store) { SpaceKit.store.spaces.remove("garden") }
        // The picker is launched after the space is gone, so its member list is refused.
        val select = SpaceKit.launch { UserSelectActivity.start(it, "garden", null, UserSelectActivity.typeAdmin) }
        LocalServer.settle()
        assertFalse(select.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing)
    }

    @Test
    fun theMemberPickerSearchedAndClearedPagesOnThroughAllMembers() {
        gardeners(24)
        val select = SpaceKit.launch { UserSelectActivity.start(it, "garden", null, UserSelectActivity.typeAdmin) }
        SpaceKit.expect(select, "Gardener 1")
        val search = select.findViewById<EditText>(ViewIds.searchEdit)
        search.setText("Le")
        // Unlike the member list, this picker searches on the keyboard's search action.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        LocalServer.settle()
        assertTrue(SpaceKit.waitFor { SpaceKit.drawn(select); SpaceKit.texts(select).let { t -> t.contains("Leo") && t.none { "Gardener" in it } } })
        search.setText("")
        SpaceKit.expect(select, "Gardener 1")
        // Three swipes page on until the 24th gardener is loaded.
        repeat(3) { swipeUp(select) }
        SpaceKit.expect(select, "Gardener 24")
    }

    @Test
    fun myCardEditsMyNameInTheSpace() {
        val card = SpaceKit.launch { MyCardActivity.start(it, "garden") }
        SpaceKit.expect(card, "Mia")
        // nicknameLayout opens the screen for the user's name in this space.
        card.findViewById<View>(R.id.nicknameLayout).tap()
        val screen = SpaceKit.follow(card)
        assertEquals(CoterieMeNameActivity::class.java, screen.javaClass)
        screen.findViewById<EditText>(ViewIds.nameEdit).setText("Mia G")
        SpaceKit.menu(screen)
        // The name in the space is read through memberJson, not member, and must become "Mia G".
        assertTrue(SpaceKit.waitFor { SpaceKit.store.memberJson("garden", "u1")?.get("nickname")?.asString == "Mia G" })
    }

    @Test
    fun myAvatarInTheSpaceIsDeletedAfterAsking() {
        // Gives u1 a space avatar in the store, so the screen has one to delete.
        SpaceKit.store.member("garden", "u1")!!.add("avatar", com.google.gson.JsonObject().apply { addProperty("url", "http://127.0.0.1/mia-garden.png") })
        val screen = SpaceKit.launch { CoterieMeAvatarActivity.launch(it, "garden") }
        SpaceKit.menu(screen)
        SpaceKit.click(screen, string(R.string.delete_this_avatar))
        SpaceKit.click(screen, "OK")
        // has("avatar") == false also requires the member to still exist, since a missing member
        // gives null.
        assertTrue(SpaceKit.waitFor { SpaceKit.store.member("garden", "u1")?.has("avatar") == false })
    }

    @Test
    fun theSpacesMallIsOpenedAfterAsking() {
        val screen = SpaceKit.launch { OpenGoodsActivity.start(it, "garden") }
        screen.findViewById<View>(R.id.openGoods).tap()
        SpaceKit.click(screen, "OK")
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("open_good_things")?.asBoolean == true })
        // Once the mall is open, the screen offers close_goods_item.
        SpaceKit.expect(screen, string(R.string.close_goods_item))
    }

    @Test
    fun aPermissionOfMembersIsLeftToTheManagers() {
        val permissions = SpaceKit.launch { SettingPermissionActivity.start(it, "garden", "member") }
        // The screen lists the permissions of the "member" role, and "Post topics" opens its
        // setting.
        SpaceKit.expect(permissions, "Post topics")
        SpaceKit.click(permissions, "Post topics")
        val set = SpaceKit.follow(permissions)
        assertEquals(PermissionSetActivity::class.java, set.javaClass)
        SpaceKit.expect(set, "Managers only")
        // midDesc is tapped both before and after "Managers only" is picked; only the stored
        // result is asserted.
        set.findViewById<View>(R.id.midDesc).tap()
        SpaceKit.click(set, "Managers only")
        set.findViewById<View>(R.id.midDesc).tap()
        assertTrue(SpaceKit.waitFor {
            // The choice is stored as create_topic 0 under permission_settings.member.
            SpaceKit.store.space("garden").getAsJsonObject("permission_settings")?.getAsJsonObject("member")?.get("create_topic")?.asInt == 0
        })
    }

    @Test
    fun theMembershipPageShowsTheSpacesVipOffer() {
        val detail = SpaceKit.launch { MemberDetailActivity.start(it, "garden") }
        SpaceKit.expect(detail, string(R.string.exclusive))
    }

    @Test
    fun visitorsAreLetSeeTheWholeSpace() {
        val screen = SpaceKit.launch { SettingJoinPreviewActivity.start(it, "garden") }
        SpaceKit.click(screen, string(R.string.can_preview_all))
        // can_preview_all stores preview "all" on the space.
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("preview")?.asString == "all" })
    }

    @Test
    fun theFeeRunsForAPeriodOnceChosen() {
        val screen = SpaceKit.launch { CostDurationActivity.start(it, "market") }
        screen.findViewById<View>(R.id.relative_fix_time).tap()
        // The period choice is kept in app preferences under AppConfig.costDurationCache. "" is
        // the default when nothing is kept.
        assertEquals("period", LogUtils.getPreference(screen, AppConfig.costDurationCache, ""))
        // info_check1 shows as the period's check mark.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.info_check1).visibility)
    }

    @Test
    fun aPaidSpacesFeeIsSavedForThePeriodChosen() {
        val way = SpaceKit.launch { JoinWayActivity.start(it, "market") }
        SpaceKit.expect(way, string(R.string.pay_mode_title))
        SpaceKit.click(way, string(R.string.pay_mode_title))
        val duration = SpaceKit.follow(way)
        // The period is chosen on the duration screen. The fee is then saved from the join-way
        // screen with midDesc and confirmed with "OK".
        duration.findViewById<View>(R.id.relative_fix_time).tap()
        way.findViewById<View>(R.id.midDesc).tap()
        SpaceKit.click(way, "OK")
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.space("market").getAsJsonObject("membership_fee").get("durationType")?.asString == "period" } })
        // market's fee amount stays "10", so the save changes only the duration type.
        assertEquals("10", SpaceKit.store.space("market").getAsJsonObject("membership_fee").get("amount").asString)
    }

    @Test
    fun theLabelSettingsLetMembersSetLabelsAndOpenALabel() {
        val labels = SpaceKit.launch { LabelSetActivity.start(it, "garden") }
        SpaceKit.expect(labels, "Tomatoes")
        // clickIn taps the switchTab inside the row labelled label_set_allow.
        SpaceKit.clickIn(labels, string(R.string.label_set_allow), ViewIds.switchTab)
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("allow_custom_label")?.asBoolean == true })
        SpaceKit.click(labels, "Tomatoes")
        // Tapping a label opens its role screen, compared by class name.
        assertEquals(LabelRoleActivity::class.java.name, SpaceKit.started(labels))
    }

    @Test
    fun theLabelRequiredSwitchIsEachSpacesOwn() {
        val garden = SpaceKit.launch { LabelSetActivity.start(it, "garden") }
        SpaceKit.expect(garden, string(R.string.label_set_must_choice))
        SpaceKit.clickIn(garden, string(R.string.label_set_must_choice), ViewIds.switchTab)
        // Turning the switch on stores label_required true on garden only.
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("label_required")?.asBoolean == true })
        // Mia runs "pond" too, where no post has to carry a label
        val pond = SpaceKit.launch { LabelSetActivity.start(it, "pond") }
        SpaceKit.expect(pond, string(R.string.label_set_must_choice))
        // pond's switch is read from its own row and must still be off.
        assertFalse(labelRow(pond, string(R.string.label_set_must_choice)).findViewById<androidx.appcompat.widget.SwitchCompat>(ViewIds.switchTab).isChecked)
    }

    private fun gardenLabel(name: String) = synchronized(SpaceKit.store) {
        // Returns garden's stored label with that name, or null when none matches.
        SpaceKit.store.space("garden").getAsJsonArray("labels").map { it.asJsonObject }.firstOrNull { it.get("name").asString == name }
    }

    /** The row of the label settings' list that shows [name]. */
    private fun labelRow(labels: Activity, name: String): View {
        // scrollTo finds the view showing the name; row!! throws if none is found.
        var row: View? = SpaceKit.scrollTo(labels, name)
        // Walks up parents until the next one is the RecyclerView, so the view returned is the
        // whole row.
        while (row!!.parent !is androidx.recyclerview.widget.RecyclerView) row = row.parent as View
        return row
    }

    @Test
    fun anAdminAddsRenamesMovesAndUnpinsTopLabels() {
        val home = SpaceScreens.openGarden()
        // the label row's last chip, the admin's way to the label settings
        val chips = SpaceScreens.feed(home).findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.labelRecycleView)
        // All, Tomatoes, then the settings chip, scrolled to as the row is swiped
        assertTrue(SpaceKit.waitFor { chips.adapter?.itemCount == 3 })
        // The settings chip sits at position 2 and may be off screen, so the row is scrolled
        // before its view holder is awaited.
        chips.scrollToPosition(2)
        assertTrue(SpaceKit.waitFor { chips.findViewHolderForAdapterPosition(2) != null })
        chips.findViewHolderForAdapterPosition(2)!!.itemView.tap()
        // The chip opens the label settings, which list "Tomatoes".
        val labels = SpaceKit.follow(home)
        SpaceKit.expect(labels, "Tomatoes")

        SpaceKit.click(labels, string(R.string.add_top_label))
        val add = SpaceKit.follow(labels)
        // Confirming with an empty name must show add_label_empty and keep the screen open.
        add.findViewById<View>(R.id.confirm).tap()
        SpaceKit.expect(add, string(R.string.add_label_empty))
        add.findViewById<EditText>(R.id.labelName).setText("Seedlings")
        add.findViewById<View>(R.id.confirm).tap()
        assertTrue(SpaceKit.waitFor { add.isFinishing })
        // A label added here is stored with pinned true.
        assertEquals(true, gardenLabel("Seedlings")?.get("pinned")?.asBoolean)
        // The add screen's result goes back to the settings by hand before the new label can show.
        SpaceKit.returnResult(add, labels)
        SpaceKit.expect(labels, "Seedlings")

        // edit switches the list to edit mode. Each row then has edit, delete and drag icons,
        // checked as ImageViews with drawables.
        SpaceKit.click(labels, string(R.string.edit))
        // each label's edit, delete and drag handle show their icons
        assertTrue(listOf(R.id.edit, R.id.delete, R.id.drag).all { (labelRow(labels, "Seedlings").findViewById<View>(it) as? android.widget.ImageView)?.drawable != null })
        SpaceKit.clickIn(labels, "Seedlings", R.id.edit)
        // The rename dialog is the one DSLEditDialog among the fragments; single throws if there
        // are zero or several.
        val rename = (labels as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DSLEditDialog>().single()
        SpaceKit.first<EditText>(rename.dialog!!.window!!.decorView).setText("Seedlings and cuttings")
        SpaceKit.click(labels, string(R.string.confirm))
        assertTrue(SpaceKit.waitFor { gardenLabel("Seedlings and cuttings") != null })
        SpaceKit.expect(labels, "Seedlings and cuttings")

        // dragged by its handle over Tomatoes, the row above it
        val list = labels.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        val row = labelRow(labels, "Seedlings and cuttings")
        val handle = row.findViewById<View>(R.id.drag)
        // The touch point is 2 px inside the handle's top-left corner, in the list's coordinates:
        // the row's offset plus the handle's offset within the row.
        val x = (row.left + handle.left + 2).toFloat()
        val y = (row.top + handle.top + 2).toFloat()
        fun touch(action: Int, dy: Float) = list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y + dy, 0))
        // The drag distance runs from this row's top to 1 px above the Tomatoes row's top, and is
        // negative because that row is above. For example, tops of 300 and 200 give -101.
        val over = (labelRow(labels, "Tomatoes").top - 1 - row.top).toFloat()
        touch(android.view.MotionEvent.ACTION_DOWN, 0f)
        // Moves halfway, then the full distance twice, idling after each move so the list can
        // react before the lift.
        for (dy in listOf(over / 2, over, over)) { touch(android.view.MotionEvent.ACTION_MOVE, dy); AppScreens.idle() }
        touch(android.view.MotionEvent.ACTION_UP, over)
        // The first two stored label names must be "All", then the moved label, with Tomatoes
        // still present.
        assertTrue(SpaceKit.waitFor { gardenLabel("Tomatoes") != null && synchronized(SpaceKit.store) {
            SpaceKit.store.space("garden").getAsJsonArray("labels").map { it.asJsonObject.get("name").asString }.take(2) == listOf("All", "Seedlings and cuttings") } })

        SpaceKit.clickIn(labels, "Tomatoes", R.id.delete)
        SpaceKit.click(labels, "OK")
        // Deleting from this list unpins the label: Tomatoes stays stored with pinned false.
        assertTrue(SpaceKit.waitFor { gardenLabel("Tomatoes")?.get("pinned")?.asBoolean == false })
    }

    @Test
    fun aLabelIsLeftToTheAdmin() {
        val label = Label().apply { id = "l1"; name = "Tomatoes" }
        val screen = SpaceKit.launch { LabelRoleActivity.launch(it, label, "garden") }
        screen.findViewById<View>(ViewIds.admin).tap()
        assertTrue(SpaceKit.waitFor {
            // Choosing admin stores owner "admin" on label l1.
            SpaceKit.store.space("garden").getAsJsonArray("labels").map { it.asJsonObject }.first { it.get("id").asString == "l1" }.get("owner").asString == "admin"
        })
    }

    @Test
    fun theSpacesDescriptionIsRewrittenFromItsPage() {
        val page = SpaceKit.launch { CoterieInfoDetailActivity.start(it, "garden") }
        // The page shows the space's stored name before the description row is clicked.
        SpaceKit.expect(page, "Garden Club")
        SpaceKit.expect(page, string(R.string.space_desc))
        SpaceKit.click(page, string(R.string.space_desc))
        val editor = SpaceKit.follow(page)
        assertEquals(NewCoterieDescActivity::class.java, editor.javaClass)
        val rich = editor.findViewById<KoalaRichEditorView>(R.id.editor)
        // The rich editor loads the stored description before any text is added.
        assertTrue(SpaceKit.waitFor { rich.getDesc() == "Growing things together" })
        // its title bar's one Done, no word of another editor's
        assertEquals(listOf(string(R.string.finish)), AppScreens.texts(editor.window.decorView).filter { it in listOf(string(R.string.finish), "Voice", "Area") })
        rich.insertText(" Bring seeds.")
        assertTrue(SpaceKit.waitFor { editor.findViewById<View>(R.id.publish).isEnabled })
        editor.findViewById<View>(R.id.publish).tap()
        // The stored description is checked as a JSON string containing the added text.
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").get("description").toString().contains("Bring seeds.") })
    }

    /** The page of "garden", loaded, where a new icon is picked and cropped. */
    private fun pickIcon(before: () -> Unit = {}): Activity {
        // Grants read access so the page can open the picked file.
        shadowOf(SpaceKit.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val page = SpaceKit.launch { CoterieInfoDetailActivity.start(it, "garden") }
        SpaceKit.expect(page, "Garden Club")
        // before runs after the page has loaded and before the icon is picked, so store changes
        // made in it hit the upload.
        before()
        val photo = File(SpaceKit.app.cacheDir, "icon.png")
        // Writes an 8x8 PNG to the cache directory, to be returned as the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        page.findViewById<View>(ViewIds.Id.head_img).tap()
        // The head image starts a picker for a result. Its answer is faked with the file's URI.
        val pick = checkNotNull(shadowOf(page).nextStartedActivityForResult) { "no picker" }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The page then starts CropImageActivity for a result, answered with the file's path under
        // Param.FILE_PATH.
        val crop = checkNotNull(shadowOf(page).nextStartedActivityForResult) { "no crop" }
        assertEquals(CropImageActivity::class.java.name, crop.intent.component?.className)
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(Param.FILE_PATH, photo.path))
        return page
    }

    @Test
    fun theSpacesIconIsPickedAndCroppedOnItsPage() {
        pickIcon()
        // The upload stores an icon object with a url on garden.
        assertTrue(SpaceKit.waitFor { SpaceKit.store.space("garden").getAsJsonObject("icon")?.has("url") == true })
    }

    /** The texts of the question or message dialog that [screen] shows, once it shows one. */
    private fun dialog(screen: Activity): List<String> {
        val fm = (screen as androidx.fragment.app.FragmentActivity).supportFragmentManager
        // Finds the AskDialog fragment by its simple class name as tag, and yields its dialog only
        // while it is showing.
        val shown = { (fm.findFragmentByTag(AskDialog::class.java.simpleName) as? DialogFragment)?.dialog?.takeIf { it.isShowing } }
        assertTrue("no dialog", SpaceKit.waitFor { shown() != null })
        // Returns every text in the dialog's window.
        return Launcher.texts(shown()!!.window!!.decorView)
    }

    @Test
    fun theServersRefusalOfTheIconIsShown() {
        // Mia is no longer an admin by the time the icon goes out
        val page = pickIcon { synchronized(SpaceKit.store) { SpaceKit.store.member("garden", "u1")!!.addProperty("role", "member") } }
        assertTrue(dialog(page).any { "change the settings" in it })
        // The refused upload leaves garden with no icon.
        assertFalse(SpaceKit.store.space("garden").has("icon"))
    }

    @Test
    fun theServersRefusalOfMyNameIsShown() {
        val screen = SpaceKit.launch { CoterieMeNameActivity.start(it, "garden") }
        // Mia has left the space by the time the name goes out
        synchronized(SpaceKit.store) { SpaceKit.store.members.getValue("garden").remove("u1") }
        screen.findViewById<EditText>(ViewIds.nameEdit).setText("Mia G")
        SpaceKit.menu(screen)
        assertTrue(dialog(screen).any { "Join the space first" in it })
        // The screen stays open after the refusal.
        assertFalse(screen.isFinishing)
    }

    /** The fee screen of the free "garden", with a fee of 20 typed in and, when [period], chosen to run for a period. */
    private fun feeTyped(period: Boolean): Activity {
        val way = SpaceKit.launch { JoinWayActivity.start(it, "garden") }
        SpaceKit.expect(way, string(R.string.pay_mode_title))
        // inputCost takes the fee as typed text.
        way.findViewById<EditText>(ViewIds.inputCost).setText("20")
        if (period) {
            SpaceKit.click(way, string(R.string.pay_mode_title))
            // The period is picked on the duration screen opened by pay_mode_title.
            SpaceKit.follow(way).findViewById<View>(R.id.relative_fix_time).tap()
        }
        return way
    }

    @Test
    fun aFreeSpaceIsMadePaidAfterAsking() {
        val way = feeTyped(period = true)
        way.findViewById<View>(R.id.midDesc).tap()
        // Saving asks with the confirm_to_pay text first.
        assertTrue(dialog(way).contains(string(R.string.confirm_to_pay)))
        SpaceKit.click(way, "OK")
        // After "OK", garden's kind becomes "pay" with a membership fee amount of "20".
        assertTrue(SpaceKit.waitFor { synchronized(SpaceKit.store) { SpaceKit.store.space("garden").get("kind").asString == "pay" } })
        assertEquals("20", SpaceKit.store.space("garden").getAsJsonObject("membership_fee").get("amount").asString)
    }

    @Test
    fun anUnsavedFeeIsDiscardedAfterAsking() {
        val way = feeTyped(period = false)
        // Going back with an unsaved fee asks with reject_all_change.
        way.onBackPressed()
        assertTrue(dialog(way).contains(string(R.string.reject_all_change)))
        // remove discards the change, closes the screen and leaves garden's kind "free".
        SpaceKit.click(way, string(R.string.remove))
        assertTrue(way.isFinishing)
        assertEquals("free", SpaceKit.store.space("garden").get("kind").asString)
    }

    @Test
    fun aLabelIsLeftToMembersPickedForIt() {
        val label = Label().apply { id = "l1"; name = "Tomatoes" }
        val screen = SpaceKit.launch { LabelRoleActivity.launch(it, label, "garden") }
        // The custom option gets its click listener only after loading, so the tap waits for it.
        assertTrue(SpaceKit.waitFor { screen.findViewById<View>(ViewIds.custom).hasOnClickListeners() })
        screen.findViewById<View>(ViewIds.custom).tap()
        val select = SpaceKit.follow(screen) as UserSelectActivity
        SpaceKit.expect(select, "Leo")
        SpaceKit.click(select, "Leo")
        select.findViewById<View>(R.id.midDesc).tap()
        // The picker's result is handed back by hand. Label l1's stored member_ids must then
        // include u2.
        SpaceKit.returnResult(select, screen)
        assertTrue(SpaceKit.waitFor {
            SpaceKit.store.space("garden").getAsJsonArray("labels").map { it.asJsonObject }.first { it.get("id").asString == "l1" }
                .getAsJsonArray("member_ids")?.toString()?.contains("u2") == true
        })
    }

    /** Leo's profile, opened from the member list, with its menu of what an admin may do. */
    private fun leosMenu(): Activity {
        val members = SpaceKit.launch { CoterieUserListActivity.start(it, "garden") }
        SpaceKit.expect(members, "Leo")
        SpaceKit.click(members, "Leo")
        val profile = SpaceKit.follow(members)
        // The menu button is tapped only once it has a click listener.
        assertTrue(SpaceKit.waitFor { profile.findViewById<View>(R.id.moreLayout)?.hasOnClickListeners() == true })
        // the card is drawn again from the server's copy of Leo (with the profile's pages): the menu is that card's
        assertTrue(SpaceKit.waitFor { profile.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager)?.adapter != null })
        // Opens the admin menu that the following tests pick from.
        profile.findViewById<View>(R.id.moreLayout).tap()
        return profile
    }

    @Test
    fun aMemberIsRemovedFromTheList() {
        val profile = leosMenu()
        SpaceKit.click(profile, string(R.string.kick_space))
        // garden is free: the question says nothing of a fee
        val ask = (profile as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        assertFalse(Launcher.texts(ask.dialog!!.window!!.decorView).any { "paid" in it })
        // kick_1 confirms, and u2 must then be gone from garden's members.
        SpaceKit.click(profile, string(R.string.kick_1))
        assertTrue(SpaceKit.waitFor { SpaceKit.store.member("garden", "u2") == null })
    }

    @Test
    fun aMemberIsBannedFromTheList() {
        val profile = leosMenu()
        SpaceKit.click(profile, string(R.string.ban_user))
        val ban = SpaceKit.follow(profile)
        // The ban screen's option "three" is picked, saved with midDesc and confirmed with "OK".
        ban.findViewById<View>(R.id.three).tap()
        ban.findViewById<View>(R.id.midDesc).tap()
        SpaceKit.click(ban, "OK")
        // A ban stores ban_end_ts on u2's membership.
        assertTrue(SpaceKit.waitFor { SpaceKit.store.member("garden", "u2")?.has("ban_end_ts") == true })
    }
}
