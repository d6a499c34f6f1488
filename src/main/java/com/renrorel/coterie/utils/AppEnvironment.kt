package com.renrorel.coterie.utils

import okhttp3.MediaType

/**
 * Base URLs of the app's server and web pages. The system property "coterie.server"
 * (e.g. http://127.0.0.1:8080/) points every one of them at that server instead.
 */
object AppEnvironment {

    private const val API_HOST = "https://api.coterie.example/"
    private const val WEB_HOST = "https://www.coterie.example/"

    /** The local server from "coterie.server", ending in '/', or null when unset. */
    fun server(): String? = System.getProperty("coterie.server")?.takeIf { it.isNotBlank() }
        ?.let { if (it.endsWith("/")) it else "$it/" }

    /** Swaps the scheme and host of [url] for the local server's when one is set. */
    fun route(url: String): String {
        val server = server() ?: return url
        val start = url.indexOf("://").let { if (it < 0) 0 else it + 3 }
        val path = url.indexOf('/', start).let { if (it < 0) "" else url.substring(it + 1) }
        return server + path
    }

    private fun web(path: String) = route(WEB_HOST + path)

    val agreementUrls get() = AgreementUrls

    val jsonMediaType: MediaType get() = AgreementUrls.jsonMediaType()
    val helpUrl get() = AgreementUrls.needHelpUrl()

    fun baseUrl() = AgreementUrls.baseUrl()
    fun mediaType() = AgreementUrls.jsonMediaType()
    fun defaultToken() = AgreementUrls.defaultToken()
    fun defaultCoverUrl() = AgreementUrls.defaultCoverUrl()
    fun computerEditUrl() = AgreementUrls.computerEditUrl
    fun statisticsUrl() = AgreementUrls.statisticsUrl()
    fun userAgreementUrl() = AgreementUrls.userAgreementUrl()
    fun userProtocolUrl() = AgreementUrls.userAgreementUrl()
    fun privacyPolicyUrl() = AgreementUrls.privacyPolicyUrl()
    fun privateProtocolUrl() = AgreementUrls.privacyPolicyUrl()
    fun shareUrlTemplate() = AgreementUrls.topicText()
    fun liveHelpUrl() = AgreementUrls.formatUrl()
    fun walletHelpUrl() = AgreementUrls.getHelpUrl()

    /** Placeholders: identifier, token, chat topic id, tab. */
    fun getFormatUrl() = web("h5/statistics/%s?token=%s&topic_id=%s&tab=%s")

    /** Placeholder: space identifier. */
    fun vipUrlFormat() = web("h5/vip/%s")

    fun withdrawAgreementUrl() = web("h5/agreement/withdraw")

    /** The page that creates or edits a live. Placeholders: space identifier, live id ("" for a new one). */
    fun liveEditUrlFormat() = web("h5/live/edit?identifier=%s&live_id=%s")

    object AgreementUrls {
        val adminAgreementUrl get() = web("h5/agreement/admin")
        val computerEditUrl get() = web("admin")
        val shareUrl get() = shareUrl()

        fun baseUrl() = route(API_HOST)
        fun jsonMediaType(): MediaType = MediaType.parse("application/json; charset=utf-8")!!

        /** Token sent by guests (no login). */
        fun defaultToken() = "guest"

        /** Release builds talk to the real hosts; a local server means a test or debug run. */
        fun isRelease() = server() == null

        fun userAgreementUrl() = web("h5/agreement/user")
        fun privacyPolicyUrl() = web("h5/agreement/privacy")
        fun vipProtocolUrl() = web("h5/agreement/vip")
        fun needHelpUrl() = web("h5/help/login")
        fun getHelpUrl() = web("h5/help/wallet?t=")
        fun editUrl() = computerEditUrl
        fun getAgreementUrl() = computerEditUrl
        fun appShareUrl() = web("download")
        fun shareUrl() = web("download")
        fun defaultCoverUrl() = web("static/default_cover.png")
        fun placeholderUrl() = web("static/video_placeholder.png")
        fun videoPlaceholderUrl() = placeholderUrl()

        /** Placeholders: identifier, token. */
        fun statisticsUrl() = web("h5/statistics/%s?token=%s")

        /** Placeholder: live id. */
        fun formatUrl() = web("h5/live/help?live_id=%s")

        /** Placeholder: query string of the check-in. */
        fun checkInUrlFormat() = web("h5/punch?%s")

        /** Placeholders: identifier, topic id. */
        fun topicText() = web("s/%s/topics/%s")
        fun getShareFormat() = topicText()

        /** Placeholders: identifier, topic id, partition id. */
        fun topicPartitionText() = web("s/%s/topics/%s?partition_id=%s")

        fun quanziWeiboText() = web("download")

        /** Mini-program paths; placeholders: identifier, member id, inviter. */
        fun inviteText() = "pages/invite/index?identifier=%s&member_id=%s&inviter=%s"
        fun inviteQuestionText() = "pages/invite/question?identifier=%s&member_id=%s&inviter=%s"

        /** Title images; "1-red", "text1" and "text2" are replaced by the caller. */
        fun longTitleTemplate() = web("image/title/long?color=1-red&line1=text1&line2=text2")
        fun shortTitleTemplate() = web("image/title/short?color=1-red&line1=text1")
    }
}
