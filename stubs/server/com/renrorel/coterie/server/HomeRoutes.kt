// Stand-in for the app's API server: what the home screen asks besides the spaces themselves: the
// order of the user's spaces, the notification lists of a space (NotificationApi), the daily
// sign-in, and the members' permissions in a space (v3/permission/*).
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun homeRoutes(r: Router, state: () -> Store) {
    // The user's spaces in the order given (v2/spaces lists them so).
    r.post("v2/spaces/reorder") { call ->
        val user = state().requireUser(call)
        user.add("space_order", call.body.get("identifiers")?.asJsonArray ?: JsonArray())
        null
    }

    r.get("v3/spaces/joined_spaces_identifiers") { call ->
        val s = state()
        val user = s.requireUser(call)
        JsonObject().apply {
            add("identifiers", JsonArray().apply { s.spaces.keys.filter { s.member(it, user.string("id")) != null }.forEach { add(it) } })
        }
    }

    // NotificationResponse: the caller's notifications of one producerType in a space ("interact":
    // the likes, comments and replies on their topics), newest first, pageSize after lastMessageId;
    // the page read is marked read.
    r.post("v3/notification/querySecondList") { call ->
        val s = state()
        val user = s.requireUser(call)
        val type = call.str("producerType")
        val all = s.notifications.filter {
            it.string("user") == user.string("id") && it.string("identifier") == call.str("identifier") &&
                (it.string("producerType") ?: "interact") == type
        }.sortedByDescending { it.get("created_ts")?.asLong ?: 0 }
        val after = all.indexOfFirst { it.string("id") == call.str("lastMessageId") }
        val list = all.drop(after + 1).take(call.body.get("pageSize")?.asInt ?: 20)
        val items = list.map { n ->
            JsonObject().apply {
                addProperty("messageId", n.string("id"))
                addProperty("type", n.string("type"))
                addProperty("title", n.string("title"))
                addProperty("content", n.string("content") ?: n.string("type"))
                addProperty("body", n.string("body"))
                addProperty("topic", n.string("topic")?.let { id -> s.topics.firstOrNull { it.string("id") == id }?.string("title") })
                addProperty("redirect", n.string("redirect") ?: n.string("topic"))
                addProperty("createTime", (n.get("created_ts")?.asLong ?: 0) * 1000)
                addProperty("read", n.get("read")?.asBoolean ?: false)
                n.get("attachment")?.let { add("attachment", it) }
                s.users[n.string("from")]?.let { from ->
                    add("interact", JsonObject().apply {
                        addProperty("memberId", from.string("id"))
                        addProperty("nickname", from.string("nickname"))
                        addProperty("avatar", from.string("avatar"))
                        addProperty("role", s.member(n.string("identifier")!!, from.string("id"))?.string("role"))
                    })
                }
            }
        }
        list.forEach { it.addProperty("read", true) }
        JsonObject().apply {
            add("notifications", JsonArray().apply { items.forEach { add(it) } })
            addProperty("producerName", s.notices.firstOrNull { it.string("producerType") == type }?.string("title"))
        }
    }

    r.post("v3/notification/del") { call ->
        val s = state()
        val user = s.requireUser(call)
        s.notifications.removeAll { it.string("id") == call.str("id") && it.string("user") == user.string("id") }
        null
    }

    // A daily sign-in: once a day, the member gains the day's reward of the streak (the seed's
    // config "sign_in_rewards", one {suffer_num, uvw_conch_num} a day, the last repeating).
    r.post("v2/sign_in") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val (_, member) = s.requireMember(call, identifier)
        val days = member.get("sign_in_days")?.asJsonArray ?: JsonArray().also { member.add("sign_in_days", it) }
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = format.format(Date())
        if (days.any { it.asString == today }) throw ApiError(422, "signed_in", "Already signed in today")
        val yesterday = format.format(Date(System.currentTimeMillis() - 86_400_000))
        val streak = if (days.lastOrNull()?.asString == yesterday) (member.get("serial_sign_in_days")?.asInt ?: 0) + 1 else 1
        days.add(today)
        member.addProperty("serial_sign_in_days", streak)
        val rewards = s.config.list("sign_in_rewards").ifEmpty { listOf(JsonObject().apply { addProperty("suffer_num", 1) }) }
        val reward = { day: Int -> rewards[(day - 1).coerceAtMost(rewards.size - 1)] }
        member.addProperty("experiences", (member.get("experiences")?.asInt ?: 0) + (reward(streak).get("suffer_num")?.asInt ?: 0))
        val records = member.get("rewards")?.asJsonArray ?: JsonArray().also { member.add("rewards", it) }
        records.add(JsonObject().apply {
            addProperty("rule_name", "sign_in")
            addProperty("created_ts", s.now())
            addProperty("experiences", (reward(streak).get("suffer_num")?.asInt ?: 0).toString())
            addProperty("coins", (reward(streak).get("uvw_conch_num")?.asInt ?: 0).toString())
        })
        val week = (streak - 1) / 7 * 7
        JsonObject().apply {
            add("serials", JsonArray().apply {
                for (day in week + 1..week + 7) add(reward(day).deepCopy().apply {
                    addProperty("rule_code", "$day")
                    addProperty("is_sign", day <= streak)
                    addProperty("high_light", day == streak)
                })
            })
            add("remind_serial", JsonObject().apply {
                addProperty("remind_day", (week + 7).toString())
                addProperty("remind_suffer", reward(week + 7).get("suffer_num")?.asInt ?: 0)
                addProperty("remind_uvw", reward(week + 7).get("uvw_conch_num")?.asInt ?: 0)
            })
        }
    }

    // Permissions: the seed's config "permissions" lists them (permissionId, the name the app checks
    // it by; permissionName and the accreditOptions' names, the words a user reads; functionType,
    // accredit); a space keeps what its admin set per role in
    // "permission_settings" {role: {permissionId: accredit}}. Admins and co-admins hold all; another
    // member holds a permission whose accredit for the role is above 0 (an unknown name: all hold it).
    fun accredit(s: Store, identifier: String, role: String, p: JsonObject) =
        s.space(identifier).obj("permission_settings")?.obj(role)?.get(p.string("permissionId"))?.asInt ?: p.get("accredit")?.asInt ?: 1

    fun holds(s: Store, identifier: String, memberId: String?, name: String): Boolean {
        val member = s.member(identifier, memberId) ?: return false
        if (s.isManager(member)) return true
        val p = s.config.list("permissions").firstOrNull { it.string("permissionId") == name } ?: return true
        return accredit(s, identifier, member.string("role") ?: "member", p) > 0
    }

    // member_id: the member asked about; the app also sends the partition or topic the check is
    // scoped to under that name, and then it is the caller who is asked about.
    fun memberOf(s: Store, call: Call) =
        call.str("member_id")?.takeIf { s.member(call.str("identifier").orEmpty(), it) != null } ?: s.user(call)?.string("id")

    r.post("v3/permission/checks") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val who = memberOf(s, call)
        JsonObject().apply {
            add("permissions", JsonArray().apply {
                call.body.get("permissions")?.asJsonArray?.map { it.asString }?.filter { holds(s, identifier, who, it) }?.forEach { add(it) }
            })
        }
    }

    r.post("v3/permission/check") { call ->
        val s = state()
        val name = call.str("permission").orEmpty()
        val ok = holds(s, call.str("identifier").orEmpty(), memberOf(s, call), name)
        JsonObject().apply {
            addProperty("name", name)
            addProperty("is_authorized", ok)
            if (!ok) addProperty("message", "No permission")
        }
    }

    r.get("v3/permission/group_permissions") { call ->
        val s = state()
        val identifier = call.query("identifier").orEmpty()
        val role = call.query("role_code") ?: "member"
        JsonObject().apply {
            add("permissions", JsonArray().apply {
                s.config.list("permissions").forEach { p ->
                    add(p.deepCopy().apply { addProperty("groupId", role); addProperty("accredit", accredit(s, identifier, role, p)) })
                }
            })
        }
    }

    r.post("v3/permission/update") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        val (_, me) = s.requireMember(call, identifier)
        if (!s.isManager(me)) throw ApiError(403, "no_permission", "Only admins change permissions")
        val space = s.space(identifier)
        val settings = space.obj("permission_settings") ?: JsonObject().also { space.add("permission_settings", it) }
        val role = call.str("groupId") ?: "member"
        val forRole = settings.obj(role) ?: JsonObject().also { settings.add(role, it) }
        forRole.add(call.str("permissionId") ?: throw ApiError(400, "-1", "permissionId missing"), call.body.get("accredit"))
        null
    }
}
