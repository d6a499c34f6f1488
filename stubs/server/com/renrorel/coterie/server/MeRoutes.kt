// Stand-in for the app's API server: the "me" screens' calls: the nickname, the push settings, a
// manager banning a member for some days, and the wallet (balance, Alipay account, fund flows) as
// the seed gives it under the user's "wallet". Money moves (withdraw, recharge) are payments and
// are not served.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun meRoutes(r: Router, state: () -> Store) {
    r.post("v2/user/nickname") { call ->
        val s = state()
        val user = s.requireUser(call)
        val nickname = call.str("nickname")?.trim()
        if (nickname.isNullOrEmpty()) throw ApiError(422, "invalid_nickname", "The nickname is empty")
        user.addProperty("nickname", nickname)
        s.accountJson(user)
    }

    // PushResponse: the interaction pushes, and a row per space of the user with its notice switch.
    r.get("v2/user/push_settings") { call ->
        val s = state()
        val user = s.requireUser(call)
        JsonObject().apply {
            add("normalPush", user.obj("push") ?: JsonObject())
            add("groups", JsonArray().apply {
                s.members.filter { it.value.containsKey(user.string("id")) }.forEach { (identifier, all) ->
                    add(JsonObject().apply {
                        addProperty("coterieId", identifier)
                        addProperty("name", s.spaces[identifier]?.string("name"))
                        addProperty("enabled", all[user.string("id")]?.get("notice")?.asBoolean ?: true)
                    })
                }
            })
        }
    }

    // One of reply, like or mention per call.
    r.post("v2/user/set_interact_push") { call ->
        val user = state().requireUser(call)
        val push = user.obj("push") ?: JsonObject().also { user.add("push", it) }
        for ((key, name) in listOf("reply" to "reply", "like" to "like", "mention" to "mentioned")) {
            call.body.get(key)?.let { push.add(name, it) }
        }
        null
    }

    // banned_days from now; "0" lifts the ban.
    r.post("v2/{identifier}/members/ban") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (_, manager) = s.requireMember(call, identifier)
        if (!s.isManager(manager)) throw ApiError(403, "no_permission", "Only managers can do this")
        val member = s.member(identifier, call.str("id")) ?: throw ApiError(404, "member_not_found", "Not a member of the space")
        val days = call.str("banned_days")?.toLongOrNull() ?: 0
        if (days > 0) member.addProperty("ban_end_ts", s.now() + days * 86400) else member.remove("ban_end_ts")
        JsonObject()
    }

    fun wallet(user: JsonObject) = user.obj("wallet") ?: JsonObject().also { user.add("wallet", it) }

    r.get("v2/user/wallet") { call -> wallet(state().requireUser(call)).deepCopy().apply { remove("bills") } }

    r.post("v2/alipay/account/bind") { call ->
        val w = wallet(state().requireUser(call))
        w.addProperty("alipayAccount", call.str("alipayAccount"))
        w.addProperty("realName", call.str("realName"))
        null
    }

    r.post("v2/alipay/account/unbind") { call ->
        val w = wallet(state().requireUser(call))
        w.remove("alipayAccount")
        w.remove("realName")
        null
    }

    // MyBillListResponse: the wallet's bills, newest first.
    r.get("v2/wallet/fund_flows/list") { call ->
        val bills = wallet(state().requireUser(call)).list("bills").sortedByDescending { it.get("created_ts")?.asLong ?: 0 }
        page("bills", bills, call.int("page", 1), call.int("per_page", 25))
    }

    r.get("v2/wallet/fund_flows/detail") { call ->
        wallet(state().requireUser(call)).list("bills").firstOrNull { it.string("number") == call.query("number") }
            ?: throw ApiError(404, "bill_not_found", "No such bill")
    }
}
