// Stand-in for the app's API server: the topics of a space (feed, detail, create, edit, delete,
// like) and their comments and replies (TopicApi, CommentService).
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun topicRoutes(r: Router, state: () -> Store) {
    // SpaceTopicResponse, newest first; partition_id, label_id and tag (digest: the highlighted
    // ones) narrow the list. A hidden topic (display false) shows only to its author and the managers.
    fun feed(call: Call, identifier: String): JsonObject {
        val s = state()
        val digest = s.space(identifier).list("labels").filter { it.string("type_name") == "digest" }.map { it.string("id") }
        val partition = call.query("partition_id")
        val label = call.query("label_id")
        val tag = call.query("tag")
        val viewer = s.user(call)
        val manager = s.isManager(s.member(identifier, viewer?.string("id")))
        val list = s.topics.filter { t ->
            t.string("space") == identifier && (partition == null || t.string("partition_id") == partition) &&
                (t.get("display")?.asBoolean != false || manager || t.string("author") == viewer?.string("id")) &&
                (label == null || t.list("labels").any { it.string("id") == label }) &&
                (tag != "digest" || t.list("labels").any { it.string("id") in digest })
        }.sortedByDescending { it.get("created_ts")?.asLong ?: 0 }
        return page("topics", list.map { s.topicJson(it, s.user(call)) }, call.int("page", 1), call.int("per_page", 25))
    }
    r.get("v2/{identifier}/topics") { call -> feed(call, call.path("identifier")) }
    r.get("v3/prec/partition/topics") { call -> feed(call, call.query("identifier").orEmpty()) }

    r.get("v2/{identifier}/topics/{id}") { call ->
        val s = state()
        val topic = s.topic(call.path("identifier"), call.path("id"))
        topic.addProperty("views_count", (topic.get("views_count")?.asInt ?: 0) + 1)
        s.topicJson(topic, s.user(call))
    }

    // A new topic from the editor: title, content (or html), partition_id, labels, attachment(s),
    // vote, type.
    // AttachmentFile: the topic's file whose id is the offset (its download url with it).
    r.get("v2/{identifier}/topics/{id}/attachment") { call ->
        val files = state().topic(call.path("identifier"), call.path("id")).obj("attachments")?.obj("files")
        files?.entrySet()?.map { it.value.asJsonObject }?.firstOrNull { it.get("id")?.asInt == call.int("offset", -1) }
            ?: throw ApiError(404, "attachment_not_found", "No such file")
    }

    r.post("v2/{identifier}/topics") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (user, _) = s.requireMember(call, identifier)
        val topic = JsonObject().apply {
            addProperty("id", s.newId("t"))
            addProperty("space", identifier)
            addProperty("author", user.string("id"))
            addProperty("created_ts", s.now())
        }
        edit(topic, call.body, s)
        s.topics += topic
        s.topicJson(topic, user)
    }

    r.post("v2/{identifier}/topics/{id}") { call ->
        val s = state()
        val (user, topic) = s.ownTopic(call, call.path("identifier"), call.path("id"))
        edit(topic, call.body, s)
        s.topicJson(topic, user)
    }

    r.post("v3/topics/delete") { call ->
        val s = state()
        s.removeTopic(s.ownTopic(call, call.str("identifier").orEmpty(), call.str("id").orEmpty()).second)
        null
    }

    // LikeOrUnlikeResponse carries no more than a score and a toast: an empty object.
    r.post("v2/{identifier}/topics/{id}/like") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (user, _) = s.requireMember(call, identifier)
        val topic = s.topic(identifier, call.path("id"))
        if (s.likers("topic:${topic.string("id")}").add(user.string("id")!!)) {
            s.notify(topic.string("author"), user, identifier, "like", topic.string("id")!!)
        }
        null
    }

    r.post("v3/topics/unlike") { call ->
        val s = state()
        val user = s.requireUser(call)
        val topic = s.topic(call.str("identifier").orEmpty(), call.str("id").orEmpty())
        s.likers("topic:${topic.string("id")}").remove(user.string("id"))
        null
    }

    // CommentsResponse: the comments of a topic, oldest first; since_id gives those after a
    // comment, max_id those before it.
    r.get("v2/{identifier}/topics/{topic_id}/comments") { call ->
        val s = state()
        val topic = s.topic(call.path("identifier"), call.path("topic_id"))
        val list = s.comments.filter { it.string("topic") == topic.string("id") && it.string("comment") == null }
        window("comments", list, call, s)
    }

    r.post("v2/{identifier}/topics/{topic_id}/comments") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (user, _) = s.requireMember(call, identifier)
        val topic = s.topic(identifier, call.path("topic_id"))
        if (topic.get("closed")?.asBoolean == true) throw ApiError(403, "topic_closed", "The topic is closed")
        val comment = newComment(s, call, user, topic.string("id")!!)
        s.notify(topic.string("author"), user, identifier, "comment", topic.string("id")!!, comment.string("content"))
        s.commentJson(comment, user)
    }

    // A comment's detail carries the topic it is on (its reply bar checks the topic's area).
    r.get("v2/{identifier}/comments/{commentId}") { call ->
        state().run {
            val c = comment(call.path("commentId"))
            commentJson(c, user(call)).apply { topics.firstOrNull { it.string("id") == c.string("topic") }?.let { add("topic", topicJson(it, user(call))) } }
        }
    }
    r.get("v2/{identifier}/replies/{replyID}") { call ->
        state().run { commentJson(comment(call.path("replyID")), user(call)) }
    }

    // RepliesResponse: the replies to a comment, paged as the comments are.
    r.get("v2/{identifier}/comments/{commentId}/replies") { call ->
        val s = state()
        val comment = s.comment(call.path("commentId"))
        window("replies", s.comments.filter { it.string("comment") == comment.string("id") }, call, s)
    }

    r.post("v2/{identifier}/comments/{commentId}/replies") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (user, _) = s.requireMember(call, identifier)
        val parent = s.comment(call.path("commentId"))
        val reply = newComment(s, call, user, parent.string("topic")!!).apply {
            addProperty("comment", parent.string("comment") ?: parent.string("id"))
            addProperty("reply_to", parent.string("user"))
        }
        s.notify(parent.string("user"), user, identifier, "reply", parent.string("topic")!!, reply.string("content"))
        s.commentJson(reply, user)
    }

    for ((path, kind) in listOf("v2/{identifier}/comments/{commentId}/like" to "commentId", "v2/{identifier}/replies/{replyID}/like" to "replyID")) {
        r.post(path) { call ->
            val s = state()
            val (user, _) = s.requireMember(call, call.path("identifier"))
            s.likers("comment:${s.comment(call.path(kind)).string("id")}").add(user.string("id")!!)
            null
        }
    }

    for (path in listOf("v3/comments/cancel/like", "v3/replies/cancel/like")) {
        r.post(path) { call ->
            val s = state()
            val user = s.requireUser(call)
            s.likers("comment:${s.comment(call.str("id").orEmpty()).string("id")}").remove(user.string("id"))
            null
        }
    }

    for (path in listOf("v3/topic/comment/delComment", "v3/topic/replies/delReply")) {
        r.post(path) { call ->
            val s = state()
            val (user, member) = s.requireMember(call, call.str("identifier").orEmpty())
            val comment = s.comment(call.str("id").orEmpty())
            s.requireOwnerOrManager(comment.string("user"), user, member)
            s.comments.removeAll { it === comment || it.string("comment") == comment.string("id") }
            null
        }
    }
}

/** Copies the editor's fields into [topic]. */
private fun edit(topic: JsonObject, body: JsonObject, s: Store) {
    for ((from, to) in listOf("title" to "title", "content" to "content", "html" to "content", "partition_id" to "partition_id",
        "type" to "type", "attachment" to "attachments", "attachments" to "attachments", "vote" to "vote", "labels" to "labels")) {
        body.get(from)?.takeUnless { it.isJsonNull }?.let { topic.add(to, it) }
    }
    // Labels may come as ids: they become {"id": ...} objects.
    topic.get("labels")?.takeIf { it.isJsonArray }?.let { labels ->
        topic.add("labels", JsonArray().apply {
            labels.asJsonArray.forEach { add(if (it.isJsonObject) it else JsonObject().apply { addProperty("id", it.asString) }) }
        })
    }
    // A vote and its options get ids.
    topic.obj("vote")?.let { v ->
        if (v.string("id") == null) v.addProperty("id", s.newId("v"))
        v.list("options").forEach { if (it.string("id") == null) it.addProperty("id", s.newId("o")) }
    }
    topic.addProperty("updated_ts", s.now())
}

private fun newComment(s: Store, call: Call, user: JsonObject, topicId: String): JsonObject {
    val content = call.str("content")
    if (content.isNullOrBlank() && call.body.get("attachment") == null) throw ApiError(422, "-1", "The comment is empty")
    return JsonObject().apply {
        addProperty("id", s.newId("c"))
        addProperty("topic", topicId)
        addProperty("user", user.string("id"))
        addProperty("content", content)
        call.body.get("attachment")?.let { add("attachment", it) }
        addProperty("created_at", s.now())
        s.comments += this
    }
}

/** A window of [list] around the since_id / max_id cursor, per_page long (20 by default). */
private fun window(key: String, list: List<JsonObject>, call: Call, s: Store): JsonObject {
    val perPage = call.int("per_page", 20)
    val since = call.query("since_id")?.let { id -> list.indexOfFirst { it.string("id") == id } }
    val max = call.query("max_id")?.let { id -> list.indexOfFirst { it.string("id") == id } }
    val (from, to) = when {
        since != null && since >= 0 -> since + 1 to (since + 1 + perPage).coerceAtMost(list.size)
        max != null && max >= 0 -> (max - perPage).coerceAtLeast(0) to max
        else -> 0 to perPage.coerceAtMost(list.size)
    }
    val more = if (max != null && max >= 0) from > 0 else to < list.size
    val items: List<JsonElement> = list.subList(from, to).map { s.commentJson(it, s.user(call)) }
    return listJson(key, items, JsonObject().apply {
        addProperty("per_page", perPage)
        addProperty("total", list.size)
        addProperty("more", more)
        items.lastOrNull()?.let { addProperty("last_id", it.asJsonObject.string("id")) }
    })
}
