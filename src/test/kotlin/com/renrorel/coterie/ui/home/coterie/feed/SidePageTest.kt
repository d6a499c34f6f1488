package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.ui.scrolledTo
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.loginAsMia
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.started
import com.renrorel.coterie.ui.home.coterie.SpaceScreens.waitFor
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.ShareTopicDialog
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.widget.card.SettingVipViewHolder
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The space's side page (CoterieSettingFragment, home's drawer): its membership row, its more menu's report, leave and dissolve. */
@RunWith(RobolectricTestRunner::class)
class SidePageTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    // a late answer of a test (a report's "Reported, thank you") shows its toast over the next test's login screen, where a tap lands on it
    @org.junit.After
    fun settle() = LocalServer.settle()

    /** Opens [identifier] in home, then its side page; gives home and the page. */
    private fun sidePage(identifier: String, name: String): Pair<NewHomeActivity, Fragment> {
        loginAsMia()
        val controller = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        val home = controller.get()
        // home shows Mia's first space, then the one she opens
        waitFor("the first space") { home.currentIdentifier().isNotEmpty() }
        NewHomeActivity.openSpace(home, Coterie().apply { this.identifier = identifier; this.name = name })
        controller.newIntent(started(home))
        return home to showSidePage(home, identifier)
    }

    /** Taps the side page's button on [identifier]'s feed in home (the drawer slides in); gives the page. */
    private fun showSidePage(home: NewHomeActivity, identifier: String): Fragment {
        val wrap = home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.fragments.single()
        fun space() = wrap.childFragmentManager.fragments.lastOrNull { (it.arguments?.getSerializable("coterie") as? Coterie)?.identifier == identifier }
        waitFor("the side page's button") { space()?.view?.findViewById<View>(R.id.action_back)?.hasOnClickListeners() == true }
        // the page shown once the space has loaded (opening the space shown first stacks a page over it)
        LocalServer.settle()
        space()!!.requireView().findViewById<View>(R.id.action_back).tap()
        AppScreens.frames(home)
        return home.supportFragmentManager.findFragmentById(R.id.homeDrawerPage)!!
    }

    /** Taps [row] of the side page's more menu of [identifier] and confirms it. */
    private fun confirmFromMenu(identifier: String, name: String, row: String) {
        tapInMenu(identifier, name, row)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
    }

    /** Taps [row] of the side page's more menu of [identifier]; gives the page. */
    private fun tapInMenu(identifier: String, name: String, row: String): Fragment {
        val page = sidePage(identifier, name).second
        LocalServer.settle() // each load of the space makes its menu anew
        val toolbar = page.requireView().findViewById<Toolbar>(R.id.toolbar)
        var menu: DialogFragment? = null
        waitFor("the space's menu") {
            if (toolbar.menu.findItem(R.id.action_more) != null) toolbar.menu.performIdentifierAction(R.id.action_more, 0)
            AppScreens.idle()
            menu = page.childFragmentManager.findFragmentByTag("settingDialog") as? DialogFragment
            menu?.view?.let { AppScreens.row(it, row) } != null
        }
        AppScreens.row(menu!!.requireView(), row)!!.tap()
        AppScreens.idle()
        return page
    }

    @Test
    fun theShareSheetCopiesTheSpacesLinkAndOpensItsCode() {
        val (home, page) = sidePage("garden", "Garden Club")
        /** Taps the share row, then the sheet's target [label]. */
        fun share(label: Int) {
            var tries = 0
            waitFor("the share sheet") {
                if (tries++ % 10 == 0) AppScreens.row(page.requireView(), home.getString(R.string.share_space))?.findViewById<View>(R.id.share)?.tap()
                (ShadowDialog.getLatestDialog() as? ShareTopicDialog)?.isShowing == true
            }
            val sheet = ShadowDialog.getLatestDialog() as ShareTopicDialog
            listOf(ViewIds.recyclerView, ViewIds.recyclerView2).map { sheet.findViewById<RecyclerView>(it) }
                .flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }.first { home.getString(label) in AppScreens.texts(it) }.tap()
        }
        share(R.string.copy_link)
        val clipboard = home.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals(LocalServer.store.base + "/spaces/garden", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
        share(R.string.qr_code)
        waitFor("the space's code") { started(home)?.component?.className == CoterieQRCodeShareActivity::class.java.name }
    }

    /** After a switch from the drawer (Reading Circle, then Garden Club) the side page's rows act on the space shown:
     * MoreAdapter.e() drops the rows' types made with the space before. */
    @Test
    fun theSettingsRowOpensTheSettingsOfTheSpaceShown() {
        val home = sidePage("books", "Reading Circle").first
        AppScreens.row(home.findViewById(R.id.homeSpaceList), "Garden Club")!!.tap()
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, started(home))
        AppScreens.frames(home) // the drawer slides shut
        val page = showSidePage(home, "garden")
        waitFor("the settings row") { AppScreens.row(page.requireView(), home.getString(R.string.space_setting)) != null }
        AppScreens.row(page.requireView(), home.getString(R.string.space_setting))!!.scrolledTo().tap()
        val intent = generateSequence { started(home) }.firstOrNull { it.component?.className?.endsWith("CoterieInfoSettingActivity") == true }
        assertEquals("garden", intent!!.getStringExtra(IntentKeys.identifier))
    }

    @Test
    fun aMemberReportsTheSpaceFromTheMenu() {
        val page = tapInMenu("books", "Reading Circle", "Report Reading Circle")
        val reasons = page.childFragmentManager.fragments.filterIsInstance<ListDialog>().last { it.isAdded }.requireView()
        AppScreens.row(reasons, page.getString(R.string.report_2))!!.tap()
        waitFor("the report") { synchronized(LocalServer.store) { LocalServer.store.reports.any { it.get("kind")?.asString == "space" } } }
        val report = synchronized(LocalServer.store) { LocalServer.store.reports.last { it.get("kind")?.asString == "space" } }
        assertEquals("books", report.get("identifier")?.asString)
        assertEquals(20, report.get("flag")?.asInt)
    }

    @Test
    fun theMembershipRowOpensTheSpacesMembershipPage() {
        val (home, page) = sidePage("garden", "Garden Club")
        val list = page.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        var row: View? = null
        var tries = 0
        waitFor("the membership row") {
            // the card goes in only once the page has its rows; a later load of the space puts it in
            if (++tries % 30 == 0) com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { list.getChildViewHolder(it) is SettingVipViewHolder }
            row?.hasOnClickListeners() == true
        }
        // the card is taller than the page's list: its member name, scrolled to, is tapped
        row!!.findViewById<View>(R.id.member).scrolledTo().tap()
        val intent = generateSequence { started(home) }.firstOrNull { it.component?.className == MemberDetailActivity::class.java.name }
        assertEquals("garden", intent!!.getStringExtra(IntentKeys.Keys.identifierKey))
    }

    @Test
    fun aMemberLeavesTheSpace() {
        // Mia joined the river (the report is made in the books)
        synchronized(LocalServer.store) {
            LocalServer.store.members["river"]!!["u1"] = com.google.gson.JsonParser.parseString(
                """{"user": "u1", "role": "member", "level": 1, "experiences": 0, "created_ts": 1700400000}""").asJsonObject
        }
        confirmFromMenu("river", "River Walkers", "Leave River Walkers")
        waitFor("Mia out of the space") { synchronized(LocalServer.store) { LocalServer.store.member("river", "u1") == null } }
    }

    @Test
    fun anAdminAloneDissolvesTheSpace() {
        synchronized(LocalServer.store) { LocalServer.store.members["market"]!!.remove("u3") }
        confirmFromMenu("market", "Seed Market", "Dissolve Seed Market")
        waitFor("the space gone") { synchronized(LocalServer.store) { "market" !in LocalServer.store.spaces } }
    }
}
