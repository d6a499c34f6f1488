// Stand-in for the app's API server: the lives of the spaces (LiveApi): the entry and list of a
// space, sign-up, entering a room, the anchor's start, pause, resume, end and close, kicking out
// and muting viewers, the preview and replay switches, the replay and share info. The seed's
// "lives" hold them as ui.home.coterie.live.data.Public names them (liveId, coterieId, title,
// guestId: the anchor's user id, status 1 upcoming / 2 live / 3 ended / 4 paused / 5 closed,
// payType 1 free / 2 paid, price, startTime and duration in seconds, replayVisible, replayUrl,
// private); no video is served.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

fun liveRoutes(r: Router, state: () -> Store) {

    fun live(s: Store, id: String?) = s.lives.firstOrNull { it.string("liveId") == id }
        ?: throw ApiError(404, "live_not_found", "The live does not exist")

    fun ids(l: JsonObject, key: String) = l.get(key)?.asJsonArray ?: JsonArray().also { l.add(key, it) }
    fun JsonArray.has(id: String?) = any { it.asString == id }

    fun publicJson(s: Store, l: JsonObject, viewer: JsonObject?) = l.deepCopy().apply {
        for (key in listOf("signed", "viewers", "kicked", "forbidden", "replayUrl")) remove(key)
        val guest = s.users[l.string("guestId")]
        addProperty("guestName", guest?.string("nickname"))
        addProperty("guestAvatar", guest?.string("avatar"))
        addProperty("signedCount", ids(l, "signed").size())
        addProperty("userCount", ids(l, "viewers").size())
        addProperty("signedUp", ids(l, "signed").has(viewer?.string("id")))
        addProperty("joined", ids(l, "viewers").has(viewer?.string("id")))
    }

    /** The anchor or a manager of the live's space may run it. */
    fun requireRunner(s: Store, call: Call, l: JsonObject): JsonObject {
        val (user, member) = s.requireMember(call, l.string("coterieId")!!)
        if (l.string("guestId") != user.string("id") && !s.isManager(member)) throw ApiError(403, "no_permission", "Only the anchor can do this")
        return user
    }

    fun roomId(l: JsonObject) = l.string("liveId")?.filter { it.isDigit() }?.toIntOrNull() ?: 0

    fun setStatus(l: JsonObject, status: Int) {
        l.addProperty("status", status)
        val now = System.currentTimeMillis() / 1000
        if (status == 2 && l.get("startTime") == null) l.addProperty("startTime", now)
        if (status == 3) l.addProperty("duration", now - (l.get("startTime")?.asLong ?: now))
    }

    // The live entry of a space: whether it shows, how many lives, the one to show on the card.
    r.post("v3/live/visitCircle") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val space = s.space(identifier)
        val list = s.lives.filter { it.string("coterieId") == identifier && it.get("hidden")?.asBoolean != true }
        JsonObject().apply {
            addProperty("visible", list.isNotEmpty() || space.get("live_enabled")?.asBoolean == true)
            addProperty("liveCount", list.size)
            addProperty("adminLiveEnabled", space.get("live_enabled")?.asBoolean ?: false)
            addProperty("memberLiveEnabled", space.get("member_live_enabled")?.asBoolean ?: false)
            (list.firstOrNull { it.get("status")?.asInt == 2 } ?: list.firstOrNull { it.get("status")?.asInt == 1 })
                ?.let { add("publicLive", publicJson(s, it, s.user(call))) }
        }
    }

    // The lives of a space whose title holds the keyword: public ones, and the private ones of
    // the lives the caller runs or signed up for.
    r.post("v3/live/list") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val viewer = s.user(call)
        val member = s.member(identifier, viewer?.string("id"))
        val keyword = call.str("keyword").orEmpty()
        val list = s.lives.filter { it.string("coterieId") == identifier && it.string("title").orEmpty().contains(keyword, true) }
            .sortedByDescending { it.get("startTime")?.asLong ?: 0 }
        val (private, public) = list.partition { it.get("private")?.asBoolean == true }
        val mine = private.filter { it.string("guestId") == viewer?.string("id") || ids(it, "signed").has(viewer?.string("id")) }
        // the list counts an upcoming live down: its startTime is the seconds left before it starts
        fun listed(l: JsonObject) = publicJson(s, l, viewer).apply {
            if (l.get("status")?.asInt == 1) addProperty("startTime", ((l.get("startTime")?.asLong ?: 0) - System.currentTimeMillis() / 1000).coerceAtLeast(0))
        }
        JsonObject().apply {
            add("publicList", JsonArray().apply { public.forEach { add(listed(it)) } })
            add("privateList", JsonArray().apply { mine.forEach { add(listed(it)) } })
            val canCreate = s.isManager(member) || (member != null && s.space(identifier).get("member_live_enabled")?.asBoolean == true)
            addProperty("canCreate", canCreate)
            // The tabbed list (public, private) holds the create button: shown to who may create.
            addProperty("hasPrivateTab", canCreate || mine.isNotEmpty())
        }
    }

    r.get("v3/live/getEnrollInfo") { call ->
        val s = state()
        val l = live(s, call.query("liveId"))
        JsonObject().apply {
            addProperty("chargeType", l.get("payType")?.asInt ?: 1)
            addProperty("signed", ids(l, "signed").has(s.user(call)?.string("id")))
            addProperty("price", l.get("price")?.asInt ?: 0)
        }
    }

    // A paid live is only signed up for once paid: the payment stand-in answers unpaid.
    r.post("v3/live/signUp") { call ->
        val s = state()
        val l = live(s, call.str("liveId"))
        val (user, _) = s.requireMember(call, l.string("coterieId")!!)
        if ((l.get("payType")?.asInt ?: 1) == 2 && (l.get("price")?.asInt ?: 0) > 0) throw ApiError(402, "unpaid", "The live is not paid")
        if (!ids(l, "signed").has(user.string("id"))) ids(l, "signed").add(user.string("id"))
        null
    }

    // Where a live card leads: 1 the anchor's create screen, 2 the room, 3 the replay.
    r.post("v3/live/liveRedirect") { call ->
        val s = state()
        val l = live(s, call.str("liveId"))
        val status = l.get("status")?.asInt ?: 1
        val type = when {
            status == 3 -> if (l.get("replayVisible")?.asInt == 1) 3 else 0
            status == 5 -> 0
            status == 1 && l.string("guestId") == s.user(call)?.string("id") -> 1
            else -> 2
        }
        JsonObject().apply { addProperty("type", type) }
    }

    // AccessLiveResponse: the room as the caller enters it (role guest for the anchor, admin for a
    // manager, member else); a kicked-out member can't enter, a viewer is counted.
    fun room(s: Store, l: JsonObject, user: JsonObject?) = JsonObject().apply {
        val identifier = l.string("coterieId")!!
        val role = when {
            l.string("guestId") == user?.string("id") -> "guest"
            s.isManager(s.member(identifier, user?.string("id"))) -> "admin"
            else -> "member"
        }
        val status = l.get("status")?.asInt ?: 1
        addProperty("id", roomId(l))
        addProperty("classId", roomId(l))
        addProperty("title", l.string("title"))
        addProperty("role", role)
        addProperty("userId", user?.string("id"))
        addProperty("status", status)
        addProperty("liveStatus", status)
        addProperty("broadcastStatus", status)
        addProperty("count", ids(l, "viewers").size())
        addProperty("viewerCount", ids(l, "viewers").size())
        addProperty("cover", l.string("cover").orEmpty())
        addProperty("coverUrl", l.string("cover").orEmpty())
        addProperty("pushUrl", if (role == "guest") "live/${l.string("liveId")}/push" else "")
        addProperty("playUrl", "live/${l.string("liveId")}/play")
        // the live's chat group in the IM (ImRoutes), which the board syncs through too
        addProperty("groupId", l.string("liveId"))
        addProperty("chatRoomId", l.string("liveId"))
        addProperty("boardRoomId", l.string("liveId"))
        // the member's signature for the chat group's IM (the IM stand-in takes any)
        addProperty("userSig", user?.string("id")?.let { "sig-$it" }.orEmpty())
        addProperty("isForbidden", ids(l, "forbidden").has(user?.string("id")))
    }

    r.post("v3/live/pullInLiveBroadcast") { call ->
        val s = state()
        val l = live(s, call.str("liveId"))
        val (user, _) = s.requireMember(call, l.string("coterieId")!!)
        if (ids(l, "kicked").has(user.string("id"))) throw ApiError(403, "kicked_out", "You were removed from this live")
        if ((l.get("payType")?.asInt ?: 1) == 2 && l.string("guestId") != user.string("id") && !ids(l, "signed").has(user.string("id"))) {
            throw ApiError(402, "unpaid", "Sign up for the live first")
        }
        if (!ids(l, "viewers").has(user.string("id"))) ids(l, "viewers").add(user.string("id"))
        room(s, l, user)
    }

    // The IM service's call after a member joined a live's chat group (ImRoutes): the room's state,
    // in the group, for the member who came in; one the server did not let in is refused.
    r.post("im/groups/{group}/join") { call ->
        val s = state()
        val l = live(s, call.path("group"))
        val who = call.query("identifier")
        if (who !in s.imMembers(l.string("liveId"))) throw ApiError(403, "10007", "Not let into the group")
        s.imTip(l.string("liveId")!!, roomId(l), "callAccess", room(s, l, null), who)
        null
    }

    r.get("v3/live/liveStatus") { call -> state().run { room(this, live(this, call.query("liveId")), user(call)) } }

    for ((path, status) in listOf("v3/live/startLive" to 2, "v3/live/endLive" to 3, "v3/live/closeLive" to 5,
        "v3/live/pause" to 4, "v3/live/play" to 2)) {
        r.post(path) { call ->
            val s = state()
            val l = live(s, call.str("liveId"))
            requireRunner(s, call, l)
            setStatus(l, status)
            // every member of the group follows the room's state
            s.imTip(l.string("liveId")!!, roomId(l), "callAccess", room(s, l, null))
            JsonObject().apply { addProperty("success", true) }
        }
    }

    // liveId: the live or its chat group (the same name); the group is told who was removed.
    r.post("v3/live/kickOut") { call ->
        val s = state()
        val l = live(s, call.str("liveId"))
        requireRunner(s, call, l)
        val who = call.str("userId")
        if (!ids(l, "kicked").has(who)) ids(l, "kicked").add(who)
        s.imTip(l.string("liveId")!!, roomId(l), "accessList", JsonObject().apply { addProperty("userId", who) })
        ids(l, "viewers").remove(JsonPrimitive(who))
        null
    }

    // groupId names the live's chat group (its liveId); forbidden 1 mutes, 0 lets speak (ImRoutes
    // refuses a muted member's text).
    r.post("v3/live/forbidden") { call ->
        val s = state()
        val l = live(s, call.str("groupId"))
        requireRunner(s, call, l)
        val who = call.str("userId")
        val forbidden = call.body.get("forbidden")?.asInt == 1
        ids(l, "forbidden").remove(JsonPrimitive(who))
        if (forbidden) ids(l, "forbidden").add(who)
        s.imTip(l.string("liveId")!!, roomId(l), "forbidden", JsonObject().apply {
            addProperty("userId", who)
            addProperty("isForbidden", forbidden)
        })
        null
    }

    // type 1 opens, 2 closes the preview of an upcoming live / the replay of an ended one.
    for ((path, key) in listOf("v3/live/operateAnnunciate" to "preview", "v3/live/operateReplay" to "replayVisible")) {
        r.post(path) { call ->
            val s = state()
            val l = live(s, call.str("liveId"))
            requireRunner(s, call, l)
            l.addProperty(key, if (call.body.get("type")?.asInt == 1) 1 else 0)
            null
        }
    }

    r.get("v3/live/playBackUrl") { call ->
        val s = state()
        val l = live(s, call.query("liveId"))
        if (l.get("replayVisible")?.asInt != 1) throw ApiError(404, "replay_not_found", "No replay of this live")
        JsonObject().apply {
            addProperty("title", l.string("title"))
            addProperty("url", l.string("replayUrl") ?: "live/${l.string("liveId")}/replay")
            addProperty("cover", l.string("cover").orEmpty())
        }
    }

    r.get("v3/live/shareLiveInfo") { call ->
        val s = state()
        val l = live(s, call.query("liveId"))
        JsonObject().apply {
            addProperty("title", l.string("title"))
            addProperty("url", "live/${l.string("liveId")}")
            addProperty("description", s.spaces[l.string("coterieId")]?.string("name"))
            addProperty("posterUrl", l.string("cover").orEmpty())
            addProperty("thumbnailUrl", l.string("cover").orEmpty())
        }
    }
}
