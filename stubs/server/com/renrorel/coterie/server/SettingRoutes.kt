// Stand-in for the app's API server: the settings of a space (name, description, switches such as
// allow_custom_label, as CoterieApi.updateSpace sends them), its co-admins and the label switch of
// its areas; a member's name and avatar in a space (or the account's, with no space named), and the account's avatar.
package com.renrorel.coterie.server

import com.google.gson.JsonObject

fun settingRoutes(r: Router, state: () -> Store) {

    fun requireManager(s: Store, call: Call, identifier: String) = s.requireManager(call, identifier, "Only admins change the settings")

    // Changes the fields sent (model.Coterie names); the identifier can't change.
    r.post("v2/spaces/{identifier}") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val user = requireManager(s, call, identifier)
        val space = s.space(identifier)
        call.body.entrySet().filter { it.key != "identifier" && it.key != "members" }.forEach { (k, v) ->
            when (k) {
                // The description screens send content and attachments; the theme its id.
                "content" -> space.add("description", v)
                "theme_color_id" -> space.add("theme_color", s.config.list("theme_colors").firstOrNull { it.string("id") == v.asString })
                // The join question (CoterieDescActivity) makes the join mode "question".
                "question" -> {
                    space.add("question", JsonObject().apply { add("content", v) })
                    space.addProperty("new_join_mode", "question")
                }
                else -> space.add(k, v)
            }
        }
        s.spaceJson(identifier, user)
    }

    // The caller's name or avatar in one space (UpdateSpaceMeRequest); with no space named
    // (v2/spaces//me, the account screen), the account's own.
    r.post("v2/spaces/{identifier}/me") { call ->
        val s = state()
        val identifier = call.path("identifier")
        if (identifier.isEmpty()) {
            val user = s.requireUser(call)
            call.str("nickname")?.let { user.addProperty("nickname", it) }
            call.body.obj("avatar")?.let { user.addProperty("avatar", it.string("url")) }
            return@post s.userJson(user.string("id"))
        }
        val (user, member) = s.requireMember(call, identifier)
        call.str("nickname")?.let { member.addProperty("nickname", it) }
        call.body.get("avatar")?.let { member.add("avatar", it) }
        s.memberJson(identifier, user.string("id"))
    }

    // The account's avatar (a file part); answers the Avatar.
    r.post("v2/user/avatar") { call ->
        val user = state().requireUser(call)
        val avatar = call.body.obj("avatar") ?: throw ApiError(422, "-1", "No image")
        user.addProperty("avatar", avatar.string("url"))
        avatar
    }

    // The admin makes the listed members co-admins too (v3/spaces/delCoAdmin removes one).
    r.post("v2/{identifier}/co_admins") { call ->
        val s = state()
        val identifier = call.path("identifier")
        requireManager(s, call, identifier)
        val ids = call.body.get("user_ids")?.asJsonArray?.map { it.asString }.orEmpty()
        val members = s.members[identifier].orEmpty()
        ids.forEach { if (it !in members) throw ApiError(404, "member_not_found", "Not a member of the space") }
        members.forEach { (uid, m) ->
            if (uid in ids && m.string("role") == "member") m.addProperty("role", "co_admin")
        }
        page("members", ids.map { s.memberJson(identifier, it)!! }, 1, ids.size.coerceAtLeast(1))
    }

    // An area's label switch (AreaLabelSet).
    r.post("v3/prec/partition/switch/label_set") { call ->
        val s = state()
        val identifier = call.str("identifier") ?: throw ApiError(400, "-1", "identifier missing")
        requireManager(s, call, identifier)
        val area = s.space(identifier).get("partitions")?.asJsonArray?.map { it.asJsonObject }
            ?.firstOrNull { it.string("id") == call.str("partition_id") } ?: throw ApiError(404, "partition_not_found", "No such area")
        area.addProperty("label_set", call.body.get("label_set")?.asBoolean ?: false)
        JsonObject().apply { addProperty("value", area.get("label_set").asBoolean) }
    }
}
