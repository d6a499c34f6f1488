// Stand-in for the app's API server: the push settings of the "me" screens (PushApi): the user's
// interaction pushes and, per space of the user, the member's notice switch; and a member's reward
// records in a space (the seed's "rewards" of the membership: rule_name, created_ts, experiences,
// coins).
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun meRoutes(r: Router, state: () -> Store) {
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

    // RewardRecord: the caller's rewards in the space, newest first.
    r.get("v2/reward_detail") { call ->
        val s = state()
        val identifier = call.query("identifier").orEmpty()
        val (_, member) = s.requireMember(call, identifier)
        val rewards = member.list("rewards").sortedByDescending { it.get("created_ts")?.asLong ?: 0 }
        page("list", rewards, call.int("page", 1), call.int("per_page", 20))
    }
}
