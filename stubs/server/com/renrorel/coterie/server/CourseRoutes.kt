// Stand-in for the app's API server: the courses of a space (CourseApi): lists, detail, lessons,
// joining a free course, ratings, lesson comments and study progress. A paid course is bought
// through the payment stand-in, which answers unpaid: buying here only gives an order.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun courseRoutes(r: Router, state: () -> Store) {
    fun course(s: Store, id: String?) = s.courses.firstOrNull { it.string("id") == id }
        ?: throw ApiError(404, "course_not_found", "The course does not exist")

    fun buyers(course: JsonObject) = course.getAsJsonArray("buyers") ?: JsonArray().also { course.add("buyers", it) }

    fun isBuy(course: JsonObject, user: JsonObject?) = user != null && buyers(course).any { it.asString == user.string("id") }

    fun lessonOf(s: Store, lessonId: String?): Pair<JsonObject, JsonObject> {
        s.courses.forEach { c -> c.list("lessons").firstOrNull { it.string("lessonId") == lessonId }?.let { return c to it } }
        throw ApiError(404, "lesson_not_found", "The lesson does not exist")
    }

    // CourseDetailResponse for the viewer: bought or not, learners, speaker, where they stopped.
    fun courseJson(s: Store, c: JsonObject, user: JsonObject?) = c.deepCopy().apply {
        for (key in listOf("buyers", "ratings", "comments", "progress", "space")) remove(key)
        addProperty("isBuy", isBuy(c, user))
        addProperty("courseMember", buyers(c).size())
        add("member", s.memberJson(c.string("space").orEmpty(), c.string("member")))
        remove("lessons")
        add("lessons", JsonArray().apply {
            c.list("lessons").forEach { l -> add(l.deepCopy().apply { remove("content"); remove("comments") }) }
        })
        c.obj("progress")?.obj(user?.string("id") ?: "")?.let { add("lastStudyed", it) }
    }

    fun courseList(s: Store, call: Call, mine: Boolean): JsonObject {
        val user = s.user(call)
        val identifier = call.str("identifier")
        val all = s.courses.filter { it.string("space") == identifier && (!mine || isBuy(it, user)) }
        val pageNo = call.body.get("startPage")?.asInt ?: 1
        val size = call.body.get("pageSize")?.asInt ?: 25
        val from = ((pageNo - 1) * size).coerceIn(0, all.size)
        val items = all.subList(from, (from + size).coerceAtMost(all.size))
        return listJson("data", items.map { courseJson(s, it, user) }, JsonObject().apply {
            addProperty("page", pageNo); addProperty("per_page", size); addProperty("total", all.size)
            addProperty("more", from + size < all.size)
        })
    }
    r.post("v4/course/getAPPCourseList") { call -> courseList(state(), call, false) }
    r.post("v4/course/getMyCourseList") { call -> state().let { it.requireUser(call); courseList(it, call, true) } }

    r.post("v4/course/getCourseInfo") { call -> state().let { courseJson(it, course(it, call.str("courseId")), it.user(call)) } }
    r.post("v4/course/selectLessonList") { call -> state().let { courseJson(it, course(it, call.str("courseId")), it.user(call)) } }

    r.post("v4/course/free/joinCourse") { call ->
        val s = state()
        val c = course(s, call.str("courseId"))
        val (user, _) = s.requireMember(call, c.string("space").orEmpty())
        if ((c.get("chargeMode")?.asInt ?: 0) != 0) throw ApiError(403, "course_not_free", "This course is paid")
        if (!isBuy(c, user)) buyers(c).add(user.string("id"))
        null
    }

    // An order for the payment stand-in; nothing is bought until a payment succeeds.
    r.post("v4/course/thirdParty/buyCourse") { call ->
        val s = state()
        val c = course(s, call.str("courseId"))
        s.requireMember(call, c.string("space").orEmpty())
        JsonObject().apply { addProperty("aliOrder", "course_${c.string("id")}_${s.newId("o")}") }
    }

    // ---- ratings

    fun ratings(c: JsonObject) = c.getAsJsonArray("ratings") ?: JsonArray().also { c.add("ratings", it) }

    r.get("v4/course/getCourseRatingScore") { call ->
        val list = ratings(course(state(), call.query("courseId"))).map { it.asJsonObject }
        JsonObject().apply {
            addProperty("score", if (list.isEmpty()) 0.0 else list.sumOf { it.get("score").asDouble } / list.size)
            addProperty("headcount", list.size)
        }
    }

    r.post("v4/course/getCourseRatingCommentList") { call ->
        val s = state()
        val list = ratings(course(s, call.str("courseId"))).map { it.asJsonObject }.reversed()
        val lastId = call.str("lastId")
        val start = if (lastId.isNullOrEmpty()) 0 else list.indexOfFirst { it.string("memberRatingsId") == lastId } + 1
        val items = list.drop(start).take(10)
        listJson("data", items.map { rating ->
            rating.deepCopy().apply { remove("user"); add("memberInfo", s.userJson(rating.string("user"))) }
        }, JsonObject().apply { addProperty("more", start + items.size < list.size); addProperty("total", list.size) })
    }

    r.post("v4/course/getOwnRatingInfo") { call ->
        val s = state()
        val user = s.requireUser(call)
        ratings(course(s, call.str("courseId"))).map { it.asJsonObject }.lastOrNull { it.string("user") == user.string("id") }
            ?: JsonObject()
    }

    // Only one who has the course rates it; a new rating replaces their earlier one.
    r.post("v4/course/rating") { call ->
        val s = state()
        val c = course(s, call.str("courseId"))
        val user = s.requireUser(call)
        if (!isBuy(c, user)) throw ApiError(403, "course_not_bought", "Join the course first")
        val score = call.body.get("score")?.asInt ?: throw ApiError(400, "invalid_score", "A score is needed")
        val list = ratings(c)
        list.firstOrNull { it.asJsonObject.string("user") == user.string("id") }?.let { list.remove(it) }
        list.add(JsonObject().apply {
            addProperty("memberRatingsId", s.newId("r")); addProperty("user", user.string("id"))
            addProperty("score", score); addProperty("comment", call.str("comment")); addProperty("createTime", s.now())
        })
        JsonObject()
    }

    r.post("v4/course/delRating") { call ->
        val s = state()
        val user = s.requireUser(call)
        val id = call.str("memberRatingId")
        s.courses.forEach { c ->
            val list = ratings(c)
            list.firstOrNull { it.asJsonObject.string("memberRatingsId") == id }?.let {
                if (it.asJsonObject.string("user") != user.string("id")) throw ApiError(403, "no_permission", "Not your rating")
                list.remove(it)
            }
        }
        null
    }

    // ---- lessons

    // Watching needs the course, or a trial lesson.
    fun requireWatch(c: JsonObject, l: JsonObject, user: JsonObject?) {
        if ((l.get("auditionStatus")?.asInt ?: 0) != 1 && !isBuy(c, user)) throw ApiError(403, "course_not_bought", "Join the course first")
    }

    r.post("v4/course/lessonDetail") { call ->
        val s = state()
        val (c, l) = lessonOf(s, call.str("lessonId"))
        l.deepCopy().apply {
            remove("comments")
            addProperty("commentCount", comments(l).size())
            addProperty("status", l.get("status")?.asInt ?: 1)
            addProperty("courseStatus", c.get("sellStatus")?.asInt ?: 1)
        }
    }

    r.post("v4/course/coursePlay") { call ->
        val s = state()
        val (c, l) = lessonOf(s, call.str("lessonId"))
        requireWatch(c, l, s.user(call))
        JsonObject().apply { addProperty("playAuth", "auth_${l.string("videoId")}_${s.newId("p")}") }
    }

    r.post("v4/course/recordProgress") { call ->
        val s = state()
        val user = s.requireUser(call)
        val (c, l) = lessonOf(s, call.str("lessonId"))
        val progress = c.obj("progress") ?: JsonObject().also { c.add("progress", it) }
        progress.add(user.string("id"), JsonObject().apply {
            addProperty("lessonId", l.string("lessonId")); addProperty("studyProcess", call.body.get("timestamp")?.asLong ?: 0)
        })
        null
    }

    // ---- lesson comments: stored on the lesson; a reply has parentComment

    fun commentJson(s: Store, all: List<JsonObject>, cm: JsonObject) = cm.deepCopy().apply {
        remove("user")
        add("memberInfo", s.userJson(cm.string("user")))
        val replies = all.filter { it.string("parentComment") == cm.string("commentId") }
        add("children", JsonArray().apply { replies.take(2).forEach { add(it.deepCopy().apply { remove("user"); add("memberInfo", s.userJson(it.string("user"))) }) } })
        addProperty("replyCount", replies.size)
    }

    fun commentPage(s: Store, all: List<JsonObject>, list: List<JsonObject>, meta: JsonObject?): JsonObject {
        val lastId = meta?.string("lastId")
        val size = meta?.get("pageSize")?.asInt ?: 10
        val start = if (lastId.isNullOrEmpty()) 0 else list.indexOfFirst { it.string("commentId") == lastId } + 1
        val items = list.drop(start).take(size)
        return listJson("data", items.map { commentJson(s, all, it) }, JsonObject().apply {
            addProperty("more", start + items.size < list.size); addProperty("total", list.size)
        })
    }

    r.post("v4/course/getCommentList") { call ->
        val s = state()
        val (_, l) = lessonOf(s, call.str("lessonId"))
        val all = comments(l).map { it.asJsonObject }
        commentPage(s, all, all.filter { it.string("parentComment") == null }.reversed(), call.body.obj("meta"))
    }

    fun findComment(s: Store, id: String?): Pair<JsonObject, JsonObject> {
        s.courses.forEach { c -> c.list("lessons").forEach { l ->
            comments(l).map { it.asJsonObject }.firstOrNull { it.string("commentId") == id }?.let { return l to it }
        } }
        throw ApiError(404, "comment_not_found", "The comment was deleted")
    }

    r.post("v4/course/getReplyCommentPage") { call ->
        val s = state()
        val (l, parent) = findComment(s, call.str("commentId"))
        val all = comments(l).map { it.asJsonObject }
        commentPage(s, all, all.filter { it.string("parentComment") == parent.string("commentId") }, call.body.obj("meta"))
    }

    r.post("v4/course/getSingleComment") { call ->
        val s = state()
        val (l, cm) = findComment(s, call.str("commentId"))
        commentJson(s, comments(l).map { it.asJsonObject }, cm)
    }

    fun addComment(call: Call): JsonObject {
        val s = state()
        val (c, l) = lessonOf(s, call.str("lessonId"))
        val user = s.requireUser(call)
        if (!isBuy(c, user)) throw ApiError(403, "course_not_bought", "Join the course first")
        val text = call.str("comment").orEmpty()
        val attachment = call.body.obj("attachment")
        if (text.isBlank() && attachment == null) throw ApiError(400, "empty_comment", "Write something first")
        val cm = JsonObject().apply {
            addProperty("commentId", s.newId("lc")); addProperty("user", user.string("id"))
            addProperty("commentStr", text); addProperty("createTime", s.now())
            call.str("parentComment")?.let { addProperty("parentComment", it) }
            attachment?.let { add("attachment", it) }
        }
        comments(l).add(cm)
        return commentJson(s, comments(l).map { it.asJsonObject }, cm)
    }
    r.post("v4/course/addComment") { call -> addComment(call) }
    r.post("v4/course/replyComment") { call -> addComment(call) }

    // The author, or the space's managers, delete a comment with its replies.
    r.post("v4/course/delLessonsComment") { call ->
        val s = state()
        val user = s.requireUser(call)
        val (l, cm) = findComment(s, call.str("commentId"))
        val identifier = call.str("identifier").orEmpty()
        if (cm.string("user") != user.string("id") && !s.isManager(s.member(identifier, user.string("id")))) {
            throw ApiError(403, "no_permission", "Not your comment")
        }
        val list = comments(l)
        list.filter { val o = it.asJsonObject; o == cm || o.string("parentComment") == cm.string("commentId") }.forEach { list.remove(it) }
        null
    }
}

private fun comments(lesson: JsonObject): JsonArray =
    lesson.getAsJsonArray("comments") ?: JsonArray().also { lesson.add("comments", it) }
