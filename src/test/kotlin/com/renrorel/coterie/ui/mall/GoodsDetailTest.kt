package com.renrorel.coterie.ui.mall

import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.openGraph
import com.renrorel.coterie.ui.me.MeScreens.shows
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A goods of the garden's mall (GoodsDetailFragment, as CourseNavigator opens it). */
@RunWith(RobolectricTestRunner::class)
class GoodsDetailTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun showsTheGoodsAndHowManyBoughtIt() {
        loginAsMia()
        val screen = openGraph(R.navigation.nav_goods_detail_graph, GoodsDetailArgs("g1", "garden").toBundle())
        waitFor("the goods") { shows(screen, "Clay pot, 12 cm") }
        assertEquals(true, shows(screen, "120"))
    }
}
