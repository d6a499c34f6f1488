package com.renrorel.coterie.ui.course

import com.renrorel.coterie.ui.tap
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.coterie.NavigationHostActivity
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.model.Coterie
import org.robolectric.Robolectric
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.mall.HomeGoodsFragment
import com.renrorel.coterie.ui.mall.EditGoodsInfoFragment
import android.view.View
import android.widget.EditText
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.row
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.widget.navigation.BottomTabView
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The course and mall tabs that a space with courses or goods adds to the home (CourseFragment,
 * HomeGoodsFragment): their lists, and a row opening its screen. */
@RunWith(RobolectricTestRunner::class)
class SpaceTabsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** The garden with [flag] on, its home on the extra tab; the flag goes off again after [check]. */
    private fun onTab(flag: String, check: (NewHomeActivity) -> Unit) {
        val garden = synchronized(store) { store.spaces.getValue("garden") }
        synchronized(store) { garden.addProperty(flag, true) }
        loginAsMia()
        val controller = Robolectric.buildActivity(NewHomeActivity::class.java).setup()
        try {
            val home = controller.get()
            // the garden opened in home, as a row of the user's spaces opens it
            NewHomeActivity.openSpace(home, Coterie().apply { identifier = "garden"; name = "Garden Club" })
            controller.newIntent(started(home))
            val tabs = home.findViewById<BottomTabView>(R.id.navigationTab)
            waitFor("the extra tab") { tabs.childCount == 5 }
            tabs.getChildAt(4).tap()
            waitFor("the tab's page") { page(home) is CourseFragment || page(home) is HomeGoodsFragment }
            check(home)
        } finally {
            synchronized(store) { garden.remove(flag) }
            // the home leaves the app's event bus, as when the user closes it
            controller.pause().stop().destroy()
        }
    }

    private fun page(home: NewHomeActivity) = home.getNavHostFragment(home.coterieTab)!!.childFragmentManager.primaryNavigationFragment

    /** A pull on the page's list, as the user refreshes it. */
    private fun pull(home: NewHomeActivity) {
        val refresh = page(home)!!.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun theCourseTabListsTheCoursesAndOpensOne() = onTab("course_enabled") { home ->
        pull(home)
        waitFor("the courses") { row(home, "Pruning roses") != null }
        row(home, "Pruning roses")!!.tap()
        val intent = started(home)!!
        assertEquals(NavigationHostActivity::class.java.name, intent.component!!.className)
        assertEquals("c2", CourseDetailFragmentArgs.fromBundle(intent.getBundleExtra("bundle")!!).courseId)
    }

    @Test
    fun theMallTabListsTheGoodsAndOpensOne() = onTab("open_good_things") { home ->
        pull(home)
        waitFor("the goods") { row(home, "Clay pot, 12 cm") != null }
        row(home, "Clay pot, 12 cm")!!.tap()
        val intent = started(home)!!
        assertEquals(R.navigation.nav_goods_detail_graph, intent.getIntExtra("nav_graph", 0))
    }

    @Test
    fun theMallsManagerAddsAGoodsFromTheTab() = onTab("open_good_things") { home ->
        val manage = page(home)!!.requireView().findViewById<View>(R.id.tvManage)
        waitFor("the manage entry") { manage.visibility == View.VISIBLE }
        manage.tap()
        waitFor("the goods form") { page(home) is EditGoodsInfoFragment }
        page(home)!!.requireView().findViewById<EditText>(R.id.goodsTitle).setText("Watering can")
        page(home)!!.requireView().findViewById<View>(R.id.goodsSave).tap()
        waitFor("the new goods in the tab") { page(home) is HomeGoodsFragment && row(home, "Watering can") != null }
        synchronized(store) { assertEquals("garden", store.goods.last().get("identifier").asString); store.goods.removeAt(store.goods.size - 1) }
    }
}
