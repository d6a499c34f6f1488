// Stand-in for the app's API server: the group chats of the spaces (ImChatApi's v4/group_chat/*:
// create and edit, explore, join, apply and its review, invite, exit, dissolve, transfer, members'
// chat names), the two-member chats, the read receipts of chat messages (v2/im/*) and the chat
// helper's list of applications. A chat's tid is the id of its team (the NIM stand-in's team):
// each change of a chat is reported to the IM service (syncTeams), as the real server does.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.model.Team
import com.netease.nimlib.sdk.team.model.TeamMember

/** The chats' teams on the IM service: name, avatar, members with their profile in the space (the
 * member's extension), the kind of chat and its space (the team's extension); teams of chats that
 * are gone are dismissed. */
fun syncTeams(s: Store) {
    val service = NIMClient.getService(TeamService::class.java)
    service.teams.keys.filter { tid -> s.chats.none { it.string("tid") == tid } }.forEach(service::dismissTeam)
    s.chats.forEach { c ->
        val tid = c.string("tid") ?: return@forEach
        val identifier = c.string("identifier")!!
        val ext = JsonObject().apply {
            addProperty("type", if (c.get("chatType")?.asInt == 2) "c2c" else "group"); addProperty("identifier", identifier)
        }
        val team = Team(tid, c.string("chatName"), c.string("avatar"), c.string("masterId"),
            (c.get("created_ts")?.asLong ?: 0) * 1000, extension = ext.toString())
        service.saveTeam(team, c.get("members").asJsonArray.map { it.asString }.map { id ->
            val u = s.memberJson(identifier, id) ?: s.userJson(id)
            val member = JsonObject().apply {
                addProperty("account", id); addProperty("id", id)
                addProperty("name", c.obj("nicknames")?.string(id) ?: u?.string("nickname"))
                addProperty("avatar", u?.obj("avatar")?.string("url") ?: "")
                u?.string("role")?.let { addProperty("role", it) }
            }
            TeamMember(tid, id, extension = member.toString())
        })
    }
}

fun chatRoutes(router: Router, state: () -> Store) {
    // The IM service hears of what each POST changed.
    val r = object {
        fun get(pattern: String, handler: Handler) = router.get(pattern, handler)
        fun post(pattern: String, handler: Handler) = router.post(pattern) { call -> handler(call).also { syncTeams(state()) } }
    }

    /** The field of the body that names a chat (by id or tid) and the chat; the screens send its id
     * as chatId, groupName, tid or chatName. */
    fun find(s: Store, body: JsonObject): Pair<String, JsonObject>? =
        listOf("chatId", "chat_id", "groupName", "tid", "chatName").firstNotNullOfOrNull { key ->
            body.string(key)?.let { k -> s.chats.firstOrNull { it.string("id") == k || it.string("tid") == k }?.let { key to it } }
        }

    fun chat(s: Store, body: JsonObject): JsonObject =
        find(s, body)?.second ?: throw ApiError(404, "chat_not_found", "The chat does not exist")

    fun memberIds(c: JsonObject) = c.get("members").asJsonArray.map { it.asString }

    fun isMaster(s: Store, c: JsonObject, user: JsonObject) =
        c.string("masterId") == user.string("id") || s.isManager(s.member(c.string("identifier")!!, user.string("id")))

    fun requireMaster(s: Store, c: JsonObject, user: JsonObject) {
        if (!isMaster(s, c, user)) throw ApiError(403, "no_permission", "Only the chat's owner can do this")
    }

    fun addMembers(s: Store, c: JsonObject, ids: List<String>) {
        val members = c.get("members").asJsonArray
        ids.filter { it in s.users && members.none { m -> m.asString == it } }.forEach {
            if (members.size() >= (c.get("limitNum")?.asInt ?: 200)) throw ApiError(422, "chat_full", "The chat is full")
            members.add(it)
        }
    }

    /** The first of [c]'s chosen rules that [userId] doesn't meet: a "level" rule asks for at least valueLimit. */
    fun unmet(s: Store, c: JsonObject, userId: String?): JsonObject? {
        val member = s.member(c.string("identifier")!!, userId)
        return c.get("conditions")?.asJsonArray?.map { it.asJsonObject }?.filter { it.get("check")?.asBoolean != false }?.firstOrNull {
            it.string("conditionCode") == "level" && (member?.get("level")?.asInt ?: 0) < (it.get("valueLimit")?.asInt ?: 0)
        }
    }

    /** [user] joins [c] if they meet its chosen rules. */
    fun join(s: Store, c: JsonObject, user: JsonObject) {
        unmet(s, c, user.string("id"))?.let {
            throw ApiError(403, "condition_not_met", "${it.string("conditName") ?: "Level"} ${it.get("valueLimit")} is needed")
        }
        addMembers(s, c, listOf(user.string("id")!!))
    }

    /** 0 joined, 1 full, 2 to apply (review on), 3 to join. */
    fun joinStatus(c: JsonObject, userId: String?) = when {
        userId in memberIds(c) -> 0
        memberIds(c).size >= (c.get("limitNum")?.asInt ?: 200) -> 1
        c.get("audit")?.asInt == 1 -> 2
        else -> 3
    }

    fun members(s: Store, c: JsonObject) = JsonArray().apply {
        val nicknames = c.obj("nicknames")
        memberIds(c).forEach { id ->
            val u = s.memberJson(c.string("identifier")!!, id) ?: s.userJson(id) ?: return@forEach
            nicknames?.string(id)?.let { u.addProperty("nickname", it) }
            add(u)
        }
    }

    fun chatVo(c: JsonObject, viewer: JsonObject?) = JsonObject().apply {
        for (key in listOf("id", "tid", "identifier", "avatar", "inviteCode", "masterId")) c.get(key)?.let { add(key, it) }
        addProperty("name", c.string("chatName"))
        addProperty("desc", c.string("intro"))
        addProperty("type", c.get("chatType")?.asInt ?: 0)
        addProperty("memberCount", memberIds(c).size)
        addProperty("joinStatus", joinStatus(c, viewer?.string("id")))
        add("joinConditions", c.get("conditions") ?: JsonArray())
        addProperty("limitNum", c.get("limitNum")?.asInt ?: 200)
        addProperty("audit", c.get("audit")?.asInt ?: 0)
    }

    fun chatInfo(s: Store, c: JsonObject, viewer: JsonObject?): JsonObject = c.deepCopy().apply {
        remove("members"); remove("nicknames"); remove("reads"); remove("views")
        val status = joinStatus(c, viewer?.string("id"))
        addProperty("showType", status)
        addProperty("isCondition", if (unmet(s, c, viewer?.string("id")) == null) 1 else 0)
        addProperty("chatMemberNumber", memberIds(c).size)
        addProperty("limitNum", c.get("limitNum")?.asInt ?: 200)
        addProperty("nickname", c.obj("nicknames")?.string(viewer?.string("id") ?: "") ?: viewer?.string("nickname"))
        add("members", members(s, c))
    }

    /** The space of a new chat: the one the body names, else the one the caller entered last. */
    fun spaceOf(s: Store, call: Call, user: JsonObject): String =
        listOf("identifier", "chatName", "groupName").mapNotNull { call.str(it) }.firstOrNull { it in s.spaces }
            ?: s.lastSpace[user.string("id")]
            ?: s.spaces.keys.firstOrNull { s.member(it, user.string("id")) != null }
            ?: throw ApiError(404, "space_not_found", "The space does not exist")

    fun newChat(s: Store, identifier: String, master: JsonObject, private: Boolean) = JsonObject().apply {
        val id = s.newId("chat")
        addProperty("id", id)
        addProperty("tid", "team-$id")
        addProperty("identifier", identifier)
        addProperty("masterId", master.string("id"))
        addProperty("chatType", if (private) 1 else 0)
        addProperty("inviteCode", id.takeLast(6))
        addProperty("created_ts", s.now())
        add("members", JsonArray().apply { add(master.string("id")) })
        s.chats += this
    }

    // Creates a chat (a private one with isPrivate 1 and its members) or, when the body names a
    // chat, changes the fields sent.
    r.post("v4/group_chat/save_chat") { call ->
        val s = state()
        val user = s.requireUser(call)
        val b = call.body
        val found = find(s, b)
        val c = if (found != null) found.second.also {
            requireMaster(s, it, user)
            // The fields that named the chat, or its space (the settings' save sends it as chatName), are not its new values.
            listOf("chatId", "groupName", "tid", "chatName").filter { k -> b.string(k).let { v -> v == it.string("id") || v == it.string("tid") || v == it.string("identifier") } }
                .forEach { k -> b.remove(k) }
        } else {
            val identifier = spaceOf(s, call, user)
            s.requireMember(call, identifier)
            newChat(s, identifier, user, b.get("isPrivate")?.asInt == 1).also {
                // chatName names the space; a new group chat's name comes as groupName, its description as notice.
                if (b.string("chatName") in s.spaces || b.get("isPrivate")?.asInt == 1) b.remove("chatName")
                if (b.get("isPrivate")?.asInt != 1) {
                    b.string("groupName")?.takeIf { g -> g !in s.spaces }?.let { g -> b.addProperty("chatName", g) }
                    if (b.string("intro") == null) b.string("notice")?.let { n -> b.addProperty("intro", n) }
                }
            }
        }
        for ((from, to) in listOf("chatName" to "chatName", "avatar" to "avatar", "intro" to "intro", "notice" to "notice",
            "limitNum" to "limitNum", "isAuthNeeded" to "audit", "joinable" to "joinable", "canHide" to "canHide",
            "conditions" to "conditions")) {
            b.get(from)?.takeUnless { it.isJsonNull }?.let { c.add(to, it) }
        }
        b.get("joinChatMembers")?.asJsonArray?.let { addMembers(s, c, it.map { m -> m.asString }) }
        if (c.string("chatName").isNullOrEmpty()) {
            c.addProperty("chatName", memberIds(c).mapNotNull { s.users[it]?.string("nickname") }.joinToString("、"))
        }
        JsonObject().apply { addProperty("chatId", c.string("id")) }
    }

    // The team of a saved chat is ready at once: status 1 (0 is "not ready") with its tid as the message.
    r.post("v4/group_chat/completion_status") { call ->
        val c = chat(state(), call.body)
        JsonObject().apply { addProperty("status", 1); addProperty("message", c.string("tid")); addProperty("tid", c.string("tid")) }
    }

    // The chats of a space one may find (not hidden, not private), and the caller's own.
    r.post("v4/group_chat/select_open_chat") { call ->
        val s = state()
        val viewer = s.user(call)
        val list = s.chats.filter {
            it.string("identifier") == call.str("identifier") && it.get("chatType")?.asInt != 1 && it.get("canHide")?.asInt != 1
        }
        JsonObject().apply { add("chats", JsonArray().apply { list.forEach { add(chatVo(it, viewer)) } }) }
    }
    r.post("v4/group_chat/select_my_chat") { call ->
        val s = state()
        val user = s.requireUser(call)
        val list = s.chats.filter { it.string("identifier") == call.str("identifier") && user.string("id") in memberIds(it) }
        JsonObject().apply { add("chats", JsonArray().apply { list.forEach { add(chatVo(it, user)) } }) }
    }

    r.post("v4/group_chat/chat_info") { call -> state().run { chatInfo(this, chat(this, call.body), user(call)) } }
    r.post("v4/group_chat/select_one_chat") { call -> state().run { chatInfo(this, chat(this, call.body), user(call)) } }

    // The join rules a chat may set, as the seed's config gives them ("chat_conditions").
    r.get("v4/group_chat/conditions") {
        JsonObject().apply { add("conditions", state().config.get("chat_conditions") ?: JsonArray()) }
    }

    // Joining straight away works when the chat needs no review, is not full and its rules are met.
    r.post("v4/group_chat/join_chat") { call ->
        val s = state()
        val user = s.requireUser(call)
        val c = chat(s, call.body)
        s.requireMember(call, c.string("identifier")!!)
        if (joinStatus(c, user.string("id")) == 2) throw ApiError(403, "need_apply", "Apply to join this chat")
        join(s, c, user)
        null
    }

    // An application waits in the chat helper of the chat's owner until it is agreed or refused;
    // to a chat with no review (audit 0) one joins at once.
    r.post("v4/group_chat/apply") { call ->
        val s = state()
        val user = s.requireUser(call)
        val c = chat(s, call.body)
        s.requireMember(call, c.string("identifier")!!)
        if (user.string("id") in memberIds(c)) throw ApiError(422, "already_joined", "Already in the chat")
        if (c.get("audit")?.asInt != 1) { join(s, c, user); return@post null }
        s.chatAssistants += JsonObject().apply {
            addProperty("id", s.newId("ca"))
            addProperty("identifier", c.string("identifier"))
            addProperty("chat", c.string("id"))
            addProperty("user", user.string("id"))
            addProperty("info", call.str("message"))
            addProperty("apply_status", 0)
            addProperty("create_time", System.currentTimeMillis())
        }
        null
    }

    // The owner's answer: apply_status 1 agrees (the applicant joins), 2 refuses.
    r.post("v4/group_chat/apply_group_chat_verify") { call ->
        val s = state()
        val user = s.requireUser(call)
        val item = s.chatAssistants.firstOrNull { it.string("id") == call.str("chat_assistant_id") }
            ?: throw ApiError(404, "apply_not_found", "The application does not exist")
        val c = chat(s, JsonObject().apply { addProperty("chatId", item.string("chat")) })
        requireMaster(s, c, user)
        val status = call.body.get("apply_status")?.asInt ?: 0
        if (status == 1) addMembers(s, c, listOf(item.string("user")!!))
        item.addProperty("apply_status", status)
        null
    }

    // ChatAssistantList: the applications to the chats the caller owns in the space, newest first.
    r.get("v3/notifications/chat_chatAssistants_list") { call ->
        val s = state()
        val user = s.requireUser(call)
        val list = s.chatAssistants.filter { item ->
            item.string("identifier") == call.query("identifier") &&
                s.chats.any { it.string("id") == item.string("chat") && isMaster(s, it, user) }
        }.reversed().map { item ->
            val u = s.users[item.string("user")]
            JsonObject().apply {
                for (key in listOf("id", "info", "apply_status", "create_time")) add(key, item.get(key))
                addProperty("nickname", u?.string("nickname"))
                addProperty("avatar_url", u?.string("avatar"))
                addProperty("chat_name", s.chats.firstOrNull { it.string("id") == item.string("chat") }?.string("chatName"))
            }
        }
        page("chat_assistants", list, call.int("page", 1), call.int("per_page", 20))
    }

    r.post("v4/group_chat/invite_member") { call ->
        val s = state()
        val user = s.requireUser(call)
        val c = chat(s, call.body)
        if (user.string("id") !in memberIds(c)) throw ApiError(403, "no_permission", "Join the chat first")
        addMembers(s, c, call.body.get("joinChatMembers")?.asJsonArray?.map { it.asString }.orEmpty())
        null
    }

    // The owner passes the chat on to another member.
    r.post("v4/group_chat/transfer_chat") { call ->
        val s = state()
        val user = s.requireUser(call)
        val c = chat(s, call.body)
        requireMaster(s, c, user)
        val to = call.str("transferToMemberId")
        if (to !in memberIds(c)) throw ApiError(404, "member_not_found", "Not a member of the chat")
        c.addProperty("masterId", to)
        null
    }

    // Leaving: an owner who leaves passes the chat to the next member; the last one ends it.
    r.post("v4/group_chat/exit_chat") { call ->
        val s = state()
        val user = s.requireUser(call)
        val c = chat(s, call.body)
        c.get("members").asJsonArray.remove(JsonPrimitive(user.string("id")))
        if (memberIds(c).isEmpty()) s.chats.remove(c)
        else if (c.string("masterId") == user.string("id")) c.addProperty("masterId", memberIds(c).first())
        null
    }

    r.post("v4/group_chat/dissolve_chat") { call ->
        val s = state()
        val c = chat(s, call.body)
        requireMaster(s, c, s.requireUser(call))
        s.chats.remove(c)
        null
    }

    // A member's name or avatar in one chat (update_type "nickname" or "avatar").
    r.post("v4/group_chat/edit_member_info_in_chat_group") { call ->
        val s = state()
        val user = s.requireUser(call)
        val c = chat(s, call.body)
        val memberId = call.str("member_id") ?: user.string("id")!!
        if (memberId != user.string("id")) requireMaster(s, c, user)
        val key = if (call.str("update_type") == "avatar") "avatars" else "nicknames"
        val map = c.obj(key) ?: JsonObject().also { c.add(key, it) }
        val value: JsonElement? = if (key == "avatars") call.body.get("avatar") else call.body.get("nickname")
        map.add(memberId, value)
        null
    }

    // A member's view of the chat tid (memberId, else the caller, opened it): counted per member;
    // answers the chat's views and viewers.
    r.post("v3/open_group/statistics_chat_view") { call ->
        val s = state()
        val c = chat(s, call.body)
        val viewer = s.requireUser(call).let { call.str("memberId") ?: it.string("id")!! }
        val views = c.obj("views") ?: JsonObject().also { c.add("views", it) }
        views.addProperty(viewer, (views.get(viewer)?.asInt ?: 0) + 1)
        JsonObject().apply { addProperty("view_count", views.entrySet().sumOf { it.value.asInt }); addProperty("viewer_count", views.size()) }
    }

    // The private chat of the caller and member_id in the space, made on the first call.
    r.post("v2/im/init_c2c_group_contact") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val (user, _) = s.requireMember(call, identifier)
        val other = call.str("member_id") ?: throw ApiError(400, "-1", "member_id missing")
        s.member(identifier, other) ?: throw ApiError(404, "member_not_found", "Not a member of the space")
        val pair = setOf(user.string("id"), other)
        val c = s.chats.firstOrNull { it.string("identifier") == identifier && it.get("chatType")?.asInt == 2 && memberIds(it).toSet() == pair }
            ?: newChat(s, identifier, user, false).apply {
                addProperty("chatType", 2); addProperty("canHide", 1); addProperty("chatName", s.space(identifier).string("name"))
                addMembers(s, this, listOf(other))
            }
        JsonObject().apply { addProperty("im_c2c_group_id", c.string("tid")) }
    }

    r.get("v2/im/{identifier}/profile/{id}") { call ->
        state().memberJson(call.path("identifier"), call.path("id")) ?: throw ApiError(404, "member_not_found", "Not a member of the space")
    }

    // Read receipts: who has read which message of a chat.
    fun reads(s: Store, call: Call): JsonObject {
        val c = chat(s, call.body)
        return c.obj("reads") ?: JsonObject().also { c.add("reads", it) }
    }
    fun readNums(reads: JsonObject, ids: List<String>) = JsonObject().apply {
        add("read_nums", JsonArray().apply {
            ids.forEach { id -> add(JsonObject().apply { addProperty("id", id); addProperty("read_num", reads.get(id)?.asJsonArray?.size() ?: 0) }) }
        })
    }
    r.post("v2/im/update_to_read") { call ->
        val reads = reads(state(), call)
        call.body.list("msgs").forEach { m ->
            val readers = reads.get(m.string("id"))?.asJsonArray ?: JsonArray().also { reads.add(m.string("id"), it) }
            val who = m.string("accid") ?: call.str("accid")
            if (readers.none { it.asString == who }) readers.add(who)
        }
        null
    }
    r.post("v2/im/read_list") { call ->
        readNums(reads(state(), call), call.body.get("msg_ids")?.asJsonArray?.map { it.asString }.orEmpty())
    }
    r.post("v2/im/all_read_list") { call ->
        readNums(reads(state(), call), call.body.list("msgs").mapNotNull { it.string("id") })
    }
}
