// Stand-in for the app's API server: login, the current user and their topics (LoginApi, UserApi),
// the global settings (SettingsApi), the update notice (UpdateApi), the home config (ui/home/config),
// the notifications of a space and the IM token.
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.util.UUID

fun accountRoutes(r: Router, state: () -> Store) {
    // The form of LoginWithPwdRequest (mobile[phone_number], mobile[password]) or a JSON
    // {"mobile": {...}}; a login gives the user a token if it has none.
    r.post("v2/login") { call ->
        val s = state()
        // WeChat's sign-in code names the WeChat account an account was registered or bound with
        call.body.obj("wechat")?.string("code")?.let { code ->
            return@post s.accountJson(s.users.values.firstOrNull { it.string("wechat_code") == code }
                ?: throw ApiError(404, "wechat_not_registered", "No account with this WeChat"))
        }
        val mobile = call.body.obj("mobile")
        val phone = mobile?.string("phone_number") ?: call.str("mobile[phone_number]")
        val password = mobile?.string("password") ?: call.str("mobile[password]")
        val user = s.users.values.firstOrNull { it.string("phone_number") == phone && it.string("password") == password }
            ?: throw ApiError(401, "invalid_credentials", "Wrong phone number or password")
        if (user.string("token") == null) user.addProperty("token", UUID.randomUUID().toString())
        s.accountJson(user)
    }

    // The "me" page reads the count of topics the user likes from here. It asks on each showing, a
    // guest's too (MeFragment.refreshUser): a guest has no account, and the answer holds none.
    r.get("v2/user") { call ->
        if (call.token == "guest") return@get JsonNull.INSTANCE
        state().run {
            val user = requireUser(call)
            accountJson(user).apply {
                addProperty("like_favorite_topics_count", topics.count { user.string("id") in likers("topic:" + it.string("id")) })
                // the counts of "my posts": topics and check-in notes, as v2/user/topics lists them
                val mine = topics.filter { it.string("author") == user.string("id") }
                addProperty("topics_count", mine.count { it.string("type") != "check_in_note" })
                addProperty("check_in_notes_count", mine.count { it.string("type") == "check_in_note" })
            }
        }
    }

    // The caller's own topics: type "check_in_note" asks for the check-in notes, any other type for the rest.
    r.get("v2/user/topics") { call ->
        val s = state()
        val user = s.requireUser(call)
        val notes = call.query("type") == "check_in_note"
        val list = s.topics.filter { it.string("author") == user.string("id") && (it.string("type") == "check_in_note") == notes }
            .sortedByDescending { it.get("created_ts")?.asLong ?: 0 }
        page("topics", list.map { s.topicJson(it, user) }, call.int("page", 1), call.int("per_page", 25))
    }

    // The global settings (space_invitation_code: creating a space asks for an invitation code) as
    // the seed's config gives them under "settings".
    r.get("v2/settings") { state().config.obj("settings") ?: JsonObject() }

    r.post("v3/user/logout") { call ->
        state().requireUser(call).remove("token")
        null
    }

    // The latest version is offered only to an app older than it (version_code).
    r.get("v2/app_versions/latest") { call ->
        val latest = state().appVersion
        val update = latest.obj("update")
        val current = call.query("version_code")?.toIntOrNull() ?: 0
        JsonObject().apply {
            if (update != null && (update.get("version_code")?.asInt ?: 0) > current) add("update", update)
            latest.obj("notice")?.let { add("notice", it) }
        }
    }

    r.get("v3/config/tuotaConfig") { state().config }

    // A space's rows of the chat tab (the seed's "notices" of the space, each an AMNotification,
    // and the pending applications) and the caller's unread interactions there (comments and likes
    // on their topics).
    r.post("v3/notification/queryFirstList") { call ->
        val s = state()
        val user = s.requireUser(call)
        val identifier = call.str("identifier")
        val unread = s.notifications.filter {
            it.string("user") == user.string("id") && it.string("identifier") == identifier && it.get("read")?.asBoolean != true
        }
        val latest = unread.maxByOrNull { it.get("created_ts")?.asLong ?: 0 }
        JsonObject().apply {
            add("notifications", JsonArray().apply {
                s.notices.filter { it.string("identifier") == identifier }.forEach { add(it.deepCopy()) }
                // The pending applications to join the space (for its managers) and to join the
                // caller's chats (the chat helper).
                val manager = s.isManager(s.member(identifier.orEmpty(), user.string("id")))
                val applies = if (manager) s.applies.filter { it.string("identifier") == identifier && it.string("state") == "pending" } else emptyList()
                val chatApplies = s.chatAssistants.filter { a ->
                    a.string("identifier") == identifier && a.get("apply_status")?.asInt == 0 &&
                        s.chats.any { it.string("id") == a.string("chat") && it.string("masterId") == user.string("id") }
                }
                for ((type, title, list) in listOf(Triple("join_apply", "Join requests", applies), Triple("chat_helper", "Chat helper", chatApplies))) {
                    val last = list.lastOrNull() ?: continue
                    add(JsonObject().apply {
                        addProperty("identifier", identifier)
                        addProperty("producerType", type)
                        addProperty("title", title)
                        addProperty("content", s.users[last.string("user")]?.string("nickname"))
                        addProperty("createTime", (last.get("createdAt")?.asLong?.times(1000)) ?: last.get("create_time")?.asLong ?: 0)
                        addProperty("unReadShowType", 1)
                        addProperty("unReadCount", list.size)
                    })
                }
            })
            add("interact", JsonObject().apply {
                addProperty("producerType", "interact")
                addProperty("unReadShowType", 1)
                addProperty("unReadCount", unread.size)
                latest?.let { n ->
                    val from = s.users[n.string("from")]
                    addProperty("content", "${from?.string("nickname") ?: ""} ${n.string("type") ?: ""}".trim())
                    addProperty("avatar", from?.string("avatar") ?: "")
                    addProperty("createTime", (n.get("created_ts")?.asLong ?: 0) * 1000)
                }
            })
        }
    }

    // The IM account of the caller (the user id) and its token, for the NIM login.
    r.get("v2/im/fetch_token") { call ->
        val user = state().requireUser(call)
        JsonObject().apply {
            add("info", JsonObject().apply {
                addProperty("accid", user.string("id"))
                addProperty("token", user.string("token"))
            })
        }
    }
}
