// Stand-in for the app's API server: the account (LoginApi, UserApi): verification codes (the SMS
// service can't be had: a code is kept in Store.codes for the phone, where a test reads it),
// phone checks, register, password, nickname, phone binding, and a space's members as the member
// screens ask for them (profile, refund check, ban, remove). WeChat sign-in is not rebuilt.
package com.renrorel.coterie.server

import com.google.gson.JsonObject
import java.util.UUID

fun userRoutes(r: Router, state: () -> Store) {

    /** A field of the body; a BaseAppRequest body carries its fields as "params" [{first, second}]. */
    fun field(call: Call, name: String): String? = call.str(name)
        ?: call.body.get("params")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }
            ?.firstOrNull { it.string("first") == name }?.string("second")

    fun phoneKey(cc: String?, phone: String?) = "${cc ?: "86"}:$phone"

    fun userByPhone(s: Store, cc: String?, phone: String?) =
        s.users.values.firstOrNull { it.string("phone_number") == phone && (cc == null || (it.string("country_code") ?: "86") == cc) }

    fun requireCode(s: Store, cc: String?, phone: String?, code: String?) {
        if (code == null || s.codes[phoneKey(cc, phone)] != code) throw ApiError(422, "invalid_verification_code", "Wrong verification code")
    }

    fun validPhone(phone: String?) = phone != null && phone.length in 5..15 && phone.all { it.isDigit() }

    r.post("v2/verification_codes") { call ->
        val s = state()
        val phone = call.str("phone_number")
        if (!validPhone(phone)) throw ApiError(422, "invalid_phone_number", "Invalid phone number")
        s.codes[phoneKey(call.str("country_code"), phone)] = (100000 + (Math.random() * 900000).toInt()).toString()
        null
    }

    r.post("v2/verification_codes/check") { call ->
        val s = state()
        JsonObject().apply { addProperty("active", s.codes[phoneKey(call.str("country_code"), call.str("phone_number"))] == call.str("code")) }
    }

    // The state of a phone number: invalid, unused, no_password_set, already_used (phone_number),
    // or for WeChat's binding (three_party_mobile) unbound (an account without WeChat) or bound.
    for (path in listOf("v2/validates/phone_number", "v2/validates/three_party_mobile")) {
        r.post(path) { call ->
            val s = state()
            val phone = call.str("phone_number")
            val user = userByPhone(s, call.str("country_code"), phone)
            JsonObject().apply {
                addProperty("value", when {
                    !validPhone(phone) -> "invalid"
                    user == null -> "unused"
                    user.string("password") == null -> "no_password_set"
                    // the login's check (phone_number): an account with a password logs in with it
                    path == "v2/validates/phone_number" -> "already_used"
                    user.string("wechat_nickname") != null -> "bound"
                    else -> "unbound"
                })
            }
        }
    }

    // A new account from the phone, its code and a password; the answer carries the token.
    // v3/register/mobile (ImprovePersonalInfoRequest) also names its nickname, gender and avatar.
    for (path in listOf("v2/register", "v3/register/mobile")) r.post(path) { call ->
        val s = state()
        val cc = field(call, "mobile[country_code]")
        val phone = field(call, "mobile[phone_number]")
        // a WeChat account has one account of the app: the app offers to sign in with it instead
        // (and to give it the phone, with the same code)
        field(call, "app[code]")?.let { code ->
            if (s.users.values.any { it.string("wechat_code") == code }) throw ApiError(422, "wechat_registered", "This WeChat has an account")
        }
        requireCode(s, cc, phone, field(call, "verification_code"))
        if (userByPhone(s, cc, phone) != null) throw ApiError(422, "phone_number_taken", "The phone number is registered")
        val id = s.newId("u")
        val user = JsonObject().apply {
            addProperty("id", id)
            addProperty("nickname", field(call, "nickname") ?: "user$id")
            field(call, "gender")?.let { addProperty("gender", it) }
            call.body.obj("avatar")?.let { addProperty("avatar", it.string("url")) }
            addProperty("country_code", cc ?: "86")
            addProperty("phone_number", phone)
            addProperty("password", field(call, "mobile[password]"))
            addProperty("token", UUID.randomUUID().toString())
            // the WeChat account whose sign-in code (app[code]) came with the registration
            field(call, "app[code]")?.let { addProperty("wechat_code", it); addProperty("wechat_nickname", "WeChat user") }
        }
        s.users[id] = user
        s.accountJson(user)
    }

    // A new password by the phone's verification code.
    r.post("v2/user/password") { call ->
        val s = state()
        val cc = call.str("country_code")
        val phone = call.str("phone_number")
        requireCode(s, cc, phone, call.str("verification_code"))
        val user = userByPhone(s, cc, phone) ?: throw ApiError(404, "user_not_found", "No account with this phone number")
        user.addProperty("password", call.str("new_password"))
        null
    }

    r.post("v2/user/nickname") { call ->
        val s = state()
        val user = s.requireUser(call)
        val name = call.str("nickname")?.trim().takeUnless { it.isNullOrEmpty() } ?: throw ApiError(422, "-1", "The nickname is empty")
        user.addProperty("nickname", name)
        s.accountJson(user)
    }

    // The code sent to the caller's own phone (before unbinding and such).
    r.post("v2/user/verification_code") { call ->
        val s = state()
        val user = s.requireUser(call)
        requireCode(s, user.string("country_code"), user.string("phone_number"), call.str("verification_code"))
        null
    }

    /** BindResponsInfo: bound, or the account the phone belongs to already. */
    fun bind(s: Store, user: JsonObject, cc: String?, phone: String?): JsonObject {
        val owner = userByPhone(s, cc, phone)
        // a phone of another account: the answer offers to move it here (v3/user/changeBind)
        if (owner != null && owner !== user) return JsonObject().apply {
            user.addProperty("pending_phone", "${cc ?: "86"}:$phone")
            addProperty("bindSuccess", false)
            addProperty("changeBindMethod", "mobile")
            addProperty("buttonText", "Bind it to this account")
            addProperty("alertTitle", "Move the phone number")
            addProperty("alertContent", "The phone number leaves its other account and is bound to this one.")
            add("user", JsonObject().apply {
                add("avatar", JsonObject().apply { addProperty("url", owner.string("avatar") ?: "") })
                addProperty("nickname", owner.string("nickname"))
                addProperty("phone_number", owner.string("phone_number"))
                addProperty("country_code", owner.string("country_code"))
                addProperty("wechat_nickname", owner.string("wechat_nickname"))
            })
        }
        user.addProperty("country_code", cc ?: "86")
        user.addProperty("phone_number", phone)
        return JsonObject().apply { addProperty("bindSuccess", true) }
    }

    r.post("v2/user/mobile") { call ->
        val s = state()
        val user = s.requireUser(call)
        val cc = call.str("country_code")
        requireCode(s, cc, call.str("phone_number"), call.str("verification_code"))
        bind(s, user, cc, call.str("phone_number")).also { res ->
            if (res.get("bindSuccess").asBoolean) call.str("password")?.let { user.addProperty("password", it) }
        }
    }

    // A new phone: the code of the old phone and the code of the new one.
    r.post("v3/user/mobile") { call ->
        val s = state()
        val user = s.requireUser(call)
        requireCode(s, user.string("country_code"), user.string("phone_number"), call.str("old_verification_code"))
        requireCode(s, call.str("country_code"), call.str("phone_number"), call.str("new_verification_code"))
        bind(s, user, call.str("country_code"), call.str("phone_number"))
    }

    r.post("v3/user/changeBind") { call ->
        val s = state()
        val user = s.requireUser(call)
        user.addProperty("bind_method", call.str("changeBindMethod"))
        // the phone offered by the last refused binding moves from its account to this one
        user.string("pending_phone")?.takeIf { call.str("changeBindMethod") == "mobile" }?.split(":", limit = 2)?.let { (cc, phone) ->
            userByPhone(s, cc, phone)?.remove("phone_number")
            user.addProperty("country_code", cc); user.addProperty("phone_number", phone); user.remove("pending_phone")
        }
        null
    }

    r.post("v2/user/wechat/unbind") { call ->
        val s = state()
        val user = s.requireUser(call)
        requireCode(s, user.string("country_code"), user.string("phone_number"), call.str("verification_code"))
        user.remove("wechat_nickname"); user.remove("wechat_code")
        null
    }

    // Binding the WeChat account whose sign-in code (app.code) the app got: one account each.
    r.post("v2/user/wechat") { call ->
        val s = state()
        val user = s.requireUser(call)
        val code = call.body.obj("app")?.string("code") ?: throw ApiError(422, "invalid_code", "No WeChat code")
        if (s.users.values.any { it !== user && it.string("wechat_code") == code }) {
            throw ApiError(422, "already_used", "This WeChat is bound to another account")
        }
        user.addProperty("wechat_code", code); user.addProperty("wechat_nickname", "WeChat user")
        JsonObject().apply { addProperty("bindSuccess", true) }
    }

    // ---- a space's members

    r.get("v2/{identifier}/users/{id}") { call ->
        val s = state()
        val identifier = call.path("identifier")
        s.space(identifier)
        s.memberJson(identifier, call.path("id")) ?: s.userJson(call.path("id")) ?: throw ApiError(404, "user_not_found", "No such user")
    }

    // Whether leaving the space (or being removed) refunds the join fee: a free space or member
    // owes nothing; a paid member within refund_hours of joining gets it back.
    r.get("v2/{identifier}/members/{id}/check") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val space = s.space(identifier)
        val m = s.member(identifier, call.path("id")) ?: throw ApiError(404, "member_not_found", "Not a member of the space")
        val fee = m.get("paid")?.asDouble ?: 0.0
        val hours = space.get("refund_hours")?.asInt ?: 0
        val inTime = s.now() - (m.get("created_ts")?.asLong ?: 0) < hours * 3600L
        JsonObject().apply {
            addProperty("isFreeMember", fee <= 0.0)
            addProperty("isRefundable", fee > 0.0 && inTime)
            addProperty("isNotRefundable", fee > 0.0 && !inTime)
            addProperty("amount", fee * 100) // in fen, as the app shows money (MoneyFormatter)
            addProperty("refund_hours", hours)
        }
    }

    // A manager bans a member from posting for banned_days.
    r.post("v2/{identifier}/members/ban") { call ->
        val s = state()
        val identifier = call.path("identifier")
        val (_, me) = s.requireMember(call, identifier)
        if (!s.isManager(me)) throw ApiError(403, "no_permission", "Only managers can do this")
        val m = s.member(identifier, call.str("id")) ?: throw ApiError(404, "member_not_found", "Not a member of the space")
        val days = call.str("banned_days")?.toDoubleOrNull() ?: 0.0
        if (days > 0) m.addProperty("ban_end_ts", s.now() + days * 86400) else m.remove("ban_end_ts")
        JsonObject()
    }
    r.post("v3/members/unban") { call ->
        val s = state()
        val identifier = call.str("identifier").orEmpty()
        if (!s.isManager(s.requireMember(call, identifier).second)) throw ApiError(403, "no_permission", "Only managers can do this")
        (s.member(identifier, call.str("id")) ?: throw ApiError(404, "member_not_found", "Not a member of the space")).remove("ban_end_ts")
        null
    }

    // A member leaves, or a manager removes one (remove_data "1" or "true" deletes their topics too).
    fun remove(s: Store, call: Call, withData: Boolean) {
        val identifier = call.str("identifier").orEmpty()
        val (user, me) = s.requireMember(call, identifier)
        val id = call.str("id") ?: user.string("id")!!
        if (id != user.string("id") && !s.isManager(me)) throw ApiError(403, "no_permission", "Only managers can do this")
        if (s.member(identifier, id)?.string("role") == "admin") throw ApiError(403, "no_permission", "The admin can't leave the space")
        s.members[identifier]?.remove(id) ?: throw ApiError(404, "member_not_found", "Not a member of the space")
        if (withData) s.topics.removeAll { it.string("space") == identifier && it.string("author") == id }
    }
    r.post("v3/members/remove") { call ->
        remove(state(), call, call.str("remove_data") in setOf("1", "true")); JsonObject()
    }
    r.post("v3/members/delete") { call -> remove(state(), call, false); null }
}
