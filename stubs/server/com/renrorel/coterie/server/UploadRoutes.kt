// Stand-in for the app's API server: the upload tokens (UploadApi) and the video play addresses
// (PlayAuthService). Aliyun's storage can't be had: the tokens point the OSS client at this
// server, which keeps what is PUT (StubServer.serveFile) and serves it back at the url the app
// builds (oss_cdn_url/key, Endpoint/FileName).
package com.renrorel.coterie.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun uploadRoutes(r: Router, state: () -> Store) {

    /** A token that holds for an hour; the stand-in store takes any. */
    fun expiry(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + 3_600_000))

    // reason "topic" or "message": the folder of the caller's uploads.
    r.post("v2/oss/sts_token") { call ->
        val user = state().requireUser(call)
        JsonObject().apply {
            addProperty("access_key_id", "stub-${user.string("id")}")
            addProperty("access_key_secret", user.string("token"))
            addProperty("security_token", user.string("token"))
            addProperty("expiration", expiry())
            addProperty("oss_endpoint", call.base)
            addProperty("oss_bucket_name", "coterie")
            addProperty("oss_dir_name", "${call.str("reason") ?: "topic"}/${user.string("id")}")
            addProperty("oss_cdn_url", "${call.base}/coterie")
        }
    }

    // A new video: its id, where to PUT it and the token, each base64 JSON as the app decodes them.
    r.post("v2/vod/upload_auth") { call ->
        val s = state()
        val user = s.requireUser(call)
        val id = s.newId("vid")
        val fileName = "videos/$id/${call.str("FileName") ?: "video.mp4"}"
        s.videos += JsonObject().apply {
            addProperty("id", id); addProperty("path", "vod/$fileName"); addProperty("title", call.str("Title"))
        }
        fun b64(o: JsonObject) = Base64.getEncoder().encodeToString(o.toString().toByteArray())
        JsonObject().apply {
            addProperty("videoId", id)
            addProperty("uploadAddress", b64(JsonObject().apply {
                addProperty("Endpoint", call.base); addProperty("Bucket", "vod"); addProperty("FileName", fileName)
            }))
            addProperty("uploadAuth", b64(JsonObject().apply {
                addProperty("AccessKeyId", "stub-${user.string("id")}")
                addProperty("AccessKeySecret", user.string("token"))
                addProperty("SecurityToken", user.string("token"))
                addProperty("Expiration", expiry())
            }))
        }
    }

    // The play url of an uploaded video (GetPlayInfo, VideoId), good for an hour.
    r.post("v3/video_auth/play_address") { call ->
        val s = state()
        val video = s.videos.firstOrNull { it.string("id") == call.str("VideoId") }
            ?: throw ApiError(404, "video_not_found", "The video does not exist")
        if (s.file(video.string("path")!!) == null) throw ApiError(404, "video_not_ready", "The video is not uploaded yet")
        JsonObject().apply {
            addProperty("timeOut", System.currentTimeMillis() + 3_600_000)
            add("playInfoList", JsonObject().apply {
                add("play_info", JsonArray().apply { add(JsonObject().apply { addProperty("play_url", "${call.base}/${video.string("path")}") }) })
            })
        }
    }
}
