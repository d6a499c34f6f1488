// Stand-in for the app's API server: the punch (check-in) activities of the spaces, the check-ins
// (punch notes, kept as topics with an activity_id and a checked_in_date) and the punch calendar
// (PunchApi). A space's activities come from its "activities" in the seed and from what the app
// creates; each holds the settings the app sends (PunchRequestModel).
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun punchRoutes(r: Router, state: () -> Store) {

    fun activities(s: Store, identifier: String): JsonArray =
        s.space(identifier).let { it.get("activities")?.asJsonArray ?: JsonArray().also { a -> it.add("activities", a) } }

    fun activity(s: Store, identifier: String, id: String?): JsonObject =
        activities(s, identifier).map { it.asJsonObject }.firstOrNull { it.string("id") == id }
            ?: throw ApiError(404, "activity_not_found", "The check-in does not exist")

    /** The punch notes of an activity, of one member when userId is given. */
    fun notes(s: Store, identifier: String, activityId: String, userId: String? = null) = s.topics.filter {
        it.string("space") == identifier && it.string("activity_id") == activityId && (userId == null || it.string("author") == userId)
    }

    fun activityJson(s: Store, identifier: String, a: JsonObject, viewer: JsonObject?): JsonObject {
        val id = a.string("id")!!
        val all = notes(s, identifier, id)
        val today = day(Date())
        return a.deepCopy().apply {
            addProperty("coterieId", identifier)
            addProperty("status", a.get("status")?.asInt ?: 1)
            addProperty("recordCount", all.size)
            addProperty("userCount", s.members[identifier].orEmpty().size)
            addProperty("punchUserCount", all.filter { it.string("checked_in_date") == today }.map { it.string("author") }.toSet().size)
            addProperty("punchStatus", if (all.any { it.string("author") == viewer?.string("id") && it.string("checked_in_date") == today }) 1 else 0)
            addProperty("isInPunchTime", inPunchTime(a))
            // what a note must hold, under the names the check-in editor reads (SpaceActivity)
            for ((count, rule) in listOf("textCount" to "noteRuleWord", "imageCount" to "noteRuleImage", "audioCount" to "noteRuleAudio", "videoCount" to "noteRuleVideo")) {
                a.string(rule)?.let { addProperty(count, it.toIntOrNull() ?: 0) }
            }
        }
    }

    // The space's ongoing activity (of an area when partition_id is given); none is code "-1", which the app
    // takes for "no check-in" (CoterieFragment.requestPunchActivity, ErrorHandler) rather than an error to show.
    r.get("v2/spaces/{identifier}/activity") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val area = call.query("partition_id")
        val a = activities(s, identifier).map { it.asJsonObject }
            .lastOrNull { (it.get("status")?.asInt ?: 1) == 1 && (area == null || it.string("partitionId") == area) }
            ?: throw ApiError(404, "-1", "No check-in in this space")
        activityJson(s, identifier, a, s.user(call))
    }

    r.get("v2/{identifier}/activities/{id}") { call ->
        val s = state()
        activityJson(s, call.path("identifier"), activity(s, call.path("identifier"), call.path("id")), s.user(call))
    }

    // A manager starts a check-in with its settings (PunchRequestModel).
    r.post("v2/{identifier}/activities") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (user, member) = s.requireMember(call, identifier)
        if (!s.isManager(member)) throw ApiError(403, "no_permission", "Only admins start check-ins")
        val a = call.body.deepCopy().apply {
            addProperty("id", s.newId("a"))
            addProperty("status", 1)
            addProperty("creator", user.string("id"))
            addProperty("created_ts", s.now())
            call.str("partition_id")?.let { addProperty("partitionId", it) }
        }
        activities(s, identifier).add(a)
        activityJson(s, identifier, a, user)
    }

    r.get("v2/{identifier}/activities/{id}/settings") { call -> activity(state(), call.path("identifier"), call.path("id")) }

    for (setting in listOf("setting", "setting_notice", "setting_note", "setting_auto_topic", "setting_multi", "setting_fill")) {
        r.post("v2/{identifier}/activities/{id}/$setting") { call ->
            val s = state()
            val (_, member) = s.requireMember(call, call.path("identifier"))
            if (!s.isManager(member)) throw ApiError(403, "no_permission", "Only admins change check-ins")
            val a = activity(s, call.path("identifier"), call.path("id"))
            call.body.entrySet().forEach { (k, v) -> a.add(k, v) }
            JsonObject()
        }
    }

    for ((path, status) in listOf("restart" to 1, "finish" to 0)) {
        r.post("v2/{identifier}/activities/{id}/$path") { call ->
            val s = state()
            val identifier = call.path("identifier")
            val (user, member) = s.requireMember(call, identifier)
            if (!s.isManager(member)) throw ApiError(403, "no_permission", "Only admins end check-ins")
            val a = activity(s, identifier, call.path("id"))
            a.addProperty("status", status)
            // finish answers the check-in's topic in the feed when there is one.
            s.topics.firstOrNull { it.string("id") == a.string("topic") }?.let { s.topicJson(it, user) } ?: JsonObject()
        }
    }

    // A member checks in: a punch note on the day of punch_time (now when absent).
    r.post("v2/{identifier}/activities/{activity_id}/check_in_notes") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (user, _) = s.requireMember(call, identifier)
        val a = activity(s, identifier, call.path("activity_id"))
        if ((a.get("status")?.asInt ?: 1) != 1) throw ApiError(422, "activity_finished", "The check-in has ended")
        val time = call.str("punch_time")?.toLongOrNull() ?: s.now()
        val date = day(Date(time * 1000))
        val today = day(Date())
        if (date > today) throw ApiError(422, "future_date", "You can't check in for a later day")
        val late = date < today
        if (late && remaining(s, identifier, a, user.string("id")!!, date) == 0) {
            throw ApiError(422, "no_fill_left", "No late check-ins left")
        }
        val mine = notes(s, identifier, a.string("id")!!, user.string("id"))
        if (a.string("allowMulti") != "1" && mine.any { it.string("checked_in_date") == date }) {
            throw ApiError(422, "already_checked_in", "Already checked in on this day")
        }
        val topic = JsonObject().apply {
            addProperty("id", s.newId("t"))
            addProperty("space", identifier)
            addProperty("author", user.string("id"))
            addProperty("type", "check_in_note")
            addProperty("activity_id", a.string("id"))
            addProperty("title", a.string("title"))
            addProperty("content", call.str("content") ?: "")
            addProperty("created_ts", s.now())
            addProperty("checked_in_ts", time)
            addProperty("checked_in_date", date)
            addProperty("fill", late)
            addProperty("display", a.string("autoTopic") != "0")
        }
        s.topics += topic
        s.topicJson(topic, user)
    }

    // PunchCalendarInfoResponse: a member's check-ins in an activity.
    r.get("v2/{identifier}/calendar/check_in_count") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val a = activity(s, identifier, call.query("activity_id"))
        val userId = call.query("user_id") ?: s.requireUser(call).string("id")
        val mine = notes(s, identifier, a.string("id")!!, userId)
        JsonObject().apply {
            add("userInfo", s.memberJson(identifier, userId) ?: s.userJson(userId) ?: throw ApiError(404, "user_not_found", "No such user"))
            addProperty("punchCount", mine.size)
            addProperty("days", mine.map { it.string("checked_in_date") }.toSet().size)
            addProperty("showMarkHint", false)
        }
    }

    // PunchCalendarResponse: the month of "time" (yyyy-MM-dd) of a member, with the punched days.
    fun month(call: Call, userId: String?): JsonObject {
        val s = state()
        val identifier = call.path("identifier")
        val a = activity(s, identifier, call.query("activity_id"))
        val viewer = s.user(call)
        val uid = userId ?: viewer?.string("id")
        val asked = call.query("time") ?: day(Date())
        val c = Calendar.getInstance().apply { time = parse(asked) }
        val prefix = String.format("%04d-%02d", c[Calendar.YEAR], c[Calendar.MONTH] + 1)
        val fillType = a.string("fillType") ?: ""
        return JsonObject().apply {
            addProperty("year", c[Calendar.YEAR])
            addProperty("month", c[Calendar.MONTH] + 1)
            addProperty("day", c[Calendar.DAY_OF_MONTH])
            addProperty("endDate", a.string("expiryEnd") ?: "")
            addProperty("hasEndDate", if (a.string("expiryType") == "1" && !a.string("expiryEnd").isNullOrEmpty()) 1 else 0)
            add("space", activityJson(s, identifier, a, viewer))
            add("coterie", s.spaceJson(identifier, viewer))
            addProperty("currentType", when { fillType.startsWith("Week") -> "Week"; fillType.startsWith("Month") -> "Month"; else -> "NoLimit" })
            addProperty("rule", fillType)
            addProperty("remainingOpportunity", if (uid == null) 0 else remaining(s, identifier, a, uid, day(c.time)))
            addProperty("punchEnabled", (a.get("status")?.asInt ?: 1) == 1)
            addProperty("canPunch", uid != null && uid == viewer?.string("id") && s.member(identifier, uid) != null)
            addProperty("monthMode", "Month")
            add("records", JsonArray().apply {
                if (uid != null) notes(s, identifier, a.string("id")!!, uid).mapNotNull { it.string("checked_in_date") }
                    .filter { it.startsWith(prefix) }.toSortedSet().forEach { add(it) }
            })
        }
    }

    r.get("v2/{identifier}/calendar/month_check_in_records") { call -> month(call, call.query("user_id")) }

    r.get("v2/{identifier}/calendar/surplus_check_in_count") { call -> month(call, null) }

    // SubjectNoteResponse: the notes of an activity (of one member, of one day), newest first.
    r.get("v2/{identifier}/calendar/check_in_records") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val a = activity(s, identifier, call.query("activity_id"))
        val date = call.query("time")
        // include_me: user_id is the viewer, listed with everyone (a day's subject); else only that member's.
        val list = notes(s, identifier, a.string("id")!!, call.query("user_id").takeIf { call.query("include_me") != "true" })
            .filter { date == null || it.string("checked_in_date") == date }
            .sortedByDescending { it.get("created_ts")?.asLong ?: 0 }
        page("topics", list.map { s.topicJson(it, s.user(call)) }, call.int("page", 1), 20)
    }

    // PuncherCalendarUserResponse: the members with their check-ins, by count or by join time.
    r.get("v2/{identifier}/calendar/user_check_in_records") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val a = activity(s, identifier, call.query("activity_id"))
        val name = call.query("nickname")
        // PuncherCalendarUserResponse.Item: {member, dakaCount}.
        val rows = s.members[identifier].orEmpty().keys.mapNotNull { uid ->
            s.memberJson(identifier, uid)?.let { m -> JsonObject().apply { add("member", m); addProperty("dakaCount", notes(s, identifier, a.string("id")!!, uid).size) } }
        }.filter { name == null || it.obj("member")?.string("nickname").orEmpty().contains(name) }
        val sorted = if (call.query("sort") == "count") rows.sortedByDescending { it.get("dakaCount").asInt } else rows
        page("list", sorted, call.int("pageNumber", 1), call.int("pageSize", 10))
    }
}

/** Late check-ins left in the week or month of date: -1 without limit, 0 when none are allowed. */
private fun remaining(s: Store, identifier: String, a: JsonObject, userId: String, date: String): Int {
    if (a.string("allowFill") != "1") return 0
    val fillType = a.string("fillType") ?: return 0
    if (fillType == "-1") return -1
    val allowed = fillType.substringAfter('_').toIntOrNull() ?: return 0
    val c = Calendar.getInstance().apply { time = parse(date) }
    val field = if (fillType.startsWith("Week")) Calendar.WEEK_OF_YEAR else Calendar.MONTH
    val used = s.topics.count {
        it.string("space") == identifier && it.string("activity_id") == a.string("id") && it.string("author") == userId &&
            it.get("fill")?.asBoolean == true &&
            Calendar.getInstance().apply { time = parse(it.string("checked_in_date")!!) }.let { d -> d[field] == c[field] && d[Calendar.YEAR] == c[Calendar.YEAR] }
    }
    return (allowed - used).coerceAtLeast(0)
}

/** Within the daily window (dayStart-dayEnd, HH:mm) when one is set. */
private fun inPunchTime(a: JsonObject): Boolean {
    val start = a.string("dayStart").orEmpty()
    val end = a.string("dayEnd").orEmpty()
    if (a.string("dakaTimeType") != "0" || start.isEmpty() || end.isEmpty()) return true
    val now = SimpleDateFormat("HH:mm", Locale.US).format(Date())
    return now in start..end
}

private fun day(date: Date) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

private fun parse(text: String): Date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text.take(10))
    ?: throw ApiError(400, "bad_date", "Not a date: $text")
