/*
 * Checks that AppEnvironment sends every base URL, the fixed mock hosts included, to the host set
 * in the "coterie.server" system property, keeping each path. Without the property, URLs stay on
 * their own hosts and the release check holds.
 */
package com.renrorel.coterie.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The "coterie.server" setting points every base URL, the fixed mock hosts too, at one server. */
class AppEnvironmentTest {

    @After
    fun clear() {
        // The system property lives for the whole JVM, so it is cleared after each test to keep it
        // out of later tests.
        System.clearProperty("coterie.server")
    }

    @Test
    fun everyBaseUrlGoesToTheSetServer() {
        System.setProperty("coterie.server", "http://127.0.0.1:8123")
        assertEquals("http://127.0.0.1:8123/", AppEnvironment.AgreementUrls.baseUrl())
        // Only the host is replaced: the path /mock/195/api/ is kept after the set server.
        assertEquals(
            "http://127.0.0.1:8123/mock/195/api/",
            AppEnvironment.route("https://mock.api.example/mock/195/api/")
        )
        assertEquals("http://127.0.0.1:8123/h5/vip/s1", AppEnvironment.vipUrlFormat().format("s1"))
    }

    @Test
    fun withoutTheSettingUrlsStayOnTheirHosts() {
        val url = "https://mock.api.example/mock/212/api/"
        assertEquals(url, AppEnvironment.route(url))
        // With no property set, the agreement URLs count as release.
        assertTrue(AppEnvironment.AgreementUrls.isRelease())
    }
}
