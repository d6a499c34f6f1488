// Stand-in for the app's API server: joining and leaving a space and its applications
// (CoterieApi): free join, applying (with replies, approve, reject, ignore, delete, history), the
// join rules (new_join_mode free / permission / question / nobody, membership_fee, question), a
// space's flags, leaving, deleting and handing over a space, and co-admins stepping down. A paid
// space is only joined once paid: the payment stand-in answers unpaid.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun joinRoutes(r: Router, state: () -> Store) {

    fun isPaid(space: JsonObject) = (space.obj("membership_fee")?.string("amount")?.toDoubleOrNull() ?: 0.0) > 0.0

    fun join(s: Store, identifier: String, userId: String, inviter: String? = null) =
        JsonObject().apply {
            addProperty("user", userId)
            addProperty("role", "member")
            addProperty("level", 1)
            addProperty("experiences", 0)
            addProperty("created_ts", s.now())
            inviter?.let { addProperty("inviter", it) }
            s.members.getOrPut(identifier) { LinkedHashMap() }[userId] = this
        }

    fun apply(s: Store, id: String?) = s.applies.firstOrNull { it.string("id") == id }
        ?: throw ApiError(404, "apply_not_found", "The application does not exist")

    fun applyJson(s: Store, a: JsonObject) = JsonObject().apply {
        val identifier = a.string("identifier")!!
        for (key in listOf("id", "state", "content", "remark", "amount", "createdAt", "isHistory")) a.get(key)?.let { add(key, it) }
        add("userInfo", s.userJson(a.string("user")))
        add("coterie", s.spaces[identifier]?.let { sp ->
            JsonObject().apply { addProperty("identifier", identifier); addProperty("name", sp.string("name")); add("icon", sp.get("icon")) }
        })
        a.string("handler")?.let { add("handler", s.userJson(it)) }
        addProperty("hasHistory", s.applies.count { it.string("identifier") == identifier && it.string("user") == a.string("user") } > 1)
        addProperty("displayContent", a.list("replies").lastOrNull()?.string("content") ?: a.string("content"))
    }

    fun applies(call: Call, list: List<JsonObject>): JsonObject {
        val s = state()
        return page("applies", list.reversed().map { applyJson(s, it) }, call.int("page", 1), call.int("per_page", 20))
    }

    // Joins a free space straight away; the answer is the new membership.
    r.post("v2/spaces/{identifier}/free_join") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val space = s.space(identifier)
        val user = s.requireUser(call)
        s.memberJson(identifier, user.string("id"))?.let { return@post it }
        when {
            isPaid(space) -> throw ApiError(402, "unpaid", "Pay the membership fee first")
            (space.string("new_join_mode") ?: "free") != "free" -> throw ApiError(403, "need_apply", "Apply to join this space")
        }
        join(s, identifier, user.string("id")!!, call.str("inviter_id"))
        s.memberJson(identifier, user.string("id"))
    }

    // An application to a space whose join mode asks for one (content: the answer or message).
    r.post("v4/spaces/add_apply_join") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val space = s.space(identifier)
        val user = s.requireUser(call)
        if (s.member(identifier, user.string("id")) != null) throw ApiError(422, "already_member", "Already a member")
        if (space.string("new_join_mode") == "nobody") throw ApiError(403, "join_closed", "The space takes no new members")
        s.applies.filter { it.string("identifier") == identifier && it.string("user") == user.string("id") && it.string("state") == "pending" }
            .forEach { it.addProperty("state", "closed") }
        s.applies += JsonObject().apply {
            addProperty("id", s.newId("ap"))
            addProperty("identifier", identifier)
            addProperty("user", user.string("id"))
            addProperty("content", call.str("content"))
            addProperty("state", "pending")
            addProperty("createdAt", s.now())
            call.str("inviter_id")?.let { addProperty("inviter", it) }
        }
        null
    }

    // JoinSpaceResponse: the applications to a space, or to all the spaces the caller manages.
    r.get("v2/{identifier}/applies") { call ->
        val s = state()
        val identifier = call.path("identifier")
        s.requireManager(call, identifier)
        applies(call, s.applies.filter { it.string("identifier") == identifier })
    }
    r.get("v4/notifications/join_space_apply_list") { call ->
        val s = state()
        val identifier = call.query("identifier").orEmpty()
        s.requireManager(call, identifier)
        applies(call, s.applies.filter { it.string("identifier") == identifier })
    }
    r.get("v2/join_requests") { call ->
        val s = state()
        val user = s.requireUser(call)
        // the requests to every space the caller manages
        applies(call, s.applies.filter { s.isManager(s.member(it.string("identifier")!!, user.string("id"))) })
    }

    r.get("v4/join_requests/apply_info") { call -> state().run { applyJson(this, apply(this, call.query("applyId"))) } }

    r.get("v2/{identifier}/member/apply") { call ->
        val s = state()
        val a = s.applies.lastOrNull { it.string("identifier") == call.path("identifier") && it.string("user") == call.query("member_id") }
            ?: throw ApiError(404, "apply_not_found", "No application of this member")
        applyJson(s, a)
    }

    // The user's earlier applications to the space (all but applyId).
    r.get("v4/join/applyHistoryList") { call ->
        val s = state()
        s.requireManager(call, call.query("identifier").orEmpty())
        val list = s.applies.filter {
            it.string("identifier") == call.query("identifier") && it.string("user") == call.query("userId") && it.string("id") != call.query("applyId")
        }
        applies(call, list).also { p -> p.get("applies").asJsonArray.forEach { it.asJsonObject.addProperty("isHistory", true) } }
    }

    // The messages between the managers and the applicant.
    fun replies(s: Store, a: JsonObject) = JsonArray().apply {
        a.list("replies").forEach { m ->
            add(JsonObject().apply {
                add("user", s.userJson(m.string("user")))
                addProperty("content", m.string("content"))
                addProperty("apply_id", a.string("id"))
            })
        }
    }
    r.get("v4/join/applyReplies") { call ->
        val s = state()
        JsonObject().apply { add("replies", replies(s, apply(s, call.query("id")))) }
    }
    r.post("v4/join_requests/apply_replies") { call ->
        val s = state()
        val user = s.requireUser(call)
        val a = apply(s, call.str("id"))
        if (a.string("user") != user.string("id")) s.requireManager(call, a.string("identifier")!!)
        val list = a.get("replies")?.asJsonArray ?: JsonArray().also { a.add("replies", it) }
        list.add(JsonObject().apply { addProperty("user", user.string("id")); addProperty("content", call.str("content")) })
        if (a.string("user") != user.string("id")) a.addProperty("state", "replied")
        replies(s, a).last()
    }

    fun handle(call: Call, id: String?, newState: String) {
        val s = state()
        val a = apply(s, id)
        val user = s.requireManager(call, a.string("identifier")!!)
        a.addProperty("state", newState)
        a.addProperty("handler", user.string("id"))
        if (newState == "approved" && s.member(a.string("identifier")!!, a.string("user")) == null) {
            join(s, a.string("identifier")!!, a.string("user")!!, a.string("inviter"))
        }
    }
    r.post("v2/join_requests/{apply_id}/approve") { call -> handle(call, call.path("apply_id"), "approved"); null }
    r.post("v4/join_requests/apply_reject") { call -> handle(call, call.str("applyId"), "rejected"); null }
    r.post("v4/join/ignoreApply") { call -> handle(call, call.str("applyId"), "ignored"); null }

    r.post("v3/joinRequest/del") { call ->
        val s = state()
        val user = s.requireUser(call)
        val a = apply(s, call.str("id"))
        if (a.string("user") != user.string("id")) s.requireManager(call, a.string("identifier")!!)
        s.applies.remove(a)
        null
    }

    // ---- join rules and flags

    r.post("v2/spaces/{identifier}/set_join_mode") { call ->
        val s = state()
        val identifier = call.path("identifier")
        s.requireManager(call, identifier)
        val space = s.space(identifier)
        space.addProperty("new_join_mode", call.str("join_mode"))
        call.body.obj("question")?.let { space.add("question", it) } ?: space.remove("question")
        null
    }

    r.post("v2/spaces/{identifier}/set_join_fee") { call ->
        val s = state()
        val identifier = call.path("identifier")
        s.requireManager(call, identifier)
        val space = s.space(identifier)
        space.addProperty("new_join_mode", call.str("join_mode"))
        call.body.obj("fee")?.let { space.add("membership_fee", it) }
        // The app's join_fee (amount, mode, refund "1" for joining back within 72 hours) makes the space paid.
        call.body.obj("join_fee")?.let { f ->
            space.addProperty("kind", "pay")
            space.add("membership_fee", (space.obj("membership_fee") ?: JsonObject()).apply {
                addProperty("amount", f.string("amount")); addProperty("durationType", f.string("mode")); addProperty("hours", if (f.string("refund") == "1") 72 else 0)
            })
        }
        call.body.obj("question")?.let { space.add("question", it) }
        null
    }

    // Each field of the body (search, topic_share, tip_allowed, ...) is set on the space.
    r.post("v2/spaces/{identifier}/set_bool_option") { call ->
        val s = state()
        val identifier = call.path("identifier")
        s.requireManager(call, identifier)
        val space = s.space(identifier)
        call.body.entrySet().filter { it.value.isJsonPrimitive }.forEach { (k, v) -> space.addProperty(k, v.asBoolean) }
        // What visitors see: preview_all "1" all of it, read "1" the top ten, neither nothing ("null").
        call.str("preview_all")?.let { space.addProperty("preview", if (it == "1") "all" else if (call.str("read") == "1") "top10" else "null") }
        null
    }

    // ---- leaving and handing over

    // The caller leaves the space (the admin can't: hand it over first).
    r.post("v3/spaces/existSpace") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val (user, member) = s.requireMember(call, identifier)
        if (member.string("role") == "admin") throw ApiError(403, "no_permission", "The admin can't leave the space")
        s.members[identifier]?.remove(user.string("id"))
        null
    }

    r.post("v3/spaces/destroySpace") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val (_, member) = s.requireMember(call, identifier)
        if (member.string("role") != "admin") throw ApiError(403, "no_permission", "Only the admin can delete the space")
        s.spaces.remove(identifier)
        s.members.remove(identifier)
        val ids = s.topics.filter { it.string("space") == identifier }.map { it.string("id") }.toSet()
        s.topics.removeAll { it.string("id") in ids }
        s.comments.removeAll { it.string("topic") in ids }
        s.chats.removeAll { it.string("identifier") == identifier }
        null
    }

    // The admin hands the space to member_id and becomes a co-admin.
    r.post("v2/spaces/{identifier}/transfer") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (_, me) = s.requireMember(call, identifier)
        if (me.string("role") != "admin") throw ApiError(403, "no_permission", "Only the admin can hand over the space")
        val to = s.member(identifier, call.str("member_id")) ?: throw ApiError(404, "member_not_found", "Not a member of the space")
        to.addProperty("role", "admin")
        me.addProperty("role", "co_admin")
        null
    }

    r.post("v3/spaces/delCoAdmin") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val (user, me) = s.requireMember(call, identifier)
        val id = call.str("id") ?: user.string("id")
        if (id != user.string("id") && me.string("role") != "admin") throw ApiError(403, "no_permission", "Only the admin can do this")
        val m = s.member(identifier, id) ?: throw ApiError(404, "member_not_found", "Not a member of the space")
        if (m.string("role") == "co_admin") m.addProperty("role", "member")
        null
    }

    // The member's own avatar in the space is dropped (the account's shows again).
    r.post("v4/member/destroyAvatar") { call ->
        val (_, member) = state().requireMember(call, call.str("identifier").orEmpty())
        member.remove("avatar")
        null
    }

    // Reports of spaces are kept as the topic reports are.
    r.post("v2/space_reports") { call ->
        val s = state()
        s.reports += call.body.deepCopy().apply { addProperty("user", s.user(call)?.string("id")); addProperty("kind", "space") }
        JsonObject()
    }

    // A member saw the expiry alert of a paid membership.
    r.post("v2/{identifier}/me/confirm_deadline_alert") { call ->
        state().requireMember(call, call.path("identifier")).second.addProperty("deadline_alert", false)
        null
    }

    // A paid space's membership is renewed or bought once paid: the payment stand-in answers unpaid.
    for (path in listOf("v2/spaces/{identifier}/renew", "v2/spaces/{identifier}/rejoin",
        "v2/spaces/{identifier}/pay_auth")) {
        r.post(path) { call ->
            state().space(call.path("identifier"))
            throw ApiError(402, "unpaid", "The payment was not made")
        }
    }
    for (path in listOf("v2/spaces/fee_join_the_spaces", "v2/spaces/renewal/up")) {
        r.post(path) { call ->
            state().space(call.str("identifier").orEmpty())
            throw ApiError(402, "unpaid", "The payment was not made")
        }
    }

    // A member ends a paid membership (no refund is paid out by the stand-in) and leaves.
    r.post("v2/spaces/{identifier}/terminate") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (user, member) = s.requireMember(call, identifier)
        if (member.string("role") == "admin") throw ApiError(403, "no_permission", "The admin can't leave the space")
        s.members[identifier]?.remove(user.string("id"))
        null
    }

    // A member who won't pay for the space's paid access keeps an expired membership.
    r.post("v2/spaces/{identifier}/discard_authority") { call ->
        state().requireMember(call, call.path("identifier")).second.addProperty("expired", true)
        null
    }
}
