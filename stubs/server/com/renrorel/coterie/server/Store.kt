// Stand-in for the app's API server: the in-memory state (users, spaces and their members, topics,
// comments, likes, notifications) loaded from the seed JSON and changed by the requests, and the
// JSON shapes the app's response classes parse.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class Store(seed: JsonObject) {
    /** By id; each holds nickname, avatar, phone_number, country_code, password, token. */
    val users = LinkedHashMap<String, JsonObject>()
    /** By identifier; the seed's fields of the space without its members. */
    val spaces = LinkedHashMap<String, JsonObject>()
    /** identifier -> user id -> membership {role, title, level, experiences, created_ts}. */
    val members = HashMap<String, LinkedHashMap<String, JsonObject>>()
    /** Each with id, space (identifier), author (user id), title, content, created_ts, ... */
    val topics = ArrayList<JsonObject>()
    /** Comments and replies: id, topic, user, content, created_at; a reply has a comment too. */
    val comments = ArrayList<JsonObject>()
    /** "topic:<id>" or "comment:<id>" -> ids of the users who like it. */
    val likes = HashMap<String, LinkedHashSet<String>>()
    val notifications = ArrayList<JsonObject>()
    /** The rows of the spaces' chat tabs (identifier, producerType, title, content, unReadCount...). */
    val notices = ArrayList<JsonObject>()
    /** Courses of the spaces (CourseRoutes) and goods of their malls (MallRoutes), as the seed gives them. */
    val courses = ArrayList<JsonObject>()
    val goods = ArrayList<JsonObject>()
    /** Group chats (ChatRoutes): id, tid, identifier, chatName, masterId, members (user ids), settings. */
    val chats = ArrayList<JsonObject>()
    /** Applications to join a chat: id, identifier, chat, user, info, apply_status. */
    val chatAssistants = ArrayList<JsonObject>()
    /** The lives of the spaces (LiveRoutes), as the seed gives them. */
    val lives = ArrayList<JsonObject>()
    /** The live chat groups' messages (ImRoutes): seq, group, from, nameCard, to (the one member it is for), elems. */
    val imMessages = ArrayList<JsonObject>()
    /** user id -> the seq of the last IM message handed to the user. */
    val imRead = HashMap<String, Int>()
    /** Applications to join a space: id, identifier, user, content, state (Apply.State), replies. */
    val applies = ArrayList<JsonObject>()
    /** Tips of topics and comments (target "topic:<id>" / "comment:<id>", tipper, outcome, comment). */
    val tips = ArrayList<JsonObject>()
    /** Topic reports and behaviour records as they were sent, with the user. */
    val reports = ArrayList<JsonObject>()
    /** Uploaded files by path ("<bucket>/<key>") and the videos by id ({id, path, title}). */
    val files = HashMap<String, ByteArray>()
    val videos = ArrayList<JsonObject>()
    /** "<country code>:<phone>" -> the verification code last sent to it (UserRoutes). */
    val codes = HashMap<String, String>()
    /** user id -> the space the user entered last. */
    val lastSpace = HashMap<String, String>()
    val config: JsonObject = seed.obj("config") ?: JsonObject()
    val appVersion: JsonObject = seed.obj("app_version") ?: JsonObject()
    /** The seed's signed-in user ("current_user"), whose token the start gives the app. */
    val currentUserId: String? = seed.string("current_user")
    /** The server's own base, e.g. http://127.0.0.1:PORT (for the links it gives). */
    var base = ""
    private var nextId = 1

    init {
        seed.list("users").forEach { users[it.string("id")!!] = it }
        seed.list("spaces").forEach { s ->
            val identifier = s.string("identifier")!!
            spaces[identifier] = s.deepCopy().apply { remove("members") }.also(::addWholeLabel)
            members[identifier] = LinkedHashMap<String, JsonObject>().apply {
                s.list("members").forEach { put(it.string("user")!!, it) }
            }
        }
        // Check-in activities may also stand at the top level, each naming its "space".
        seed.list("activities").forEach { a ->
            spaces[a.string("space")]?.let { sp -> (sp.get("activities")?.asJsonArray ?: JsonArray().also { sp.add("activities", it) }).add(a.deepCopy().apply { remove("space") }) }
        }
        topics += seed.list("topics")
        comments += seed.list("comments")
        notifications += seed.list("notifications")
        notices += seed.list("notices")
        courses += seed.list("courses")
        goods += seed.list("goods")
        chats += seed.list("chats")
        lives += seed.list("lives")
        seed.obj("likes")?.entrySet()?.forEach { (key, ids) ->
            likes[key] = ids.asJsonArray.mapTo(LinkedHashSet()) { it.asString }
        }
        // the plain icon of a space that has none (one solid square)
        files["icons/space.png"] = java.util.Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOw6o8hCTGMahjVMHw1AACjUCUQacy5KAAAAABJRU5ErkJggg==")
    }

    /** Every space's labels begin with its "All" label (type whole, pinned), as the app reads them. */
    fun addWholeLabel(space: JsonObject) {
        val labels = space.get("labels")?.asJsonArray ?: JsonArray()
        if (labels.none { it.asJsonObject.string("type_name") == "whole" }) space.add("labels", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("id", ""); addProperty("name", "All"); addProperty("type_name", "whole"); addProperty("pinned", true); addProperty("owner", "anyone")
            })
            addAll(labels)
        })
    }

    /** An uploaded file; the url and the PUT may differ by the bucket in front (path or host style). */
    fun file(path: String) = files[path]
        ?: files.entries.firstOrNull { it.key.endsWith("/$path") || path.endsWith("/${it.key}") }?.value

    fun newId(prefix: String) = "$prefix${System.currentTimeMillis() % 100000}${nextId++}"

    fun now() = System.currentTimeMillis() / 1000

    // ---- lookups

    /** The user the token belongs to; null for a guest. */
    fun user(call: Call): JsonObject? = call.token?.let { t -> users.values.firstOrNull { it.string("token") == t } }

    fun requireUser(call: Call) = user(call) ?: throw ApiError(401, "unauthorized", "Please log in")

    fun space(identifier: String) = spaces[identifier] ?: throw ApiError(404, "space_not_found", "The space does not exist")

    fun member(identifier: String, userId: String?) = userId?.let { members[identifier]?.get(it) }

    /** The caller's membership of the space, or 403 no_permission. */
    fun requireMember(call: Call, identifier: String): Pair<JsonObject, JsonObject> {
        space(identifier)
        val user = requireUser(call)
        val member = member(identifier, user.string("id")) ?: throw ApiError(403, "no_permission", "Join the space first")
        return user to member
    }

    fun isManager(member: JsonObject?) = member?.string("role") in setOf("admin", "co_admin")

    /** The caller, who must manage the space (its admin or a co-admin), or 403 no_permission with [message]. */
    fun requireManager(call: Call, identifier: String, message: String = "Only managers can do this"): JsonObject {
        val (user, member) = requireMember(call, identifier)
        if (!isManager(member)) throw ApiError(403, "no_permission", message)
        return user
    }

    /** 403 unless the caller ([user], [member] of the space) is [ownerId] or manages the space. */
    fun requireOwnerOrManager(ownerId: String?, user: JsonObject, member: JsonObject) {
        if (ownerId != user.string("id") && !isManager(member)) throw ApiError(403, "no_permission", "Not allowed")
    }

    /** The caller and their topic [id] of the space: one they wrote, or any in a space they manage. */
    fun ownTopic(call: Call, identifier: String, id: String): Pair<JsonObject, JsonObject> {
        val (user, member) = requireMember(call, identifier)
        val topic = topic(identifier, id)
        requireOwnerOrManager(topic.string("author"), user, member)
        return user to topic
    }

    /** Removes [topic] and its comments. */
    fun removeTopic(topic: JsonObject) {
        topics.remove(topic)
        comments.removeAll { it.string("topic") == topic.string("id") }
    }

    fun topic(identifier: String, id: String) = topics.firstOrNull { it.string("id") == id && it.string("space") == identifier }
        ?: throw ApiError(404, "topic_not_found", "The topic does not exist")

    fun comment(id: String) = comments.firstOrNull { it.string("id") == id }
        ?: throw ApiError(404, "comment_not_found", "The comment does not exist")

    fun likers(key: String) = likes.getOrPut(key) { LinkedHashSet() }

    /** Tells [toUser] of [from]'s like, comment or reply ([type]) on their topic, with the words said. */
    fun notify(toUser: String?, from: JsonObject, identifier: String, type: String, topicId: String, text: String? = null) {
        if (toUser == null || toUser == from.string("id")) return
        notifications += JsonObject().apply {
            addProperty("id", newId("n"))
            addProperty("user", toUser)
            addProperty("identifier", identifier)
            addProperty("type", type)
            addProperty("from", from.string("id"))
            addProperty("topic", topicId)
            addProperty("content", text)
            addProperty("created_ts", now())
            addProperty("read", false)
        }
    }

    // ---- the JSON the app parses

    /** ui.login.UserInfo; with [membership] also the member's role and standing in a space. */
    fun userJson(userId: String?, membership: JsonObject? = null, identifier: String? = null): JsonObject? {
        val u = users[userId ?: return null] ?: return null
        return JsonObject().apply {
            addProperty("id", userId)
            addProperty("no", u.string("no") ?: userId)
            // A member's own name and avatar in the space go before the account's.
            addProperty("nickname", membership?.string("nickname") ?: u.string("nickname"))
            addProperty("bio", u.string("bio"))
            add("avatar", membership?.obj("avatar") ?: JsonObject().apply { addProperty("url", u.string("avatar") ?: "") })
            if (membership != null) {
                addProperty("role", membership.string("role") ?: "member")
                for (key in listOf("title", "level", "experiences", "created_ts", "is_vip", "check_in_days", "ban_end_ts", "notice", "expired", "expire_ts")) {
                    membership.get(key)?.let { add(key, it) }
                }
                addProperty("topics_count", topics.count { it.string("space") == identifier && it.string("author") == userId })
                addProperty("check_in_notes_count", topics.count {
                    it.string("space") == identifier && it.string("author") == userId && it.string("type") == "check_in_note"
                })
            }
        }
    }

    fun memberJson(identifier: String, userId: String?) = member(identifier, userId)?.let { userJson(userId, it, identifier) }

    /** The signed-in user as v2/user and v2/login answer: with phone and access token. */
    fun accountJson(user: JsonObject) = userJson(user.string("id"))!!.apply {
        addProperty("phone_number", user.string("phone_number"))
        addProperty("country_code", user.string("country_code"))
        add("access_token", JsonObject().apply { addProperty("token", user.string("token")) })
        add("login_methods", JsonArray().apply { add("mobile"); if (user.has("wechat_code")) add("wechat") })
        addProperty("wechat_nickname", user.string("wechat_nickname"))
    }

    /** model.Coterie as [viewer] sees it. */
    fun spaceJson(identifier: String, viewer: JsonObject?): JsonObject {
        val s = space(identifier)
        val all = members[identifier].orEmpty()
        val admin = all.entries.firstOrNull { it.value.string("role") == "admin" }?.key
        return s.deepCopy().apply {
            if (!has("id")) addProperty("id", identifier)
            // Every space has a theme colour (the app sends the first one when none is picked).
            if (!has("theme_color")) config.list("theme_colors").firstOrNull()?.let { add("theme_color", it) }
            // What its share sheets read: its link, and its icon (the plain one when it has none).
            if (!has("share_url")) addProperty("share_url", "$base/spaces/$identifier")
            if (!has("icon")) add("icon", JsonObject().apply { addProperty("url", "$base/icons/space.png") })
            // The space keeps all its labels; the app reads the pinned ones.
            remove("labels")
            s.get("labels")?.takeIf { it.isJsonArray }?.let { all ->
                add("pinned_labels", JsonArray().apply {
                    all.asJsonArray.map { it.asJsonObject }.filter { it.get("pinned")?.asBoolean == true }.forEach { add(labelJson(identifier, it)) }
                })
            }
            addProperty("users_count", all.size)
            addProperty("topics_count", topics.count { it.string("space") == identifier })
            add("admin", memberJson(identifier, admin))
            add("me", memberJson(identifier, viewer?.string("id")))
            add("latest_members", JsonArray().apply {
                all.keys.reversed().take(5).forEach { add(memberJson(identifier, it)) }
            })
        }
    }

    /** model.Topic as [viewer] sees it. */
    fun topicJson(t: JsonObject, viewer: JsonObject?): JsonObject {
        val id = t.string("id")!!
        val identifier = t.string("space")!!
        val topicComments = comments.filter { it.string("topic") == id && it.string("comment") == null }
        val likedBy = likers("topic:$id")
        return t.deepCopy().apply {
            remove("space"); remove("author"); remove("content")
            if (!has("type")) addProperty("type", "topic")
            // a check-in note's day as its check-in time (a note made through the app has its own)
            if (!has("checked_in_ts")) t.string("checked_in_date")?.let {
                addProperty("checked_in_ts", java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(it).time / 1000)
            }
            addProperty("excerpt", t.string("excerpt") ?: plain(t.string("content")).take(140))
            if (!has("body")) addProperty("body", t.string("content"))
            add("space", JsonObject().apply {
                addProperty("id", spaces[identifier]?.string("id") ?: identifier)
                addProperty("identifier", identifier)
                addProperty("name", spaces[identifier]?.string("name"))
            })
            add("author", memberJson(identifier, t.string("author")) ?: userJson(t.string("author")))
            // A topic in an area of a space with open areas (its menu's area rows).
            addProperty("isOpenArea", spaces[identifier]?.get("open_partition")?.asBoolean == true && t.has("partition_id"))
            addProperty("comments_count", comments.count { it.string("topic") == id })
            addProperty("likes_count", likedBy.size)
            addProperty("liked", viewer?.string("id") in likedBy)
            addProperty("favorites_count", likers("favorite:$id").size)
            addProperty("favorited", viewer?.string("id") in likers("favorite:$id"))
            add("latest_liked_members", JsonArray().apply { likedBy.toList().takeLast(5).forEach { add(userJson(it)) } })
            add("latest_comments", JsonArray().apply { topicComments.takeLast(3).forEach { add(commentJson(it, viewer)) } })
            // A vote counts its voters; meVote marks the viewer's option.
            t.obj("vote")?.let { v ->
                add("vote", v.deepCopy().apply {
                    val options = JsonArray()
                    var count = 0
                    v.list("options").forEach { o ->
                        val voters = o.get("voters")?.asJsonArray?.map { it.asString }.orEmpty()
                        count += voters.size
                        options.add(o.deepCopy().apply {
                            remove("voters")
                            addProperty("memberCount", voters.size)
                            addProperty("meVote", viewer?.string("id") in voters)
                        })
                    }
                    add("options", options)
                    addProperty("count", count)
                })
            }
            // The area the topic is in, as the space holds it.
            spaces[identifier]?.list("partitions")?.firstOrNull { it.string("id") == t.string("partition_id") }?.let { add("partition", it) }
            // The labels the topic names by id, as the space holds them.
            val spaceLabels = spaces[identifier]?.get("labels")?.asJsonArray?.map { it.asJsonObject }.orEmpty()
            if (t.get("labels")?.isJsonArray == true) {
                add("labels", JsonArray().apply {
                    t.list("labels").forEach { ref -> add(spaceLabels.firstOrNull { it.string("id") == ref.string("id") }?.let { labelJson(identifier, it) } ?: ref) }
                })
            }
        }
    }

    /** model.Label with the count of its topics and its area. */
    fun labelJson(identifier: String, l: JsonObject): JsonObject = l.deepCopy().apply {
        remove("partition_id"); remove("member_ids")
        addProperty("topics_count", topics.count { t -> t.string("space") == identifier && t.list("labels").any { it.string("id") == l.string("id") } })
        l.string("partition_id")?.let { id ->
            add("partition", spaces[identifier]?.get("partitions")?.asJsonArray?.firstOrNull { it.asJsonObject.string("id") == id })
        }
    }

    /** model.CommentReply; a comment carries its latest replies. */
    fun commentJson(c: JsonObject, viewer: JsonObject?): JsonObject {
        val id = c.string("id")!!
        val topic = topics.firstOrNull { it.string("id") == c.string("topic") }
        val identifier = topic?.string("space").orEmpty()
        val replies = comments.filter { it.string("comment") == id }
        val likedBy = likers("comment:$id")
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("commentId", id)
            c.string("comment")?.let { addProperty("rootCommentId", it) }
            addProperty("content", c.string("content"))
            c.get("attachment")?.let { add("attachment", it) }
            addProperty("created_at", c.get("created_at")?.asLong ?: 0)
            add("user", memberJson(identifier, c.string("user")) ?: userJson(c.string("user")))
            // whom a reply to it answers: a comment's author (the reply box's "Reply to"), a reply's parent's
            (c.string("reply_to") ?: c.string("user").takeIf { c.string("comment") == null })?.let { add("repliedMember", userJson(it)) }
            addProperty("likeCount", likedBy.size)
            addProperty("isLiked", viewer?.string("id") in likedBy)
            addProperty("replyCount", replies.size)
            if (c.string("comment") == null) {
                add("replies", JsonArray().apply { replies.takeLast(2).forEach { add(commentJson(it, viewer)) } })
            }
            // the tips on it, the largest first, and their count and sum
            val tipped = tips.filter { it.string("target") == "comment:$id" }.sortedByDescending { it.get("outcome").asInt }
            if (tipped.isNotEmpty()) {
                add("tips", JsonArray().apply { tipped.forEach { t -> add(JsonObject().apply {
                    addProperty("id", t.string("id")); addProperty("outcome", t.get("outcome").asInt)
                    add("tipper", userJson(t.string("tipper"))); add("texts", JsonArray())
                }) } })
                addProperty("sumTipCount", tipped.size)
                addProperty("sumTipOutcome", tipped.sumOf { it.get("outcome").asInt })
            }
        }
    }

    private fun plain(html: String?) = html.orEmpty().replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
}

/** A page of [items] (page from 1) with the meta the app reads: page, per_page, total, more. */
fun page(key: String, items: List<JsonElement>, page: Int, perPage: Int): JsonObject {
    val from = ((page - 1) * perPage).coerceIn(0, items.size)
    val to = (from + perPage).coerceAtMost(items.size)
    return listJson(key, items.subList(from, to), JsonObject().apply {
        addProperty("page", page)
        addProperty("per_page", perPage)
        addProperty("total", items.size)
        addProperty("more", to < items.size)
    })
}

fun listJson(key: String, items: List<JsonElement>, meta: JsonObject) = JsonObject().apply {
    add(key, JsonArray().apply { items.forEach { add(it) } })
    add("meta", meta)
}

fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.list(key: String): List<JsonObject> = get(key)?.takeIf { it.isJsonArray }?.asJsonArray
    ?.map { it.asJsonObject }.orEmpty()
