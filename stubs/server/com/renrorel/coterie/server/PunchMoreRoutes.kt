// Stand-in for the app's API server: the rest of the check-ins (PunchApi): an activity's daily
// subjects (kept in its "subjects": id, activityId, subjectTitle, subjectText, subjectDate,
// subjectStatus, subjectAttachments), editing and deleting punch notes, highlighting them, the
// managers' remarks (scores) on them, the score rank, the rules (the seed's config
// "activity_rules") and the remaining settings.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun punchMoreRoutes(r: Router, state: () -> Store) {

    fun activity(s: Store, identifier: String, id: String?): JsonObject =
        s.space(identifier).get("activities")?.asJsonArray?.map { it.asJsonObject }?.firstOrNull { it.string("id") == id }
            ?: throw ApiError(404, "activity_not_found", "The check-in does not exist")

    /** The activity of [id] in whichever space holds it, with that space. */
    fun activityAnywhere(s: Store, id: String?): Pair<String, JsonObject> = s.spaces.entries.firstNotNullOfOrNull { (identifier, sp) ->
        sp.get("activities")?.asJsonArray?.map { it.asJsonObject }?.firstOrNull { it.string("id") == id }?.let { identifier to it }
    } ?: throw ApiError(404, "activity_not_found", "The check-in does not exist")

    fun subjects(a: JsonObject) = a.get("subjects")?.asJsonArray ?: JsonArray().also { a.add("subjects", it) }

    fun requireManager(s: Store, call: Call, identifier: String) = s.requireManager(call, identifier, "Only admins change check-ins")

    fun subjectJson(s: Store, sub: JsonObject) = sub.deepCopy().apply {
        addProperty("userCount", s.topics.filter { it.string("check_in_subject_id") == sub.string("id") }.map { it.string("author") }.toSet().size)
    }

    fun note(s: Store, identifier: String, id: String?) = s.topics.firstOrNull { it.string("space") == identifier && it.string("id") == id && it.string("activity_id") != null }
        ?: throw ApiError(404, "topic_not_found", "The check-in note does not exist")

    // ---- subjects

    r.get("v2/activities/{activity_id}/subjects") { call ->
        val s = state()
        val (_, a) = activityAnywhere(s, call.path("activity_id"))
        val status = call.query("subjectStatus")?.toIntOrNull()
        val list = subjects(a).map { it.asJsonObject }.filter { status == null || it.get("subjectStatus")?.asInt == status }
            .sortedByDescending { it.string("subjectDate") }
        page("list", list.map { subjectJson(s, it) }, call.int("page", 1), call.int("per_page", 20))
    }

    fun subjectOn(a: JsonObject, date: String?) = subjects(a).map { it.asJsonObject }.firstOrNull { it.string("subjectDate") == date?.take(10) }

    r.get("v2/activities/{activity_id}/subjects/detail_by_date") { call ->
        val s = state()
        val (_, a) = activityAnywhere(s, call.path("activity_id"))
        subjectJson(s, subjectOn(a, call.query("subject_date")) ?: throw ApiError(404, "subject_not_found", "No subject on this day"))
    }

    // A day takes one subject: saveflag is false when the day has one.
    r.get("v2/activities/{activity_id}/subjects/save_flag") { call ->
        val (_, a) = activityAnywhere(state(), call.path("activity_id"))
        JsonObject().apply { addProperty("saveflag", subjectOn(a, call.query("subjectDate")) == null) }
    }

    r.get("v2/activities/{activity_id}/subjects/{id}") { call ->
        val s = state()
        val (_, a) = activityAnywhere(s, call.path("activity_id"))
        subjectJson(s, subjects(a).map { it.asJsonObject }.firstOrNull { it.string("id") == call.path("id") }
            ?: throw ApiError(404, "subject_not_found", "The subject does not exist"))
    }

    fun fillSubject(sub: JsonObject, call: Call) {
        for ((from, to) in listOf("subjectTitle" to "subjectTitle", "body" to "subjectText", "subjectDate" to "subjectDate")) {
            call.str(from)?.let { sub.addProperty(to, it) }
        }
        call.str("subjectStatus")?.toIntOrNull()?.let { sub.addProperty("subjectStatus", it) }
        sub.addProperty("subjectAbstract", sub.string("subjectText").orEmpty().replace(Regex("<[^>]*>"), "").take(80))
    }

    r.post("v2/activities/{activity_id}/subjects") { call ->
        val s = state()
        val (identifier, a) = activityAnywhere(s, call.path("activity_id"))
        requireManager(s, call, identifier)
        if (subjectOn(a, call.str("subjectDate")) != null) throw ApiError(422, "subject_exists", "The day has a subject")
        subjects(a).add(JsonObject().apply {
            addProperty("id", s.newId("sub"))
            addProperty("activityId", a.string("id"))
            addProperty("subjectStatus", 1)
            fillSubject(this, call)
        })
        JsonObject()
    }

    r.post("v2/activities/{activity_id}/subjects/{id}") { call ->
        val s = state()
        val (identifier, a) = activityAnywhere(s, call.path("activity_id"))
        requireManager(s, call, identifier)
        val sub = subjects(a).map { it.asJsonObject }.firstOrNull { it.string("id") == call.path("id") }
            ?: throw ApiError(404, "subject_not_found", "The subject does not exist")
        fillSubject(sub, call)
        JsonObject()
    }

    r.post("v3/topic/activity/delSubject") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        requireManager(s, call, identifier)
        subjects(activity(s, identifier, call.str("activity_id"))).removeAll { it.asJsonObject.string("id") == call.str("id") }
        null
    }

    // The file [id] among a subject's attachments.
    r.get("v2/subjects/{subject_id}/attachments/{id}") { call ->
        val s = state()
        val sub = s.spaces.values.flatMap { sp -> sp.get("activities")?.asJsonArray?.map { it.asJsonObject }.orEmpty() }
            .flatMap { subjects(it).map { e -> e.asJsonObject } }.firstOrNull { it.string("id") == call.path("subject_id") }
            ?: throw ApiError(404, "subject_not_found", "The subject does not exist")
        sub.obj("subjectAttachments")?.obj("files")?.obj(call.path("id")) ?: throw ApiError(404, "attachment_not_found", "No such file")
    }

    // ---- notes

    r.post("v2/{identifier}/activities/{activity_id}/check_in_notes/{id}") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (user, _) = s.requireMember(call, identifier)
        val n = note(s, identifier, call.path("id"))
        if (n.string("author") != user.string("id")) throw ApiError(403, "no_permission", "Not your check-in")
        call.str("content")?.let { n.addProperty("content", it) }
        call.body.get("attachments")?.takeUnless { it.isJsonNull }?.let { n.add("attachments", it) }
        val labels = (call.body.get("labels")?.asJsonArray?.map { it.asString }.orEmpty() +
            call.body.get("pinnedLabels")?.asJsonArray?.map { it.asString }.orEmpty()).distinct()
        if (call.body.has("labels") || call.body.has("pinnedLabels")) {
            n.add("labels", JsonArray().apply { labels.forEach { id -> add(JsonObject().apply { addProperty("id", id) }) } })
        }
        n.addProperty("updated_ts", s.now())
        s.topicJson(n, user)
    }

    r.post("v3/topic/activity/delPushCard") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val (user, member) = s.requireMember(call, identifier)
        val n = note(s, identifier, call.str("id"))
        s.requireOwnerOrManager(n.string("author"), user, member)
        s.removeTopic(n)
        JsonObject()
    }

    for ((path, on) in listOf("v2/{identifier}/check_in_notes/{id}/highlight" to true, "v2/{identifier}/check_in_notes/{id}/remove_highlight" to false)) {
        r.post(path) { call ->
            val s = state()
            val identifier = call.path("identifier")
            val user = requireManager(s, call, identifier)
            val n = note(s, identifier, call.path("id"))
            n.addProperty("highlighted", on)
            if (on) n.add("highlight_member", s.memberJson(identifier, user.string("id"))) else n.remove("highlight_member")
            s.topicJson(n, user)
        }
    }

    // ---- remarks (a manager's score and words on a note)

    fun remarks(n: JsonObject) = n.get("remarks")?.asJsonArray ?: JsonArray().also { n.add("remarks", it) }

    fun remarkOf(s: Store, identifier: String, id: String?): Pair<JsonObject, JsonObject> =
        s.topics.filter { it.string("space") == identifier }.firstNotNullOfOrNull { t ->
            remarks(t).map { it.asJsonObject }.firstOrNull { it.string("id") == id }?.let { t to it }
        } ?: throw ApiError(404, "remark_not_found", "The remark does not exist")

    r.post("v2/{identifier}/remarks") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val user = requireManager(s, call, identifier)
        val n = note(s, identifier, call.str("id"))
        JsonObject().apply {
            addProperty("id", s.newId("rm"))
            addProperty("content", call.str("content"))
            addProperty("score", call.body.get("editorScore")?.asInt ?: 0)
            add("user", s.memberJson(identifier, user.string("id")))
            call.body.get("audio")?.let { add("audio", it) }
            remarks(n).add(this)
        }
    }

    r.post("v2/{identifier}/remarks/{id}") { call ->
        val s = state()
        val identifier = call.path("identifier")
        requireManager(s, call, identifier)
        val (_, rm) = remarkOf(s, identifier, call.path("id"))
        call.str("content")?.let { rm.addProperty("content", it) }
        call.body.get("editorScore")?.takeUnless { it.isJsonNull }?.let { rm.add("score", it) }
        call.body.get("audio")?.takeUnless { it.isJsonNull }?.let { rm.add("audio", it) }
        rm
    }

    r.post("v3/topic/remark/delRemark") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        requireManager(s, call, identifier)
        val (n, rm) = remarkOf(s, identifier, call.str("id"))
        remarks(n).remove(rm)
        rm
    }

    // The members of an activity by the scores of the remarks on their notes (type "score") or
    // by their check-ins; map.me is the caller's place.
    // RankListResponse: the members by their check-ins of the period (type "week", "month" or
    // "total"), each as RankMember {member, rankNum, dakaCount, score (the remarks' scores)}; "map"
    // is the caller's own place (RankMine).
    r.get("v2/{identifier}/scores/rank") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val since = java.util.Calendar.getInstance().apply {
            when (call.query("type")) {
                "week" -> set(java.util.Calendar.DAY_OF_WEEK, firstDayOfWeek)
                "month" -> set(java.util.Calendar.DAY_OF_MONTH, 1)
                else -> timeInMillis = 0
            }
        }.let { java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(it.time) }
        val notes = s.topics.filter {
            it.string("space") == identifier && it.string("activity_id") == call.query("activity_id") && it.string("checked_in_date").orEmpty() >= since
        }
        val ranked = notes.groupBy { it.string("author") }.entries.sortedByDescending { it.value.size }
        fun place(i: Int, uid: String?, list: List<JsonObject>) = JsonObject().apply {
            addProperty("rankNum", i + 1)
            addProperty("dakaCount", list.size)
            addProperty("score", list.sumOf { n -> remarks(n).sumOf { it.asJsonObject.get("score")?.asInt ?: 0 } })
            add(if (i < 0) "me" else "member", s.memberJson(identifier, uid))
        }
        val rows = ranked.mapIndexed { i, (uid, list) -> place(i, uid, list) }
        val me = s.user(call)?.string("id")
        val p = page("list", rows, call.int("pageNumber", 1), 20)
        p.addProperty("dakaUserCount", ranked.size)
        val mine = ranked.indexOfFirst { it.key == me }
        p.add("map", place(-1, me, ranked.getOrNull(mine)?.value.orEmpty()).apply { addProperty("rankNum", mine + 1) })
        p
    }

    r.get("v2/activity/rules") { JsonObject().apply { add("rules", state().config.get("activity_rules") ?: JsonArray()) } }

    // ---- the remaining settings

    for (setting in listOf("setting_daka_time", "setting_expiry")) {
        r.post("v2/{identifier}/activities/{id}/$setting") { call ->
            val s = state()
            requireManager(s, call, call.path("identifier"))
            val a = activity(s, call.path("identifier"), call.path("id"))
            call.body.entrySet().forEach { (k, v) -> a.add(k, v) }
            JsonObject()
        }
    }

    r.post("v1/{identifier}/activities/{id}/showInHome") { call ->
        val s = state()
        requireManager(s, call, call.path("identifier"))
        val a = activity(s, call.path("identifier"), call.path("id"))
        a.add("showInHome", call.body.get("showInHome"))
        a
    }
}
