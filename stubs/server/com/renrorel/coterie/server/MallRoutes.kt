// Stand-in for the app's API server: the goods of a space's mall (MallApi): the list, a goods'
// detail, its share info, taking goods off the shelf and counting views and clicks, adding,
// editing and ordering goods, the mall's switch, and Taobao commands (found in a text; the goods
// of a command are those of the seed's config "tao_goods" {command: GoodsInfo}: Taobao can't be had).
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

    // Goods come as GoodsInfo; a new one gets its id and goes last.
    r.post("v3/mall/addGoods") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        s.requireManager(call, identifier)
        call.body.deepCopy().apply {
            addProperty("goodsInfoId", s.newId("g"))
            addProperty("onShelf", true)
            s.goods += this
        }
    }

    r.post("v3/mall/editGoods") { call ->
        val s = state()
        val g = goods(s, call.str("goodsInfoId"))
        s.requireManager(call, g.string("identifier").orEmpty())
        call.body.entrySet().filter { it.key != "goodsInfoId" && it.key != "identifier" }.forEach { (k, v) -> g.add(k, v) }
        g
    }

    // ids (a JSON list) in their new order go first; the space's other goods follow.
    r.post("v3/mall/editGoodsSort") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        s.requireManager(call, identifier)
        val ids = com.google.gson.JsonParser.parseString(call.str("ids") ?: "[]").asJsonArray.map { it.asString }
        val sorted = ids.map { goods(s, it) }
        s.goods.removeAll(sorted)
        val at = s.goods.indexOfFirst { it.string("identifier") == identifier }.let { if (it < 0) s.goods.size else it }
        s.goods.addAll(at, sorted)
        null
    }

    // switchStatus "1" opens the space's mall, another closes it.
    r.post("v3/mall/openCloseHaoWu") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        s.requireManager(call, identifier)
        s.space(identifier).addProperty("open_good_things", call.str("switchStatus") == "1")
        null
    }

    // A Taobao command is a code between two of the same currency signs (¥, ￥, €, $).
    r.post("v3/mall/judgeText") { call ->
        val m = Regex("([¥￥€$])([A-Za-z0-9]{6,})\\1").find(call.str("text").orEmpty())
        JsonObject().apply {
            addProperty("isTaoCommand", m != null)
            m?.let { addProperty("taoCommand", it.value) }
        }
    }

    r.post("v3/mall/taoCommand") { call ->
        val s = state()
        val found = s.config.obj("tao_goods")?.obj(call.str("taoCommand").orEmpty())
            ?: throw ApiError(404, "goods_not_found", "No goods for this command")
        found.deepCopy().apply { addProperty("identifier", call.str("identifier")) }
    }

    // buriedPointType 0 counts a view, 1 a click through to the shop.
    r.post("v3/mall/browseClicksAnalysis") { call ->
        val g = goods(state(), call.str("goodsInfoId"))
        val key = if (call.body.get("buriedPointType")?.asInt == 1) "clicks" else "views"
        g.addProperty(key, (g.get(key)?.asInt ?: 0) + 1)
        null
    }
}
