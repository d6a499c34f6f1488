// Stand-in for the app's API server: the labels of a space (LabelApi: list, create, pin, rename,
// reorder, owners, a topic's labels, the digest label) and its areas (PartitionService: list,
// enter, managers, an area's feed, moving and pinning topics in an area). A space keeps its labels
// in "labels" ({id, name, type_name, pinned, partition_id, owner, member_ids}) and its areas in
// "partitions" (model.Partition's fields with partition_admin_ids); a topic names its labels by id.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun labelRoutes(r: Router, state: () -> Store) {

    fun labels(s: Store, identifier: String): JsonArray =
        s.space(identifier).let { it.get("labels")?.asJsonArray ?: JsonArray().also { a -> it.add("labels", a) } }

    fun label(s: Store, identifier: String, id: String?) = labels(s, identifier).map { it.asJsonObject }
        .firstOrNull { it.string("id") == id } ?: throw ApiError(404, "label_not_found", "The label does not exist")

    fun requireManager(s: Store, call: Call, identifier: String): JsonObject {
        val (user, member) = s.requireMember(call, identifier)
        if (!s.isManager(member) && member.string("role") != "partition_admin") throw ApiError(403, "no_permission", "Only managers can do this")
        return user
    }

    fun labelList(s: Store, identifier: String, list: List<JsonObject>) =
        JsonObject().apply { add("labels", JsonArray().apply { list.forEach { add(s.labelJson(identifier, it)) } }) }

    fun newLabel(s: Store, identifier: String, name: String, partition: String?, pinned: Boolean, type: String = "normal") =
        JsonObject().apply {
            addProperty("id", s.newId("l"))
            addProperty("name", name)
            addProperty("type_name", type)
            addProperty("pinned", pinned)
            partition?.let { addProperty("partition_id", it) }
            addProperty("owner", "anyone")
            labels(s, identifier).add(this)
        }

    r.get("v2/{identifier}/labels") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val all = labels(s, identifier).map { s.labelJson(identifier, it.asJsonObject) }
        page("labels", all, call.int("page", 1), call.int("per_page", 25))
    }

    // The pinned labels of the space (or of an area with partition_id), in their order.
    fun pinned(call: Call): JsonObject {
        val s = state()
        val identifier = call.path("identifier")
        val area = call.query("partition_id")
        return labelList(s, identifier, labels(s, identifier).map { it.asJsonObject }
            .filter { it.get("pinned")?.asBoolean == true && (area == null || it.string("partition_id") == area) })
    }
    r.get("v2/{identifier}/pinned_labels") { call -> pinned(call) }
    r.get("v3/topic/{identifier}/pinned_labels") { call -> pinned(call) }

    // A new label by name (the space's own when it has one of that name).
    r.post("v3/topic/{identifier}/labels") { call ->
        val s = state()
        val identifier = call.path("identifier")
        s.requireMember(call, identifier)
        val name = call.str("name")?.trim().takeUnless { it.isNullOrEmpty() } ?: throw ApiError(422, "-1", "The name is empty")
        val found = labels(s, identifier).map { it.asJsonObject }.firstOrNull { it.string("name") == name }
        s.labelJson(identifier, found ?: newLabel(s, identifier, name, call.str("partition_id"), false))
    }

    r.post("v3/topic/{identifier}/pinned_labels") { call ->
        val s = state()
        val identifier = call.path("identifier")
        requireManager(s, call, identifier)
        val name = call.str("name")?.trim().takeUnless { it.isNullOrEmpty() } ?: throw ApiError(422, "-1", "The name is empty")
        val l = labels(s, identifier).map { it.asJsonObject }.firstOrNull { it.string("name") == name }
            ?.apply { addProperty("pinned", true) } ?: newLabel(s, identifier, name, call.str("partition_id"), true)
        s.labelJson(identifier, l)
    }

    r.post("v3/topic/{identifier}/pinned_labels/{id}/rename") { call ->
        val s = state()
        val identifier = call.path("identifier")
        requireManager(s, call, identifier)
        label(s, identifier, call.path("id")).addProperty("name", call.str("name"))
        null
    }

    r.post("v3/topic/{identifier}/pinned_labels/{id}/unpin") { call ->
        val s = state()
        val identifier = call.path("identifier")
        requireManager(s, call, identifier)
        label(s, identifier, call.path("id")).addProperty("pinned", false)
        null
    }

    // The ids in their new order go first; the other labels keep theirs after them.
    r.post("v3/topic/{identifier}/pinned_labels/reorder") { call ->
        val s = state()
        val identifier = call.path("identifier")
        requireManager(s, call, identifier)
        val ids = call.body.get("label_ids")?.asJsonArray?.map { it.asString }.orEmpty()
        val all = labels(s, identifier).map { it.asJsonObject }
        val sorted = ids.mapNotNull { id -> all.firstOrNull { it.string("id") == id } } + all.filter { it.string("id") !in ids }
        s.space(identifier).add("labels", JsonArray().apply { sorted.forEach { add(it) } })
        null
    }

    // Who may post under the label: a role, or the members named (member_ids).
    r.post("v3/topic/{identifier}/pinned_labels/{id}/set_owner") { call ->
        val s = state()
        val identifier = call.path("identifier")
        requireManager(s, call, identifier)
        val l = label(s, identifier, call.path("id"))
        val ids = call.body.get("member_ids")?.asJsonArray ?: JsonArray()
        l.add("member_ids", ids)
        l.addProperty("owner", call.str("role") ?: if (ids.size() > 0) "members" else "anyone")
        s.labelJson(identifier, l)
    }

    for (path in listOf("v3/topic/{identifier}/pinned_labels/{id}/members", "v2/{identifier}/pinned_labels/{id}/members")) {
        r.get(path) { call ->
            val s = state()
            val identifier = call.path("identifier")
            val ids = label(s, identifier, call.path("id")).get("member_ids")?.asJsonArray?.map { it.asString }.orEmpty()
            JsonObject().apply { add("members", JsonArray().apply { ids.mapNotNull { s.memberJson(identifier, it) }.forEach { add(it) } }) }
        }
    }

    // The labels of a topic are set to label_ids.
    r.post("v3/topics/updateLabels") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        s.requireMember(call, identifier)
        val topic = s.topic(identifier, call.str("topic_id").orEmpty())
        val ids = call.body.get("label_ids")?.asJsonArray?.map { it.asString }.orEmpty()
        ids.forEach { label(s, identifier, it) }
        topic.add("labels", JsonArray().apply { ids.forEach { id -> add(JsonObject().apply { addProperty("id", id) }) } })
        null
    }

    // The digest label (type_name "digest", made on first use) is added to or taken from a topic.
    fun digest(s: Store, identifier: String) = labels(s, identifier).map { it.asJsonObject }
        .firstOrNull { it.string("type_name") == "digest" } ?: newLabel(s, identifier, "digest", null, false, "digest")
    fun topicLabels(topic: JsonObject) = topic.get("labels")?.asJsonArray ?: JsonArray().also { topic.add("labels", it) }

    r.post("v2/{identifier}/labels/add_topic") { call ->
        val s = state()
        val identifier = call.path("identifier")
        requireManager(s, call, identifier)
        val topic = s.topic(identifier, call.str("topic_id").orEmpty())
        val d = digest(s, identifier)
        if (topicLabels(topic).none { it.asJsonObject.string("id") == d.string("id") }) {
            topicLabels(topic).add(JsonObject().apply { addProperty("id", d.string("id")) })
        }
        s.labelJson(identifier, d)
    }
    r.post("v3/topics/remove_label") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        requireManager(s, call, identifier)
        val topic = s.topic(identifier, call.str("topic_id").orEmpty())
        val d = digest(s, identifier)
        topicLabels(topic).removeAll { it.asJsonObject.string("id") == d.string("id") }
        s.labelJson(identifier, d)
    }

    // ---- areas

    fun areas(s: Store, identifier: String) = s.space(identifier).get("partitions")?.asJsonArray?.map { it.asJsonObject }.orEmpty()

    fun area(s: Store, identifier: String, id: String?) = areas(s, identifier).firstOrNull { it.string("id") == id }
        ?: throw ApiError(404, "partition_not_found", "No such area")

    fun admins(s: Store, identifier: String, a: JsonObject) = JsonArray().apply {
        a.get("partition_admin_ids")?.asJsonArray?.mapNotNull { s.memberJson(identifier, it.asString) }?.forEach { add(it) }
    }

    r.get("v3/prec/partition/partition_list_client") { call ->
        val s = state()
        val identifier = call.query("identifier").orEmpty()
        val list = areas(s, identifier)
        val p = page("data", list, call.int("page", 1), call.int("per_page", 25))
        p.addProperty("total", list.size)
        p
    }

    r.get("v3/prec/partition/enter") { call ->
        val s = state()
        val identifier = call.query("identifier").orEmpty()
        // with no area (a space-wide check-in's editor asks so): the member, no area and no area admins
        val a = call.query("partition_id")?.takeIf { it.isNotEmpty() }?.let { area(s, identifier, it) }
        val me = s.memberJson(identifier, s.user(call)?.string("id"))
        JsonObject().apply {
            a?.let { add("partition", it.deepCopy().apply { add("me", me) }) }
            add("me", me)
            add("admins", a?.let { admins(s, identifier, it) } ?: JsonArray())
        }
    }

    r.get("v3/prec/partition/managers") { call ->
        val s = state()
        val identifier = call.query("identifier").orEmpty()
        JsonObject().apply { add("admins", admins(s, identifier, area(s, identifier, call.query("partition_id")))) }
    }

    // An area's topics, its pinned ones first, then the newest.
    r.get("v3/prec/partition/feed") { call ->
        val s = state()
        val id = call.query("partition_id")
        val list = s.topics.filter { it.string("partition_id") == id }
            .sortedWith(compareByDescending<JsonObject> { it.get("partition_notice")?.asBoolean == true }
                .thenByDescending { it.get("created_ts")?.asLong ?: 0 })
        page("topics", list.map { s.topicJson(it, s.user(call)) }, call.int("page", 1), call.int("per_page", 25))
    }

    r.post("v3/prec/partition/move_topic") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        requireManager(s, call, identifier)
        val topic = s.topic(identifier, call.str("id").orEmpty())
        val to = call.str("partition_id")
        if (to.isNullOrEmpty()) topic.remove("partition_id") else topic.addProperty("partition_id", area(s, identifier, to).string("id"))
        topic.remove("partition_notice")
        null
    }

    for ((path, on) in listOf("v3/prec/partition/topics/{id}/pin" to true, "v3/prec/partition/topics/{id}/unpin" to false)) {
        r.post(path) { call ->
            val s = state()
            val identifier = call.query("identifier").orEmpty()
            requireManager(s, call, identifier)
            val topic = s.topic(identifier, call.path("id"))
            topic.addProperty("partition_notice", on)
            if (on) topic.addProperty("notice", false)
            null
        }
    }
}
