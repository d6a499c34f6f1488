// Stand-in for the app's API server: what is done to a topic besides writing it (TopicApi,
// CommentTipApi, VoteRepo): pin, hide from the feed, close, report, share, votes, tips (paid in the
// wallet's coins), the likers, a member's topics, the caller's feed and liked topics, a topic's
// file, and the behaviour records.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

fun topicActionRoutes(r: Router, state: () -> Store) {

    fun newestFirst(list: List<JsonObject>) = list.sortedByDescending { it.get("created_ts")?.asLong ?: 0 }

    r.post("v2/{identifier}/topics/{id}/delete") { call ->
        val s = state()
        s.removeTopic(s.ownTopic(call, call.path("identifier"), call.path("id")).second)
        null
    }

    // A space's notice (pinned) topics; v3/topics/pin takes the ids in its body.
    fun pin(call: Call, identifier: String, id: String, on: Boolean): JsonObject? {
        val s = state()
        s.requireManager(call, identifier)
        s.topic(identifier, id).addProperty("notice", on)
        return null
    }
    r.post("v2/{identifier}/topics/{id}/pin") { call -> pin(call, call.path("identifier"), call.path("id"), true) }
    r.post("v2/{identifier}/topics/{id}/unpin") { call -> pin(call, call.path("identifier"), call.path("id"), false) }
    r.post("v3/topics/pin") { call -> pin(call, call.str("identifier").orEmpty(), call.str("id").orEmpty(), true) }

    // A member's favourite topics ("favorite:<id>" among the likes).
    r.post("v2/{identifier}/topics/{id}/favorite") { call ->
        val s = state()
        val (user, _) = s.requireMember(call, call.path("identifier"))
        s.likers("favorite:" + s.topic(call.path("identifier"), call.path("id")).string("id")).add(user.string("id")!!)
        null
    }
    r.post("v3/topics/unfavorite") { call ->
        val s = state()
        val user = s.requireUser(call)
        s.likers("favorite:" + s.topic(call.str("identifier").orEmpty(), call.str("id").orEmpty()).string("id")).remove(user.string("id"))
        null
    }

    // A hidden topic leaves the space's feed (display false); its author and the managers still see it.
    for ((path, display) in listOf("v3/topics/hide" to false, "v3/topics/unhide" to true)) {
        r.post(path) { call ->
            val s = state()
            val identifier = call.str("identifier").orEmpty()
            s.requireManager(call, identifier)
            s.topic(identifier, call.str("id").orEmpty()).addProperty("display", display)
            JsonObject()
        }
    }

    // A closed topic takes no more comments.
    r.post("v2/{identifier}/topics/{id}/close") { call ->
        state().ownTopic(call, call.path("identifier"), call.path("id")).second.addProperty("closed", true)
        null
    }

    // Reports are kept for the managers: {id (topic), flag, reason, user}.
    r.post("v2/topic_reports") { call ->
        val s = state()
        val user = s.requireUser(call)
        s.reports += call.body.deepCopy().apply { addProperty("user", user.string("id")); addProperty("created_ts", s.now()) }
        JsonObject()
    }

    r.post("v3/behavior/report") { call ->
        val s = state()
        s.reports += call.body.deepCopy().apply { addProperty("user", s.user(call)?.string("id")); addProperty("kind", "behavior") }
        call.str("topic_id")?.let { id ->
            s.topics.firstOrNull { it.string("id") == id }?.let { it.addProperty("shareCount", (it.get("shareCount")?.asInt ?: 0) + 1) }
        }
        null
    }

    // Whether the space lets its topics be shared (the space's "topic_share", on unless set off).
    r.post("v2/{identifier}/share_state") { call ->
        val space = state().space(call.path("identifier"))
        JsonObject().apply {
            call.body.get("types")?.asJsonArray?.forEach { add(it.asString, space.get(it.asString) ?: JsonPrimitive(true)) }
        }
    }

    // A check-in note shared out (again): counted on the topic.
    for (path in listOf("v2/{identifier}/topics/{id}/share_note", "v2/{identifier}/topics/{id}/reshare_note")) {
        r.post(path) { call ->
            val s = state()
            val topic = s.topic(call.path("identifier"), call.path("id"))
            topic.addProperty("shareCount", (topic.get("shareCount")?.asInt ?: 0) + 1)
            JsonObject()
        }
    }

    // A vote of one option of a topic's vote; cancel takes it back.
    for ((path, on) in listOf("v3/votes/vote" to true, "v3/votes/cancel" to false)) {
        r.post(path) { call ->
            val s = state()
            val identifier = call.str("identifier").orEmpty()
            val (user, _) = s.requireMember(call, identifier)
            val topic = s.topics.firstOrNull { it.string("space") == identifier && it.obj("vote")?.string("id") == call.str("vote_id") }
                ?: throw ApiError(404, "vote_not_found", "The vote does not exist")
            val option = topic.obj("vote")!!.list("options").firstOrNull { it.string("id") == call.str("option_id") }
                ?: throw ApiError(404, "option_not_found", "No such option")
            val voters = option.get("voters")?.asJsonArray ?: JsonArray().also { option.add("voters", it) }
            val me = JsonPrimitive(user.string("id"))
            if (on && !voters.contains(me)) voters.add(me) else if (!on) voters.remove(me)
            null
        }
    }

    // A tip (tip.token coins of the wallet's "bi", or "bei" with tip.currency) to the author of a
    // topic or comment, with a comment or reply when "comments" has content; answers that comment.
    fun tip(call: Call, identifier: String, topicId: String, parent: JsonObject?): JsonObject {
        val s = state()
        val (user, _) = s.requireMember(call, identifier)
        val topic = s.topic(identifier, topicId)
        val token = call.body.obj("tip")?.get("token")?.asInt ?: 0
        val currency = call.body.obj("tip")?.string("currency")?.takeIf { it == "bei" } ?: "bi"
        val to = s.users[parent?.string("user") ?: topic.string("author")]
        val wallet = user.obj("wallet") ?: JsonObject().also { user.add("wallet", it) }
        if (token <= 0 || (wallet.get(currency)?.asDouble ?: 0.0) < token) throw ApiError(422, "insufficient_balance", "Not enough coins")
        wallet.addProperty(currency, wallet.get(currency).asDouble - token)
        to?.let { u ->
            val w = u.obj("wallet") ?: JsonObject().also { u.add("wallet", it) }
            w.addProperty(currency, (w.get(currency)?.asDouble ?: 0.0) + token)
        }
        val text = call.body.obj("comments")
        val comment = JsonObject().apply {
            addProperty("id", s.newId("c"))
            addProperty("topic", topicId)
            addProperty("user", user.string("id"))
            addProperty("content", text?.string("content") ?: "")
            text?.get("attachment")?.let { add("attachment", it) }
            addProperty("created_at", s.now())
            if (parent != null) {
                addProperty("comment", parent.string("comment") ?: parent.string("id"))
                addProperty("reply_to", parent.string("user"))
            }
        }
        if (text != null) s.comments += comment
        s.tips += JsonObject().apply {
            addProperty("id", s.newId("tip"))
            addProperty("target", parent?.let { "comment:" + it.string("id") } ?: "topic:$topicId")
            addProperty("tipper", user.string("id"))
            addProperty("outcome", token)
            if (text != null) addProperty("comment", comment.string("id"))
        }
        topic.addProperty("sum_tip_count", (topic.get("sum_tip_count")?.asInt ?: 0) + 1)
        topic.addProperty("sum_tip_outcome", (topic.get("sum_tip_outcome")?.asInt ?: 0) + token)
        return s.commentJson(comment, user)
    }
    r.post("v3/tip/{identifier}/topic/{id}") { call -> tip(call, call.path("identifier"), call.path("id"), null) }
    r.post("v3/tip/{identifier}/comments/{id}") { call ->
        val parent = state().comment(call.path("id"))
        tip(call, call.path("identifier"), parent.string("topic")!!, parent)
    }

    // model.Tips: the tips of a topic or comment, the largest first.
    fun tips(call: Call, target: String): JsonObject {
        val s = state()
        val list = s.tips.filter { it.string("target") == target }.sortedByDescending { it.get("outcome").asInt }.map { t ->
            JsonObject().apply {
                addProperty("id", t.string("id"))
                addProperty("outcome", t.get("outcome").asInt)
                add("tipper", s.userJson(t.string("tipper")))
                add("texts", JsonArray().apply {
                    t.string("comment")?.let { id -> s.comments.firstOrNull { it.string("id") == id } }?.let { add(s.commentJson(it, s.user(call))) }
                })
            }
        }
        return page("tips", list, call.int("page", 1), call.int("per_page", 20))
    }
    r.get("v2/{identifier}/topics/{id}/tips") { call -> tips(call, "topic:" + call.path("id")) }
    r.get("v2/{identifier}/comments/{id}/tips") { call -> tips(call, "comment:" + call.path("id")) }

    // The members who like a topic.
    r.get("v2/{identifier}/topics/{id}/users") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val topic = s.topic(identifier, call.path("id"))
        val ids = s.likers("topic:${topic.string("id")}").toList().reversed()
        page("members", ids.mapNotNull { s.memberJson(identifier, it) ?: s.userJson(it) }, call.int("page", 1), call.int("per_page", 25))
    }

    // A member's topics in a space: type "check_in_note" gives the check-in notes, another the rest.
    r.get("v2/{identifier}/members/{user_id}/topics") { call ->
        val s = state()
        val identifier = call.path("identifier")
        s.space(identifier)
        val notes = call.query("type") == "check_in_note"
        val list = s.topics.filter {
            it.string("space") == identifier && it.string("author") == call.path("user_id") && (it.string("activity_id") != null) == notes
        }
        page("topics", newestFirst(list).map { s.topicJson(it, s.user(call)) }, call.int("page", 1), call.int("per_page", 25))
    }

    // The topics of all the caller's spaces, newest first.
    r.get("v3/feed/topics") { call ->
        val s = state()
        val user = s.requireUser(call)
        val list = s.topics.filter { s.member(it.string("space")!!, user.string("id")) != null && it.get("display")?.asBoolean != false }
        page("topics", newestFirst(list).map { s.topicJson(it, user) }, call.int("page", 1), call.int("per_page", 25))
    }

    // The topics the caller made favourites / likes (in one space with identifier).
    for ((path, kind) in listOf("v3/me/favorite_topics" to "favorite:", "v3/me/liked_topics" to "topic:")) {
        r.get(path) { call ->
            val s = state()
            val user = s.requireUser(call)
            val identifier = call.query("identifier")
            val list = s.topics.filter {
                (identifier == null || it.string("space") == identifier) && user.string("id") in s.likers(kind + it.string("id"))
            }
            page("topics", newestFirst(list).map { s.topicJson(it, user) }, call.int("page", 1), call.int("per_page", 25))
        }
    }

    // The file at offset (its key) among a topic's attachments.
    r.get("v2/{identifier}/topics/{id}/attachment") { call ->
        val topic = state().topic(call.path("identifier"), call.path("id"))
        val files = topic.obj("attachments")?.obj("files")
        files?.obj(call.query("offset") ?: "0") ?: files?.entrySet()?.firstOrNull()?.value?.asJsonObject
            ?: throw ApiError(404, "attachment_not_found", "The topic has no such file")
    }
}
