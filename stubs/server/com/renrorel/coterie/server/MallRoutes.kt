// Stand-in for the app's API server: the goods of a space's mall (MallApi): the list, a goods'
// detail, its share info, adding, editing, ordering and taking goods off the shelf, opening the
// mall, counting views and clicks, and reading goods from a Taobao share text (Taobao itself can't
// be had: the goods' link and title are taken from the text).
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

    fun manager(s: Store, call: Call, identifier: String) {
        val (_, member) = s.requireMember(call, identifier)
        if (!s.isManager(member)) throw ApiError(403, "no_permission", "Only managers can do this")
    }

    // GoodsInfo with addStatus: 1 when goods with the same link are on the shelf already, else 2
    // and the new goods (first in the list).
    r.post("v3/mall/addGoods") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        manager(s, call, identifier)
        val link = call.str("tbUrl") ?: call.str("url")
        val same = s.goods.firstOrNull {
            link != null && it.string("identifier") == identifier && it.get("onShelf")?.asBoolean != false &&
                (it.string("tbUrl") ?: it.string("url")) == link
        }
        if (same != null) {
            same.deepCopy().apply { addProperty("addStatus", 1) }
        } else {
            val id = s.newId("g")
            val g = call.body.deepCopy().apply {
                addProperty("id", id); addProperty("goodsInfoId", id)
                addProperty("spaceId", identifier); addProperty("onShelf", true)
            }
            s.goods.add(0, g)
            g.deepCopy().apply { addProperty("addStatus", 2) }
        }
    }

    r.post("v3/mall/editGoods") { call ->
        val s = state()
        val g = goods(s, call.str("goodsInfoId"))
        manager(s, call, g.string("identifier").orEmpty())
        call.body.entrySet().filter { it.key !in setOf("id", "goodsInfoId", "identifier", "spaceId") }
            .forEach { g.add(it.key, it.value) }
        g
    }

    // ids: the space's goods ids (a JSON array as text) in their new order.
    r.post("v3/mall/editGoodsSort") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        manager(s, call, identifier)
        val ids = com.google.gson.JsonParser.parseString(call.str("ids") ?: "[]").asJsonArray.map { it.asString }
        val sorted = ids.mapNotNull { id -> s.goods.firstOrNull { it.string("goodsInfoId") == id } }
        s.goods.removeAll(sorted)
        s.goods.addAll(0, sorted)
        null
    }

    // switchStatus "1" opens the space's mall, "0" closes it.
    r.post("v3/mall/openCloseHaoWu") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        manager(s, call, identifier)
        s.space(identifier).addProperty("open_good_things", call.str("switchStatus") == "1")
        null
    }

    // JudgeText: a text holding a Taobao link or a ￥…￥ / ₤…₤ token is a share command.
    r.post("v3/mall/judgeText") { call ->
        val command = taoCommand(call.str("text").orEmpty())
        JsonObject().apply { addProperty("isTaoCommand", command != null); addProperty("taoCommand", command) }
    }

    // GoodsInfo read from a share command: its link, and the title between 「」 (or the text).
    r.post("v3/mall/taoCommand") { call ->
        val text = call.str("taoCommand").orEmpty()
        val command = taoCommand(text) ?: throw ApiError(422, "not_tao_command", "This is not a Taobao share")
        JsonObject().apply {
            addProperty("identifier", call.str("identifier"))
            addProperty("title", Regex("「(.+?)」").find(text)?.groupValues?.get(1) ?: text.substringBefore(command).trim())
            addProperty(if (command.startsWith("http")) "tbUrl" else "taoCommand", command)
        }
    }

    // GoodsInfo from the goods JSON the app fetched from the goods' own page.
    r.post("v3/mall/analysisJson") { call ->
        val json = com.google.gson.JsonParser.parseString(call.str("json") ?: "{}")
        if (!json.isJsonObject) throw ApiError(422, "bad_json", "No goods found")
        json.asJsonObject.deepCopy().apply { addProperty("identifier", call.str("identifier")) }
    }

    // buriedPointType 0 counts a view, 1 a click through to the shop.
    r.post("v3/mall/browseClicksAnalysis") { call ->
        val g = goods(state(), call.str("goodsInfoId"))
        val key = if (call.body.get("buriedPointType")?.asInt == 1) "clicks" else "views"
        g.addProperty(key, (g.get(key)?.asInt ?: 0) + 1)
        null
    }
}

private fun taoCommand(text: String): String? =
    Regex("https?://\\S*(taobao|tmall|tb\\.cn)\\S*").find(text)?.value
        ?: Regex("[￥₤€$]([A-Za-z0-9]{8,})[￥₤€$]").find(text)?.value
