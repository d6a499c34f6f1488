/*
 * Opens the goods detail screen through its navigation graph for goods g1 of the garden, logged in
 * as Mia. One test checks what the page shows, one checks the buy button, and one checks the share
 * sheet. The last two first load the garden into CoterieStore through openGoods. Both change g1 or
 * the garden in the server's store, and their finally blocks undo the change.
 */
package com.renrorel.coterie.ui.mall

import com.renrorel.coterie.ui.tap
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.openGraph
import com.renrorel.coterie.ui.me.MeScreens.shows
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import com.renrorel.coterie.ui.me.MeScreens.started
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.shareToChat
import com.renrorel.coterie.widget.share.ShareToXActivity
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
        // The seeded goods carries a purchase count of 120, and the test only requires that text
        // to appear on the page.
        assertEquals(true, shows(screen, "120"))
    }

    /** The goods' page once the garden is known (it is entered on the way to its mall). */
    private fun openGoods(): com.renrorel.coterie.NavigationHostActivity {
        loginAsMia()
        // The garden is loaded with an empty callback and awaited through getCoterie, so the page
        // finds the space already known.
        com.renrorel.coterie.CoterieStore.loadCoterie("garden") {}
        waitFor("the space") { com.renrorel.coterie.CoterieStore.getCoterie("garden") != null }
        val screen = openGraph(R.navigation.nav_goods_detail_graph, GoodsDetailArgs("g1", "garden").toBundle())
        waitFor("the goods") { shows(screen, "Clay pot, 12 cm") }
        return screen
    }

    @Test
    fun buyingCountsTheClickAndOpensTheShopsPage() {
        // g1 gets a shop URL for this test only; the buy button opens that address.
        val g1 = synchronized(store) { store.goods.first { it.get("goodsInfoId").asString == "g1" }.also { it.addProperty("tbUrl", "https://shop.example/item/g1") } }
        try {
            val screen = openGoods()
            screen.findViewById<android.view.View>(R.id.tvBuyNow).tap()
            // the trade service can't be had: its page opens in the app's browser
            val shop = started(screen)!!
            assertEquals(com.renrorel.coterie.ui.browser.BrowserActivity::class.java.name, shop.component!!.className)
            assertEquals("https://shop.example/item/g1", shop.getStringExtra(com.renrorel.coterie.utils.Config.BROWSER_URL))
            // The click count starts absent and must reach exactly 1 from the single tap.
            waitFor("the click counted") { synchronized(store) { g1.get("clicks")?.asInt == 1 } }
        } finally {
            // The URL and the counters the visit left on g1 are removed, so a later run counts
            // from nothing again.
            synchronized(store) { g1.remove("tbUrl"); g1.remove("clicks"); g1.remove("views") }
        }
    }

    @Test
    fun theShareSheetSendsTheGoodsToAChat() {
        // the goods card takes the space's theme colour (a space gets one when it is made)
        val garden = synchronized(store) { store.spaces.getValue("garden").also { it.add("theme_color", store.config.getAsJsonArray("theme_colors")[0]) } }
        try {
            val screen = openGoods()
            // shareToChat works the share sheet from the right action button and returns the
            // intent it started. That intent must open ShareToXActivity.
            val send = shareToChat(screen, screen.findViewById(R.id.rightAction))!!
            assertEquals(ShareToXActivity::class.java.name, send.component!!.className)
        } finally {
            // The garden loses the colour again, as seeded.
            synchronized(store) { garden.remove("theme_color") }
        }
    }
}
