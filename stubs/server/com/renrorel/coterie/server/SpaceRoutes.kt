// Stand-in for the app's API server: the spaces (the user's list, recommended, detail, enter) and
// their members (CoterieApi, UserApi).
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun spaceRoutes(r: Router, state: () -> Store) {
    // mine=true: the spaces the user belongs to, in the order the user gave, else the last joined first.
    r.get("v2/spaces") { call ->
        val s = state()
        val user = s.requireUser(call)
        val order = user.get("space_order")?.asJsonArray?.map { it.asString }.orEmpty()
        val mine = s.spaces.keys.filter { s.member(it, user.string("id")) != null }.reversed()
            .sortedBy { order.indexOf(it).let { i -> if (i < 0) -1 else i } }
        page("spaces", mine.map { s.spaceJson(it, user) }, call.int("page", 1), call.int("per_page", 25))
    }

    // A new space (PostCreateSpaceRequest's form: name, kind, join_mode, theme_color_id,
    // category_id, icon, join_fee[...], invitation_code) with the caller as its admin. When the
    // settings ask for an invitation code ("space_invitation_code"), a good one is used up.
    r.post("v2/spaces") { call ->
        val s = state()
        val user = s.requireUser(call)
        val name = call.str("name")?.trim().takeUnless { it.isNullOrEmpty() } ?: throw ApiError(422, "-1", "The name is empty")
        if (s.config.obj("settings")?.get("space_invitation_code")?.asBoolean == true) {
            val code = s.config.list("invitation_codes").firstOrNull { it.string("code") == call.str("invitation_code") && it.get("used")?.asBoolean != true }
                ?: throw ApiError(422, "invalid_invitation_code", "The invitation code is not valid")
            code.addProperty("used", true)
        }
        val identifier = s.newId("s")
        s.spaces[identifier] = JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("name", name)
            addProperty("kind", call.str("kind") ?: "free")
            addProperty("new_join_mode", call.str("join_mode") ?: "free")
            addProperty("created_ts", s.now())
            call.body.get("icon")?.let { add("icon", it) }
            call.str("category_id")?.let { addProperty("category_id", it) }
            add("theme_color", s.config.list("theme_colors").firstOrNull { it.string("id") == call.str("theme_color_id") })
            call.str("join_fee[amount]")?.let { amount ->
                add("membership_fee", JsonObject().apply {
                    addProperty("amount", amount); addProperty("mode", call.str("join_fee[mode]")); addProperty("refund", call.str("join_fee[refund]"))
                })
            }
        }.also(s::addWholeLabel)
        s.members[identifier] = LinkedHashMap<String, JsonObject>().apply {
            put(user.string("id")!!, JsonObject().apply {
                addProperty("user", user.string("id")); addProperty("role", "admin"); addProperty("level", 1)
                addProperty("experiences", 0); addProperty("created_ts", s.now())
            })
        }
        s.spaceJson(identifier, user)
    }

    // The spaces the caller has not joined.
    r.get("v2/recommended_spaces") { call ->
        val s = state()
        val user = s.user(call)
        val others = s.spaces.keys.filter { s.member(it, user?.string("id")) == null }
        page("spaces", others.map { s.spaceJson(it, user) }, 1, others.size.coerceAtLeast(1))
    }

    r.get("v2/spaces/{identifier}") { call -> state().run { spaceJson(call.path("identifier"), user(call)) } }

    // CoterieDetailResponse: the space, the caller's membership (null when not a member) and what
    // the space home shows.
    r.get("v1/spaces/{identifier}/enter") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val space = s.spaceJson(identifier, s.user(call))
        s.user(call)?.let { s.lastSpace[it.string("id")!!] = identifier }
        val notices = s.topics.filter { it.string("space") == identifier && it.get("notice")?.asBoolean == true }
        JsonObject().apply {
            add("space", space)
            add("me", space.get("me"))
            // The caller's standing in the space (the preview's join button of a paid space reads it).
            val me = space.get("me")?.takeIf { it.isJsonObject }?.asJsonObject
            addProperty("user_status", if (me == null) "not_joined" else if (me.get("expired")?.asBoolean == true) "joined_and_has_expired" else "joined")
            add("latest_members", space.get("latest_members"))
            add("pinned_labels", space.get("pinned_labels") ?: JsonArray())
            add("partitions", space.get("partitions") ?: JsonArray())
            addProperty("partitions_count", space.get("partitions")?.asJsonArray?.size() ?: 0)
            add("notice_topics", JsonArray().apply { notices.forEach { add(s.topicJson(it, s.user(call))) } })
            addProperty("notice_topics_count", notices.size)
            for (key in listOf("tip_allowed", "open_good_things", "course_enabled", "check_in_activity")) {
                space.get(key)?.let { add(key, it) }
            }
            addProperty("isOpenArea", space.get("open_partition")?.asBoolean ?: false)
            s.space(identifier).obj("vip")?.let { add("vip", it.deepCopy().apply { remove("prices") }) }
        }
    }

    // AllUserResponse: the members in join order; "ids" (comma separated) picks some of them, "tid"
    // those of a chat.
    r.get("v2/{identifier}/members") { call ->
        val s = state()
        val identifier = call.path("identifier")
        s.space(identifier)
        val ids = call.query("ids")?.split(',')?.toSet()
        // tid: the members of that chat.
        val inChat = call.query("tid")?.let { tid -> s.chats.firstOrNull { it.string("tid") == tid } }
            ?.get("members")?.asJsonArray?.map { it.asString }
        // filter "admins": the admin and co-admins; "week" or "total": the experience ranking, most
        // first, with the asker as "me"; another filter or keyword: in the nickname;
        // expired: the members whose paid membership ran out.
        val expired = call.query("expired") == "true"
        val rank = call.query("filter") in setOf("week", "total")
        val filter = (call.query("filter") ?: call.query("keyword")).takeUnless { rank }
        val list = s.members[identifier].orEmpty().entries.sortedByDescending { if (rank) it.value.get("experiences")?.asInt ?: 0 else 0 }
            .associate { it.key to it.value }.filter { (id, m) ->
            (ids == null || id in ids) && (inChat == null || id in inChat) && (!expired || m.get("expired")?.asBoolean == true) &&
                (filter == null || if (filter == "admins") m.string("role") in setOf("admin", "co_admin")
                else s.users[id]?.string("nickname")?.contains(filter, true) == true)
        }.keys
        page("members", list.map { s.memberJson(identifier, it)!! }, call.int("page", 1), call.int("per_page", 25)).apply {
            if (rank) s.user(call)?.let { s.memberJson(identifier, it.string("id")) }?.let { add("me", it) }
            // a manager is told how many applications to join wait
            if (s.isManager(s.member(identifier, s.user(call)?.string("id")))) {
                addProperty("applies_count", s.applies.count { it.string("identifier") == identifier && it.string("state") == "pending" })
            }
        }
    }

    r.get("v2/{identifier}/members/{id}") { call ->
        val s = state()
        s.space(call.path("identifier"))
        s.memberJson(call.path("identifier"), call.path("id")) ?: throw ApiError(404, "member_not_found", "Not a member of the space")
    }
}
