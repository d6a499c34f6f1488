/*
 * Navigation argument classes that write their values into a Bundle under fixed keys and read them
 * back. The goods screen requires both of its values, while the management screen's values may be
 * absent.
 */
package com.renrorel.coterie.ui.mall

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the goods screen (nav_goods_detail_graph, GoodsDetailFragment). */
data class GoodsDetailArgs(val goodsId: String, val spaceId: String) : NavArgs {

    fun toBundle() = Bundle().apply {
        putString("goodsId", goodsId)
        putString("spaceId", spaceId)
    }

    companion object {
        /**
         * Either missing key throws IllegalArgumentException naming it, so an incomplete bundle
         * fails at once.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = GoodsDetailArgs(
            bundle.getString("goodsId") ?: throw IllegalArgumentException("Required argument \"goodsId\" is missing"),
            bundle.getString("spaceId") ?: throw IllegalArgumentException("Required argument \"spaceId\" is missing"))
    }
}

typealias GoodsDetailFragmentArgs = GoodsDetailArgs

/** Arguments of the goods management screen (actionToManage); [add] opens it to add goods. */
data class ManageArgs(val identifier: String, val add: Boolean = false) : NavArgs {

    fun toBundle() = Bundle().apply {
        putString("identifier", identifier)
        putBoolean("add", add)
    }

    companion object {
        /**
         * A missing identifier becomes an empty string and a missing add flag becomes false,
         * instead of failing.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ManageArgs(bundle.getString("identifier").orEmpty(), bundle.getBoolean("add"))
    }
}
