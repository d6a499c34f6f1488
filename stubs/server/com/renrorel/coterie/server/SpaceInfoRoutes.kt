// Stand-in for the app's API server: what a space's screens read besides its topics (CoterieApi):
// a member's level and its rules, the reward records, the theme colours and categories offered
// (the seed's config "theme_colors", "categories", "level_rules"), invitation codes (config
// "invitation_codes"), a link's parts, and the space's notice settings.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URI

fun spaceInfoRoutes(r: Router, state: () -> Store) {

    // The level rules of a space (its own "level_rules", else the config's): the level and title
    // a member's experiences reach.
    fun rules(s: Store, identifier: String) = s.space(identifier).get("level_rules")?.asJsonArray?.map { it.asJsonObject }
        ?: s.config.list("level_rules")

    r.get("v2/spaces/my_level") { call ->
        val s = state()
        val identifier = call.query("identifier").orEmpty()
        val member = s.member(identifier, call.query("member_id") ?: s.user(call)?.string("id"))
            ?: throw ApiError(404, "member_not_found", "Not a member of the space")
        val exp = member.get("experiences")?.asInt ?: 0
        val reached = rules(s, identifier).filter { (it.get("suffer")?.asInt ?: 0) <= exp }.maxByOrNull { it.get("level")?.asInt ?: 0 }
        JsonObject().apply {
            addProperty("level", reached?.get("level")?.asInt ?: member.get("level")?.asInt ?: 0)
            addProperty("title", reached?.string("title") ?: member.string("title"))
            addProperty("experiences", exp)
            add("space", s.spaceJson(identifier, s.user(call)))
            add("level_rules", JsonArray().apply { rules(s, identifier).forEach { add(it) } })
            addProperty("update_time", s.space(identifier).string("level_rules_ts") ?: "0")
        }
    }

    // model.po.RewardRecord: the caller's rewards in the space (sign-ins and the like), newest first.
    r.get("v2/reward_detail") { call ->
        val s = state()
        val (_, member) = s.requireMember(call, call.query("identifier").orEmpty())
        val list = member.get("rewards")?.asJsonArray?.reversed().orEmpty()
        page("list", list, call.int("page", 1), call.int("per_page", 20))
    }

    r.get("v4/allThemes") { JsonObject().apply { add("theme_colors", state().config.get("theme_colors") ?: JsonArray()) } }
    r.get("v2/categories") { JsonObject().apply { add("categories", state().config.get("categories") ?: JsonArray()) } }

    // An invitation code (to create a space) is good while it is in the list and not used up.
    r.post("v2/check_invitation_codes") { call ->
        val code = call.str("invitation_code")
        val found = state().config.list("invitation_codes").firstOrNull { it.string("code") == code && it.get("used")?.asBoolean != true }
            ?: throw ApiError(422, "invalid_invitation_code", "The invitation code is not valid")
        JsonObject().apply { addProperty("code", found.string("code")) }
    }

    // A link's parts as the editor shows a link card: the url, its host as the title and its path.
    r.get("v3/common/parse") { call ->
        val url = call.query("url") ?: throw ApiError(400, "-1", "url missing")
        val uri = runCatching { URI(url.trim()) }.getOrNull()
        if (uri?.host == null) throw ApiError(422, "invalid_url", "Not a link")
        JsonObject().apply {
            addProperty("url", url.trim())
            addProperty("title", uri.host.removePrefix("www."))
            addProperty("description", uri.path)
            addProperty("type", call.query("parseType") ?: "link")
        }
    }

    // A member's switch for the pushes of the space's new topics ("notice": "true"/"false"), sent
    // by the push settings and the space's side page.
    r.post("v2/spaces/{identifier}/notice_topic") { call ->
        val (_, member) = state().requireMember(call, call.path("identifier"))
        call.str("notice")?.let { member.addProperty("notice", it.toBoolean()) }
        null
    }
}
