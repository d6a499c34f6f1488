/*
 * Gathers app-wide constants in one object: string keys and names the app stores and looks up
 * values under, a few Android system property names, a fixed debug switch and one shared Gson
 * instance. Every value is set once, when the object is first used. Editing a key string changes
 * which stored entry it names, so values saved under the old string are no longer found.
 */
package com.renrorel.coterie.utils

import com.google.gson.Gson as e

object AppConfig {
    /**
     * Declared val, not const, and fixed to false; nothing here can switch it on at run time.
     */
    val isDebugEnabled = false

    private val schemaVersion = 4

    val prefsName = "config"
    val visitTime = "c.g.v.l.time"
    val pushTime = "c.d.f.p.time"
    val deviceId = "device_id0606"
    val countryCode = "country_code"
    val phoneNum = "phone_num"
    val kickUser = "kick_user"
    private val userName = "user_name"
    private val userDesc = "user_desc"
    private val avatarKey = "avatar"
    private val pushId = "push_id"
    private val sessionTag = "c.g.t.m"
    private val userToken = "u"
    /**
     * Strings in the "ro." form of read-only Android system properties, kept as property names to
     * query rather than as values.
     */
    private val smartisanVersionProp = "ro.smartisan.version"
    val miuiVersionProp = "ro.miui.ui.version.name"
    private val emuiApiLevelProp = "ro.build.hw_emui_api_level"
    // text space desc
    val textSpaceDesc = "text_space_desc"
    // text space question
    val textSpaceQuestion = "text_space_question"
    // group desc
    val groupDesc = "group_desc"
    val rolePermissionCustomUser = "role_permission_custom_user"
    val rolePermissionMembers = "role_permission_members"
    // 可选用户类型
    val userSelectType = "user_select_type"
    // 可选用户
    val userSelect = "user_select"

    private val ossBucketName = "oss_bucket_name"
    private val ossArea = "oss_area"
    private val ossDirName = "oss_dir_name"

    val stsResponseV2 = "sts_resposne_v2"
    val stsTopicResponseV2 = "sts_topic_response_v2"

    val coterieIdentifier = "Coterie_Identifier"
    /**
     * One Gson instance shared by all callers instead of a new one per use.
     */
    val gson = e()
    val isShare = "is_share"
    private val isBindWx = "is_bind_wx"
    private val loginWithWeChat = "Login_with_weChat"
    val shareData = "share_data"
    val browserUrl = "browser_url"
    val auditCache = "audit_cache"
    val costDurationCache = "cost_duration_cache"

    val linkDialogTitle = "LINK_DIALOG_TITLE"
    val linkDialogDesc = "LINK_DIALOG_DESC"
    val spaceTopic = "space_topic"
    private val sharePunchNote = "share_punch_note"
    private val sharePunchNoteIden = "share_punch_note_iden"

    val homeSingleCoterieShow = "HOME_SINGLE_COTERIE_SHOW"
    val homeSingleCoteriePartition = "HOME_SINGLE_COTERIE_PARTITION"
}
