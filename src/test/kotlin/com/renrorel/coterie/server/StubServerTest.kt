package com.renrorel.coterie.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.File

class StubServerTest {
    private val server = StubServer()
    private val base = server.start(File("stubs/server/seed-example.json"))
    private val client = OkHttpClient()

    @After fun stop() = server.stop()

    private fun call(path: String, body: String? = null, token: String? = server.currentToken): Pair<Int, JsonObject> {
        val request = Request.Builder().url(base + path).header("Authorization", "token $token")
        if (body != null) request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
        client.newCall(request.build()).execute().use { return it.code() to JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    @Test fun spacesAndFeed() {
        val (_, list) = call("v2/spaces?page=1&per_page=25&mine=true")
        assertEquals(listOf("books", "garden"), list["spaces"].asJsonArray.map { it.asJsonObject["identifier"].asString })
        assertFalse(list["meta"].asJsonObject["more"].asBoolean)

        val (_, space) = call("v2/spaces/garden")
        assertEquals("Garden Club", space["name"].asString)
        assertEquals("admin", space["me"].asJsonObject["role"].asString)
        assertEquals(2, space["users_count"].asInt)

        val (_, created) = call("v2/garden/topics", """{"title":"Seeds","content":"<p>Swap seeds on Sunday</p>"}""")
        val (_, feed) = call("v2/garden/topics?page=1&per_page=25")
        val first = feed["topics"].asJsonArray[0].asJsonObject
        assertEquals(created["id"].asString, first["id"].asString)
        assertEquals("Swap seeds on Sunday", first["excerpt"].asString)
        assertEquals("u1", first["author"].asJsonObject["id"].asString)

        // A guest may not post, and an unknown endpoint answers 404 with the error body.
        assertEquals(401, call("v2/garden/topics", "{}", token = "guest").first)
        val (status, error) = call("v9/nothing")
        assertEquals(404, status)
        assertEquals("not_found", error["error"].asJsonObject["code"].asString)
    }
}
