// Stand-in for the app's API server: the searches (SearchApi): spaces by name, a space's topics and
// labels, its members (of one chat with tid). A match is a case-blind part of the text.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun searchRoutes(r: Router, state: () -> Store) {

    fun String?.matches(value: String?) = value.isNullOrEmpty() || this.orEmpty().contains(value, ignoreCase = true)

    r.get("v2/search/spaces") { call ->
        val s = state()
        val value = call.query("value")
        val found = s.spaces.filter { (_, sp) -> sp.string("name").matches(value) || sp.string("description").matches(value) }.keys
        page("spaces", found.map { s.spaceJson(it, s.user(call)) }, call.int("page", 1), call.int("per_page", 25))
    }

    fun labelsOf(s: Store, identifier: String, value: String?, area: String?) =
        s.space(identifier).get("labels")?.asJsonArray?.map { it.asJsonObject }.orEmpty()
            .filter { it.string("name").matches(value) && (area == null || it.string("partition_id") == area) }

    // CoterieSearchResponse: the labels (at most labels_count) and the topics (SearchTopic) whose title or text
    // holds the value, newest first; label_id, partition_id and only_pinned_labels narrow them.
    fun search(call: Call): JsonObject {
        val s = state()
        val identifier = call.path("identifier")
        val value = call.query("value")
        val area = call.query("partition_id")
        val label = call.query("label_id")
        val pinnedOnly = call.query("only_pinned_labels") == "true"
        val pinnedIds = labelsOf(s, identifier, null, null).filter { it.get("pinned")?.asBoolean == true }.map { it.string("id") }
        val topics = s.topics.filter { t ->
            val ids = t.list("labels").map { it.string("id") }
            t.string("space") == identifier && (t.string("title").matches(value) || t.string("content").matches(value)) &&
                (area == null || t.string("partition_id") == area) && (label == null || label in ids) &&
                (!pinnedOnly || ids.any { it in pinnedIds })
        }.sortedByDescending { it.get("created_ts")?.asLong ?: 0 }
        // each found topic as model.SearchTopic: the topic, its html, time (seconds) and author
        val found = topics.map { t ->
            JsonObject().apply {
                add("topic", s.topicJson(t, s.user(call)))
                addProperty("content", t.string("content"))
                addProperty("time", t.get("created_ts")?.asLong ?: 0)
                add("user", s.userJson(t.string("author")))
            }
        }
        val p = page("topics", found, call.int("page", 1), call.int("per_page", 25))
        p.obj("meta")!!.addProperty("topics_more", p.obj("meta")!!.get("more").asBoolean)
        val labels = labelsOf(s, identifier, value, area).take(call.int("labels_count", 25))
        p.add("labels", JsonArray().apply { labels.forEach { add(s.labelJson(identifier, it)) } })
        return p
    }
    r.get("v2/{identifier}/search") { call -> search(call) }
    r.get("v2/{identifier}/topics/search") { call -> search(call) }

    r.get("v2/{identifier}/labels/search") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val list = labelsOf(s, identifier, call.query("value"), call.query("partition_id")).map { s.labelJson(identifier, it) }
        page("labels", list, call.int("page", 1), call.int("per_page", 25))
    }

    // AllUserResponse: the members whose nickname holds the value; with tid, those of that chat.
    r.get("v2/{identifier}/members/search") { call ->
        val s = state()
        val identifier = call.path("identifier")
        s.space(identifier)
        val chat = call.query("tid")?.let { tid -> s.chats.firstOrNull { it.string("tid") == tid } }
        val inChat = chat?.get("members")?.asJsonArray?.map { it.asString }
        val list = s.members[identifier].orEmpty().keys.filter { id ->
            s.users[id]?.string("nickname").matches(call.query("value")) && (inChat == null || id in inChat)
        }
        page("members", list.map { s.memberJson(identifier, it)!! }, call.int("page", 1), call.int("per_page", 25))
    }
}
