// Stand-in for the app's API server: the goods of a space's mall (MallApi): the list, a goods'
// detail, its share info, taking goods off the shelf and counting views and clicks.
package com.renrorel.coterie.server

import com.google.gson.JsonObject

fun mallRoutes(r: Router, state: () -> Store) {
    fun goods(s: Store, id: String?) = s.goods.firstOrNull { it.string("goodsInfoId") == id }
        ?: throw ApiError(404, "goods_not_found", "The goods are gone")

    // GoodsListResponse: the space's goods on the shelf, in their order.
    r.post("v3/mall/haowuList") { call ->
        val s = state()
        val identifier = call.str("identifier")
        JsonObject().apply {
            add("items", com.google.gson.JsonArray().apply {
                s.goods.filter { it.string("identifier") == identifier && it.get("onShelf")?.asBoolean != false }.forEach { add(it) }
            })
        }
    }

    r.post("v3/mall/getDetail") { call -> goods(state(), call.str("goodsInfoId")) }
    r.post("v3/mall/getEchoDetail") { call -> goods(state(), call.str("goodsInfoId")) }

    r.get("v3/mall/shareGoods") { call ->
        val g = goods(state(), call.query("goodsInfoId"))
        JsonObject().apply {
            addProperty("title", g.string("title")); addProperty("content", g.string("shopName"))
            addProperty("url", g.string("url")); addProperty("image", g.string("imageUrl"))
        }
    }

    // Managers of the space take goods off the shelf (upDownStatus 0) or put them back.
    r.post("v3/mall/upDownShelfGoods") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val (_, member) = s.requireMember(call, identifier)
        if (!s.isManager(member)) throw ApiError(403, "no_permission", "Only managers can do this")
        val ids = com.google.gson.JsonParser.parseString(call.str("ids") ?: "[]").asJsonArray.map { it.asString }
        val on = call.body.get("upDownStatus")?.asInt == 1
        ids.forEach { id -> goods(s, id).addProperty("onShelf", on) }
        null
    }

    // buriedPointType 0 counts a view, 1 a click through to the shop.
    r.post("v3/mall/browseClicksAnalysis") { call ->
        val g = goods(state(), call.str("goodsInfoId"))
        val key = if (call.body.get("buriedPointType")?.asInt == 1) "clicks" else "views"
        g.addProperty(key, (g.get(key)?.asInt ?: 0) + 1)
        null
    }
}
