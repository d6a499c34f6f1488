package com.renrorel.coterie.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PunchRoutesTest {
    private val server = StubServer()
    private val base = server.start("""{"current_user": "u1",
        "users": [{"id": "u1", "nickname": "Mia", "token": "a"}, {"id": "u2", "nickname": "Leo", "token": "b"}],
        "spaces": [{"identifier": "garden", "name": "Garden Club",
          "members": [{"user": "u1", "role": "admin"}, {"user": "u2", "role": "member"}]}]}""")
    private val client = OkHttpClient()

    @After fun stop() = server.stop()

    private fun call(path: String, body: String? = null, token: String = "a"): Pair<Int, JsonObject> {
        val request = Request.Builder().url(base + path).header("Authorization", "token $token")
        if (body != null) request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
        client.newCall(request.build()).execute().use { return it.code() to JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private val yesterday = System.currentTimeMillis() / 1000 - 86400

    @Test fun checkInShowsOnTheCalendar() {
        // Only an admin starts a check-in.
        assertEquals(403, call("v2/garden/activities", """{"title": "Water daily"}""", token = "b").first)
        val id = call("v2/garden/activities", """{"title": "Water daily"}""").second["id"].asString

        val (_, note) = call("v2/garden/activities/$id/check_in_notes", """{"content": "<p>Done</p>"}""", token = "b")
        assertEquals(today, note["checked_in_date"].asString)
        // Once a day unless several are allowed.
        assertEquals(422, call("v2/garden/activities/$id/check_in_notes", """{"content": "again"}""", token = "b").first)

        val (_, month) = call("v2/garden/calendar/month_check_in_records?activity_id=$id&time=$today&user_id=u2", token = "b")
        assertEquals(listOf(today), month["records"].asJsonArray.map { it.asString })
        assertEquals(1, month["space"].asJsonObject["punchStatus"].asInt)
        val (_, info) = call("v2/garden/calendar/check_in_count?activity_id=$id&user_id=u2")
        assertEquals(1, info["punchCount"].asInt)
        val (_, notes) = call("v2/garden/calendar/check_in_records?activity_id=$id&user_id=u2&time=$today")
        assertEquals(note["id"].asString, notes["topics"].asJsonArray[0].asJsonObject["id"].asString)
    }

    @Test fun lateCheckInsFollowTheFillRule() {
        val id = call("v2/garden/activities", """{"title": "Read"}""").second["id"].asString
        val late = """{"content": "late", "punch_time": "$yesterday"}"""
        assertEquals(422, call("v2/garden/activities/$id/check_in_notes", late).first)

        call("v2/garden/activities/$id/setting_fill", """{"allowFill": "1", "fillType": "Month_1"}""")
        val month = { call("v2/garden/calendar/month_check_in_records?activity_id=$id&time=$today").second }
        assertEquals(1, month()["remainingOpportunity"].asInt)
        assertEquals(200, call("v2/garden/activities/$id/check_in_notes", late).first)
        // The month's one late check-in is used (unless yesterday was last month).
        if (SimpleDateFormat("yyyy-MM", Locale.US).format(Date(yesterday * 1000)) == today.take(7)) {
            assertEquals(0, month()["remainingOpportunity"].asInt)
        }
        // A day to come can't be checked in.
        assertEquals(422, call("v2/garden/activities/$id/check_in_notes", """{"punch_time": "${yesterday + 3 * 86400}"}""").first)
    }
}
