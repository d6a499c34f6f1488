// Stand-in for the app's API server: video cards (VideoCardApi): the hint of the video link
// dialog (the seed's config "video_tip") and the video found in a page the app has loaded
// (html_str): its og:video or <video>/<source> src, og:title or <title>, og:image.
package com.renrorel.coterie.server

import com.google.gson.JsonObject

fun videoCardRoutes(r: Router, state: () -> Store) {

    r.get("v3/videoCard/getTip") { JsonObject().apply { addProperty("tip", state().config.string("video_tip")) } }

    r.post("v3/videoCard/analysis") { call ->
        val s = state()
        val html = call.str("html_str").orEmpty()
        fun meta(property: String) = Regex("<meta[^>]+(?:property|name)=[\"']$property[\"'][^>]*content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)
        val url = meta("og:video(?::url)?")
            ?: Regex("<(?:video|source)[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
            ?: throw ApiError(422, "video_not_found", "No video in this page")
        JsonObject().apply {
            addProperty("id", s.newId("vc"))
            addProperty("url", url)
            addProperty("title", meta("og:title") ?: Regex("<title>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim())
            addProperty("cover", meta("og:image"))
            addProperty("origin_url", call.str("origin_url"))
        }
    }
}
