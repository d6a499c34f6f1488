package com.renrorel.coterie.ui.course

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import org.robolectric.Robolectric
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.mall.HomeGoodsFragment
import com.renrorel.coterie.ui.mall.EditGoodsInfoFragment
import com.renrorel.coterie.ui.mall.GoodsManageFragment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.texts
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The course and mall tabs that a space with courses or goods adds to the home (CourseFragment,
 * HomeGoodsFragment): their lists, a row opening its screen, and the mall's management. */
@RunWith(RobolectricTestRunner::class)
class SpaceTabsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** Taps home's tab titled [title], once the space's state has put it in the bar. */
    private fun tapTab(home: NewHomeActivity, title: String) {
        val tabs = home.findViewById<BottomTabView>(R.id.navigationTab)
        fun tab() = (0 until tabs.childCount).map { tabs.getChildAt(it) as TextView }.firstOrNull { it.text == title }
        waitFor("the tab $title") { tab() != null }
        tab()!!.tap()
    }

    /** The garden with [flag] on, its home on the tab titled [tab]; the flag goes off again after [check]. */
    private fun onTab(flag: String?, tab: Int, check: (NewHomeActivity) -> Unit) {
        val garden = synchronized(store) { store.spaces.getValue("garden") }
        flag?.let { synchronized(store) { garden.addProperty(it, true) } }
        loginAsMia()
        val controller = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        try {
            val home = controller.get()
            // the garden opened in home, as a row of the user's spaces opens it
            NewHomeActivity.openSpace(home, Coterie().apply { identifier = "garden"; name = "Garden Club" })
            controller.newIntent(started(home))
            tapTab(home, home.getString(tab))
            waitFor("the tab's page") { page(home) is HomeGoodsFragment || page(home) is CourseFragment }
            check(home)
        } finally {
            flag?.let { synchronized(store) { garden.remove(it) } }
            // the home leaves the app's event bus, as when the user closes it
            controller.pause().stop().destroy()
        }
    }

    private fun page(home: NewHomeActivity) = home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.primaryNavigationFragment

    @Test
    fun theCourseTabListsTheCoursesWhenFirstOpenedAndOpensOne() = onTab(null, R.string.home_tab_course) { home ->
        // the seed's garden has its courses on: no pull is needed
        waitFor("the courses") { row(home, "Pruning roses") != null }
        row(home, "Pruning roses")!!.tap()
        val intent = started(home)!!
        assertEquals(NavigationHostActivity::class.java.name, intent.component!!.className)
        assertEquals("c2", CourseDetailFragmentArgs.fromBundle(intent.getBundleExtra("bundle")!!).courseId)
    }

    @Test
    fun theMallTabListsTheGoodsWithTheirPriceAndOpensOne() = onTab("open_good_things", R.string.home_tab_goods) { home ->
        // the tab's page is made after the space's state was posted: it loads the goods itself, no pull is needed
        waitFor("the goods") { row(home, "Clay pot, 12 cm") != null }
        assertTrue(texts(row(home, "Clay pot, 12 cm")!!).containsAll(listOf("¥", "8.50")))
        row(home, "Clay pot, 12 cm")!!.tap()
        val intent = started(home)!!
        assertEquals(R.navigation.nav_goods_detail_graph, intent.getIntExtra("nav_graph", 0))
    }

    /** The mall's manage screen, opened from the tab's manage entry, its goods listed. */
    private fun manage(home: NewHomeActivity): View {
        val manage = page(home)!!.requireView().findViewById<View>(R.id.tvManage)
        waitFor("the manage entry") { manage.visibility == View.VISIBLE }
        manage.tap()
        waitFor("the goods to manage") { page(home) is GoodsManageFragment && row(home, "Clay pot, 12 cm") != null }
        return page(home)!!.requireView()
    }

    @Test
    fun theMallsManagerAddsAGoodsFromTheManageScreen() = onTab("open_good_things", R.string.home_tab_goods) { home ->
        manage(home).findViewById<View>(R.id.goodsAdd).tap()
        waitFor("the goods form") { page(home) is EditGoodsInfoFragment }
        page(home)!!.requireView().findViewById<EditText>(R.id.goodsTitle).setText("Watering can")
        page(home)!!.requireView().findViewById<View>(R.id.goodsSave).tap()
        waitFor("the new goods managed") { page(home) is GoodsManageFragment && row(home, "Watering can") != null }
        synchronized(store) { assertEquals("garden", store.goods.last().get("identifier").asString); store.goods.removeAt(store.goods.size - 1) }
    }

    @Test
    fun theMallsManagerTakesSelectedGoodsOffTheShelf() = onTab("open_good_things", R.string.home_tab_goods) { home ->
        val screen = manage(home)
        row(home, "Clay pot, 12 cm")!!.findViewById<View>(R.id.ivGoodsSelect).tap()
        screen.findViewById<View>(R.id.goodsOffShelf).tap()
        val pot = synchronized(store) { store.goods.first { it.get("goodsInfoId").asString == "g1" } }
        try {
            waitFor("the goods off the shelf") { row(home, "Clay pot, 12 cm") == null }
            assertEquals(false, synchronized(store) { pot.get("onShelf").asBoolean })
        } finally {
            synchronized(store) { pot.addProperty("onShelf", true) }
        }
    }

    @Test
    fun anEmptyMallsAddEntryOpensTheGoodsFormInPlaceOfTheManageScreen() {
        val pot = synchronized(store) { store.goods.first { it.get("goodsInfoId").asString == "g1" }.also { it.addProperty("onShelf", false) } }
        try {
            onTab("open_good_things", R.string.home_tab_goods) { home ->
                val add = home.getString(R.string.add_goods)
                waitFor("the add entry") { row(home, add) != null }
                row(home, add)!!.findViewById<View>(R.id.tvOperation).tap()
                waitFor("the goods form") { page(home) is EditGoodsInfoFragment }
                page(home)!!.requireView().findViewById<EditText>(R.id.goodsTitle).setText("Seed tray")
                page(home)!!.requireView().findViewById<View>(R.id.goodsSave).tap()
                waitFor("the new goods in the tab") { page(home) is HomeGoodsFragment && row(home, "Seed tray") != null }
            }
        } finally {
            synchronized(store) { pot.addProperty("onShelf", true); store.goods.removeAll { it.get("title")?.asString == "Seed tray" } }
        }
    }
}
