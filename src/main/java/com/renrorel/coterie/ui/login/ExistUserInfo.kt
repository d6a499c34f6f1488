/*
 * Holds the profile of the account that already owns the phone number or WeChat account, parsed
 * from JSON. SerializedName maps the server's snake_case keys onto private fields, so callers read
 * the data only through the accessor methods. Several accessors substitute defaults for missing
 * values.
 */
package com.renrorel.coterie.ui.login

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The account that already holds a phone number or WeChat account (BindResponsInfo.user). */
@Keep
class ExistUserInfo : Serializable {
    private var avatar: Avatar? = null
    private var nickname: String? = null
    @SerializedName("created_at")
    private var createTime: String? = null
    @SerializedName("wechat_nickname")
    private var wxAccountName: String? = null
    @SerializedName("phone_number")
    private var mobile: String? = null
    @SerializedName("country_code")
    private var countryCode: String? = null
    @SerializedName("created_spaces_count")
    private var createUvwCount: Int = 0
    @SerializedName("joined_spaces_count")
    private var joinUvwCount: Int = 0
    @SerializedName("topics_count")
    private var publishContentCount: Int = 0
    @SerializedName("coins")
    private var uvwBi: String? = null

    /**
     * A missing avatar yields a fresh empty Avatar, so callers never get null here.
     */
    fun avatar(): Avatar = avatar ?: Avatar()
    fun nickname() = nickname
    fun createTime() = createTime ?: ""
    fun wxAccountName() = wxAccountName
    fun mobile() = mobile
    fun countryCode() = countryCode
    fun createUvwCount() = createUvwCount
    fun joinUvwCount() = joinUvwCount
    fun publishContentCount() = publishContentCount
    /**
     * The coin count is kept as a string, and it reads as "0" when none was parsed.
     */
    fun uvwBi() = uvwBi ?: "0"

    /**
     * Identity is the nickname, phone, country code and WeChat name only. Counts, avatar and
     * creation time are ignored, so two snapshots of one account whose counts differ are equal.
     */
    override fun equals(other: Any?) = other is ExistUserInfo && other.nickname == nickname &&
            other.mobile == mobile && other.countryCode == countryCode && other.wxAccountName == wxAccountName

    /**
     * Hashes the same four fields that equals compares, so equal objects get equal hashes.
     */
    override fun hashCode() = listOf(nickname, mobile, countryCode, wxAccountName).hashCode()
}
