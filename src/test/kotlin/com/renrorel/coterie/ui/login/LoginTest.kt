/*
 * Drives the login screens against LocalServer: password login, WeChat login, and the links on the
 * login and phone screens. Each test builds its activity with Robolectric, types into its views
 * and taps them. It then waits with idleUntil, which turns the main looper while the server
 * answers. Results are read back from AccountStore, LogUtils and the activity's shadow. The
 * @Before and @After pair keeps the tests apart: each starts logged out, and the server is settled
 * before the next test.
 */
package com.renrorel.coterie.ui.login

import com.renrorel.coterie.ui.tap
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.R
import com.renrorel.coterie.start.ServerCase
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : ServerCase() {
    // AccountStore keeps its preferences from one test to the next: each test starts logged out
    @Before
    fun loggedOut() = AccountStore.logout()

    // a late answer of a test's login would log the next test's user in
    @After
    fun settle() = LocalServer.settle()

    /** The password screen for the seed user's phone, as InputPhoneNumActivity opens it. */
    private fun passwordScreen(): LoginWithPwdActivity {
        // The country code and phone go in as the extras InputPhoneNumActivity passes, naming the
        // seed user.
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginWithPwdActivity::class.java)
            .putExtra(IntentKeys.getCodeKey, "86").putExtra(IntentKeys.getPhoneKey, "13800000001")
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the test types.
        return Robolectric.buildActivity(LoginWithPwdActivity::class.java, intent).setup().get()
    }

    /**
     * Waits up to ms milliseconds of real time for done to hold. On timeout it returns without
     * failing, so the assertions after it report the failure.
     */
    private fun idleUntil(ms: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (done()) return
            // Each pass moves the looper's clock 100 ms and then sleeps 20 ms, so the default
            // 30000 ms allows at most 1500 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun theSeedUserLogsInWithThePassword() {
        val screen = passwordScreen()
        screen.findViewById<EditText>(R.id.pwd).setText("secret1")
        screen.findViewById<TextView>(R.id.login_button).tap()
        // The screen finishing marks the login's end; the checks below read what it stored.
        idleUntil { screen.isFinishing }

        assertTrue(LogUtils.isLoggedIn())
        assertEquals("Mia", AccountStore.user?.nickname)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun aShortOrWrongPasswordLeavesTheUserOut() {
        val screen = passwordScreen()
        val button = screen.findViewById<TextView>(R.id.login_button)
        // Five characters leave the button disabled and seven enable it; six is not checked here.
        screen.findViewById<EditText>(R.id.pwd).setText("secre")
        assertFalse(button.isEnabled)

        screen.findViewById<EditText>(R.id.pwd).setText("secret2")
        assertTrue(button.isEnabled)
        button.tap()
        // Nothing ends this wait early: the full second gives the server's refusal time to arrive.
        idleUntil(1000) { false }
        assertFalse(LogUtils.isLoggedIn())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun theDevicesWeChatLogsInTheAccountItIsBoundTo() {
        val app = RuntimeEnvironment.getApplication()
        // Under the store's lock, Leo's record (u2) gets a WeChat code built from this device's
        // id.
        synchronized(LocalServer.store) { LocalServer.store.users.getValue("u2").addProperty("wechat_code", "wx-" + LogUtils.getDeviceId(app)) }
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.tencent.mm" })
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        screen.findViewById<android.view.View>(R.id.we_chat).tap()
        idleUntil { screen.isFinishing }
        assertEquals("Leo", AccountStore.user?.nickname)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun theAgreementInTheLoginTextOpensItsPage() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val agreement = screen.findViewById<TextView>(R.id.agreement)
        val spans = (agreement.text as android.text.Spanned).getSpans(0, agreement.text.length, android.text.style.ClickableSpan::class.java)
        spans.first().onClick(agreement)
        val next = shadowOf(screen).nextStartedActivity
        val page = Robolectric.buildActivity(RegisterAgreementActivity::class.java, next).setup().get()
        val url = shadowOf(page.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl
        // Only the prefix is fixed, since a t parameter follows the address; the URL itself is the
        // failure message.
        assertTrue(url, url.startsWith(com.renrorel.coterie.utils.AppEnvironment.userAgreementUrl() + "?t="))
    }

    @Test
    fun thePhoneScreensHelpOpensTheHelpPage() {
        val screen = Robolectric.buildActivity(InputPhoneNumActivity::class.java).setup().get()
        screen.findViewById<android.view.View>(R.id.needHelp).tap()
        val page = shadowOf(screen).nextStartedActivity
        // The help link opens the app's own BrowserActivity, with the address in the BROWSER_URL
        // extra.
        assertEquals(com.renrorel.coterie.ui.browser.BrowserActivity::class.java.name, page.component!!.className)
        assertEquals(com.renrorel.coterie.utils.AppEnvironment.helpUrl, page.getStringExtra(com.renrorel.coterie.utils.Config.BROWSER_URL))
    }
}
