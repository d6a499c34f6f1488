// Stand-in for Tencent's IM service as the lives use it (its cloud, which the app reaches through the
// IM SDK, stubs/timsdk, and the app's server through its REST API): each live's chat group is named
// by the liveId; its members are the anchor and the viewers let in, the muted ones the live's
// "forbidden". The server puts the room's state in the group as custom messages (imTip); a member
// sends texts. A message goes to those in the group when it is sent, who fetch what is new for them.
// A member who joins a group is told the room's state by the server (LiveRoutes, im/groups/{group}/join).
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** The members of [group]: the live's anchor and viewers. */
fun Store.imMembers(group: String?): Set<String> = lives.firstOrNull { it.string("liveId") == group }
    ?.let { l -> setOfNotNull(l.string("guestId")) + (l.get("viewers")?.asJsonArray?.map { it.asString } ?: listOf()) }
    ?: throw ApiError(404, "10010", "The group does not exist")

/** Keeps a message of [elems] from [from] in [group] for its members (or the member [to]); a muted
 * member (10017) or one not in the group (10007) is refused. Answers the message. */
fun Store.imSend(group: String, from: String, elems: JsonArray, to: String? = null): JsonObject {
    val members = imMembers(group)
    val live = lives.first { it.string("liveId") == group }
    if (from != "administrator") {
        if (from !in members) throw ApiError(403, "10007", "Not a member of the group")
        if (live.get("forbidden")?.asJsonArray?.any { it.asString == from } == true) throw ApiError(403, "10017", "Muted in the group")
    }
    return JsonObject().apply {
        addProperty("seq", imMessages.size + 1)
        addProperty("group", group)
        addProperty("from", from)
        addProperty("nameCard", users[from]?.string("nickname").orEmpty())
        addProperty("time", now())
        add("to", JsonArray().apply { (to?.let { setOf(it) } ?: members).forEach { add(it) } })
        add("elems", elems)
        imMessages += this
    }
}

/** The room's [type] tip (a custom element: its type in desc, the room's id in ext, [data] as JSON). */
fun Store.imTip(group: String, room: Int, type: String, data: JsonObject, to: String? = null) =
    imSend(group, "administrator", JsonArray().apply {
        add(JsonObject().apply {
            addProperty("type", "custom")
            addProperty("desc", type)
            addProperty("ext", room.toString())
            addProperty("data", data.toString())
        })
    }, to)

fun imRoutes(r: Router, state: () -> Store) {
    // A member's text in the group; the SDK's login names the member (the signature is not checked).
    r.post("im/groups/{group}/messages") { call ->
        val s = state()
        val text = call.str("text") ?: throw ApiError(400, "10004", "No text")
        s.imSend(call.path("group"), call.query("identifier").orEmpty(), JsonArray().apply {
            add(JsonObject().apply { addProperty("type", "text"); addProperty("text", text) })
        })
    }

    // What is new for the member since the last fetch, in order.
    r.get("im/messages") { call ->
        val s = state()
        val user = call.query("identifier").orEmpty()
        val read = s.imRead[user] ?: 0
        val new = s.imMessages.filter { m ->
            m.get("seq").asInt > read && m.string("from") != user && m.getAsJsonArray("to").any { it.asString == user }
        }
        s.imRead[user] = s.imMessages.size
        JsonObject().apply { add("messages", JsonArray().apply { new.forEach { add(it) } }) }
    }
}
