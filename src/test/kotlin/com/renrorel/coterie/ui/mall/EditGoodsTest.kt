/*
 * Opens the goods form through its navigation graph for goods g1 of the garden space, logged in as
 * Mia. It edits the title the server sent and saves. It then checks both the server's stored goods
 * and the result handed back to the editor, and restores the title afterwards.
 */
package com.renrorel.coterie.ui.mall

import com.renrorel.coterie.ui.tap
import android.app.Activity
import android.view.View
import android.widget.EditText
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.me.MeScreens.loginAsMia
import com.renrorel.coterie.ui.me.MeScreens.openGraph
import com.renrorel.coterie.ui.me.MeScreens.store
import com.renrorel.coterie.ui.me.MeScreens.waitFor
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A goods' form (EditGoodsInfoFragment), as the editor opens it for a goods of its post. */
@RunWith(RobolectricTestRunner::class)
class EditGoodsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    @Test
    fun anEditedGoodsIsSavedAndGoesBackToTheEditor() {
        loginAsMia()
        // The args hold goods g1 of the garden and 0, built into the bundle the graph's start
        // screen reads.
        val screen = openGraph(R.navigation.nav_edit_goods_graph, GoodsInfoArgs(GoodsInfo("g1", "garden"), 0).toBundle())
        val title = screen.findViewById<EditText>(R.id.goodsTitle)
        // The form fills in from the server after opening, so the seeded title is awaited before
        // it is overwritten.
        waitFor("the goods as the server has it") { title.text.toString() == "Clay pot, 12 cm" }
        title.setText("Clay pot, 14 cm")
        screen.findViewById<View>(R.id.goodsSave).tap()
        waitFor("the form to close") { screen.isFinishing }
        assertEquals("Clay pot, 14 cm", synchronized(store) { store.goods.first { it.get("goodsInfoId").asString == "g1" }.get("title").asString })
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The editor gets the saved goods back as a serializable GoodsInfo under goods_info.
        assertEquals("Clay pot, 14 cm", (shadowOf(screen).resultIntent.getSerializableExtra("goods_info") as GoodsInfo).title)
        // The seeded title is restored so other tests still find the 12 cm pot.
        synchronized(store) { store.goods.first { it.get("goodsInfoId").asString == "g1" }.addProperty("title", "Clay pot, 12 cm") }
    }
}
