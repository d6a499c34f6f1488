// Stand-in for the app's API server: a space's VIP membership (VipApi: the offer in the space's
// "vip" with its "prices" {price_id, month_num, uvw_price, rmb_price}, buying with the wallet's
// coins (a bill of the wallet, refundable: bind_number takes the bill's number), giving), the user's
// push settings (PushApi) and the reputation toasts seen (SettingsApi). Buying in money goes
// through payments, which are not rebuilt: it stays unpaid.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun vipRoutes(r: Router, state: () -> Store) {

    fun offer(s: Store, identifier: String) = s.space(identifier).obj("vip")
        ?: throw ApiError(404, "vip_not_found", "The space offers no membership")

    /** Adds [days] to the member's VIP time (from now when it ran out). */
    fun extend(s: Store, member: JsonObject, days: Int) {
        val from = maxOf(member.get("vip_expired")?.asDouble ?: 0.0, s.now().toDouble())
        member.addProperty("vip_expired", from + days * 86400.0)
        member.addProperty("is_vip", true)
    }

    fun memberVip(s: Store, member: JsonObject?) = JsonObject().apply {
        val expired = member?.get("vip_expired")?.asDouble ?: 0.0
        addProperty("isVip", expired > s.now())
        addProperty("vipExpired", expired)
    }

    r.get("v3/vip/{identifier}/detail") { call ->
        val s = state()
        val identifier = call.path("identifier")
        JsonObject().apply {
            add("vip", s.space(identifier).obj("vip")?.deepCopy()?.apply { remove("prices") })
            add("member", memberVip(s, s.member(identifier, s.user(call)?.string("id"))))
        }
    }

    r.get("v3/vip/{identifier}/prices") { call ->
        JsonObject().apply { add("prices", offer(state(), call.path("identifier")).get("prices") ?: JsonArray()) }
    }

    // currency "uvw" (or the app's pay sheet's online part, "0": nothing paid online) pays uvw_price
    // coins of the wallet ("bi"); money stays unpaid.
    r.post("v3/vip/buy") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val (user, member) = s.requireMember(call, identifier)
        val price = offer(s, identifier).list("prices").firstOrNull { it.string("price_id") == (call.str("pirce_id") ?: call.str("price_id")) }
            ?: throw ApiError(404, "price_not_found", "No such price")
        if (call.str("currency") != "uvw" && call.str("currency")?.toDoubleOrNull() != 0.0) throw ApiError(402, "unpaid", "The payment was not made")
        val cost = price.string("uvw_price")?.toDoubleOrNull() ?: 0.0
        val wallet = user.obj("wallet") ?: JsonObject().also { user.add("wallet", it) }
        if ((wallet.get("bi")?.asDouble ?: 0.0) < cost) throw ApiError(422, "insufficient_balance", "Not enough coins")
        wallet.addProperty("bi", (wallet.get("bi")?.asDouble ?: 0.0) - cost)
        extend(s, member, 30 * (price.get("month_num")?.asInt ?: 1))
        val bills = wallet.get("bills")?.asJsonArray ?: JsonArray().also { wallet.add("bills", it) }
        bills.add(JsonObject().apply {
            addProperty("number", s.newId("b")); addProperty("business_type", "Membership"); addProperty("account_type", "Coins")
            // in hundredths, as the wallet's bills are sent
            addProperty("total", "-${Math.round(cost * 100)}"); addProperty("updated_at", s.now())
            addProperty("vip_month_num", price.get("month_num")?.asString ?: "1")
            addProperty("refund_status", "in_refund_deadline"); addProperty("identifier", identifier)
        })
        memberVip(s, member)
    }

    // A manager gives VIP time: given_vip {value, cell "day" / "month" / "year"}.
    r.post("v3/vip/give") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val (_, me) = s.requireMember(call, identifier)
        if (!s.isManager(me)) throw ApiError(403, "no_permission", "Only managers can do this")
        offer(s, identifier)
        val member = s.member(identifier, call.str("given_member_id")) ?: throw ApiError(404, "member_not_found", "Not a member of the space")
        val given = call.str("given_vip")?.let { com.google.gson.JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        val value = given.get("value")?.asInt ?: 0
        if (value <= 0) throw ApiError(422, "-1", "Nothing to give")
        extend(s, member, value * when (given.string("cell")) { "day" -> 1; "year" -> 365; else -> 30 })
        memberVip(s, member)
    }

    // A VIP bill within its refund period is refunded: the coins go back, the months bought are taken off.
    r.post("v3/vip/bind_number") { call ->
        val s = state()
        val user = s.requireUser(call)
        val wallet = user.obj("wallet") ?: JsonObject()
        val bill = wallet.list("bills").firstOrNull { it.string("number") == call.str("number") && it.string("refund_status") == "in_refund_deadline" }
            ?: throw ApiError(422, "not_refundable", "The bill can not be refunded")
        wallet.addProperty("bi", (wallet.get("bi")?.asDouble ?: 0.0) + Math.abs(bill.string("total")?.toDoubleOrNull() ?: 0.0) / 100)
        s.member(bill.string("identifier").orEmpty(), user.string("id"))?.let { member ->
            val months = bill.string("vip_month_num")?.toIntOrNull() ?: 1
            member.addProperty("vip_expired", (member.get("vip_expired")?.asDouble ?: 0.0) - months * 30 * 86400.0)
        }
        bill.remove("refund_status")
        bill.addProperty("refunded_status", "refunded"); bill.addProperty("refunded_at", s.now())
        JsonObject()
    }

    // ---- push settings

    r.get("v2/user/push_settings") { call ->
        val s = state()
        val user = s.requireUser(call)
        JsonObject().apply {
            add("normalPush", user.obj("push") ?: JsonObject())
            add("groups", JsonArray().apply {
                s.spaces.filter { (id, _) -> s.member(id, user.string("id")) != null }.forEach { (id, sp) ->
                    add(JsonObject().apply {
                        addProperty("coterieId", id)
                        addProperty("name", sp.string("name"))
                        addProperty("enabled", s.member(id, user.string("id"))?.get("notice")?.asBoolean ?: true)
                    })
                }
            })
        }
    }

    // One of reply, like or mention (kept as "mentioned").
    r.post("v2/user/set_interact_push") { call ->
        val user = state().requireUser(call)
        val push = user.obj("push") ?: JsonObject().also { user.add("push", it) }
        call.body.entrySet().forEach { (k, v) -> push.add(if (k == "mention") "mentioned" else k, v) }
        null
    }

    // A reputation toast the member has seen (operateType) is not shown again: kept per member,
    // or on the user for the app's own (no identifier: rating the app).
    r.post("v3/reputation/toastOperate") { call ->
        val identifier = call.str("identifier").orEmpty()
        val member = if (identifier.isEmpty()) state().requireUser(call) else state().requireMember(call, identifier).second
        val seen = member.get("toasts")?.asJsonArray ?: JsonArray().also { member.add("toasts", it) }
        seen.add(JsonObject().apply { addProperty("code", call.str("code")); addProperty("operateType", call.str("operateType")) })
        JsonObject().apply { addProperty("code", call.str("code")) }
    }
}
