package com.renrorel.coterie.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import org.robolectric.RuntimeEnvironment
import com.renrorel.coterie.R
import com.renrorel.coterie.server.Store
import com.renrorel.coterie.start.Launcher
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.login.LoginWithPwdActivity
import com.renrorel.coterie.utils.IntentKeys
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** What the screen tests share: Mia's login through the password screen, the main looper run
 * while the app's network answers come back, the rows of lists, and the stand-in server. */
object AppScreens {

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** The password screen of [phone], [password] typed in and log in tapped; it finishes once logged in. */
    fun passwordLogin(phone: String, password: String): Activity {
        val intent = Intent(app, LoginWithPwdActivity::class.java)
            .putExtra(IntentKeys.getCodeKey, "86").putExtra(IntentKeys.getPhoneKey, phone)
        val screen = Robolectric.buildActivity(LoginWithPwdActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.pwd).setText(password)
        screen.findViewById<View>(R.id.login_button).tap()
        return screen
    }

    /** Logs Mia in on the password screen; returns that screen (it starts home). */
    fun loginAsMia(): Activity = passwordLogin("13800000001", "secret1").also { screen -> waitFor("login") { screen.isFinishing } }

    fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** The next activity the app started (from [from] or the application). */
    fun started(from: Activity): Intent? =
        shadowOf(from).nextStartedActivity ?: shadowOf(from.application).nextStartedActivity

    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper [ms] long a frame at a time, drawing [activity]'s window in each as a device does: the host's
     * window has no surface to draw on, so what moves as it is drawn (a drawer's slide: computeScroll) moves only so. */
    fun frames(activity: Activity, ms: Long = 600) {
        val window = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888))
        repeat((ms / 16).toInt()) { window.draw(canvas); idle(16) }
    }

    /** Runs the main looper until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** Waits until the IM service's history of [team] (its last 10 messages) holds [done]; gives it back. */
    fun history(team: String, done: (List<IMMessage>) -> Boolean): List<IMMessage> {
        var history: List<IMMessage>? = null
        waitFor("the history of $team") {
            NIMClient.getService(MsgService::class.java).queryMessageListEx(
                MessageBuilder.createEmptyMessage(team, SessionTypeEnum.Team, System.currentTimeMillis()), QueryDirectionEnum.QUERY_OLD, 10, true
            ).setCallback(object : RequestCallback<List<IMMessage>> {
                override fun onSuccess(param: List<IMMessage>) { history = param }
                override fun onFailed(code: Int) {}
                override fun onException(exception: Throwable?) {}
            })
            history?.let(done) == true
        }
        return history!!
    }

    fun texts(view: View) = Launcher.texts(view)

    fun shows(activity: Activity, text: String) = texts(activity.window.decorView).any { text in it }

    /** The shown row of a list that holds [text]. */
    fun row(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is RecyclerView) {
            fun shown() = (0 until view.childCount).map { view.getChildAt(it) }.firstOrNull { row -> texts(row).any { text in it } }
            shown()?.let { return it }
            // a row below the screen: the list scrolls to each position in turn
            for (p in 0 until (view.adapter?.itemCount ?: 0)) { view.scrollToPosition(p); idle(); shown()?.let { return it } }
        }
        // a list scrolled above runs the looper: a child gone meanwhile is passed over
        if (view is ViewGroup) for (i in 0 until view.childCount) view.getChildAt(i)?.let { row(it, text) }?.let { return it }
        return null
    }

    /** The state of the stand-in server the app talks to. */
    val store: Store
        get() = LocalServer.store

    /** A new user [id] ([nickname], [token]) asks to join "garden" with [content]. */
    fun applicant(id: String, nickname: String, token: String, content: String) {
        synchronized(store) {
            store.users[id] = JsonObject().apply { addProperty("id", id); addProperty("nickname", nickname); addProperty("token", token) }
        }
        post(token, "v4/spaces/add_apply_join", """{"identifier": "garden", "content": "$content"}""")
    }

    /** A request of another user (by token) straight to the server: the other side of a job. */
    fun post(token: String, path: String, json: String) {
        val connection = URL(System.getProperty("coterie.server") + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "token $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        check(connection.responseCode == 200) { "$path answered ${connection.responseCode}" }
        connection.disconnect()
    }
}

/** Taps the view as a user does: a touch (down, then up) at its centre, dispatched to its window's root view, so a
 * covered view isn't reached; only a view that shows on the screen, more than 0 px wide and high (once what the main
 * looper has due, a new popup's layout say, has run). */
fun View.tap(): Boolean = touch(0)

/** Presses the view long as a user does: a touch held at its centre past the long-press timeout. */
fun View.longTap(): Boolean = touch(android.view.ViewConfiguration.getLongPressTimeout() + 100L)

/** Scrolls the lists and pages that hold the view until it shows whole, as a user swipes to it, a quarter of the
 * window clear of the lists' edges (where a toolbar may lie over them), or drags a page whose header scrolls away;
 * gives the view back. */
fun View.scrolledTo(): View {
    shadowOf(Looper.getMainLooper()).idle()
    val clear = rootView.height / 4
    requestRectangleOnScreen(android.graphics.Rect(0, -clear, width, height + clear), true)
    // a list shorter than that margin: the view itself, whole
    requestRectangleOnScreen(android.graphics.Rect(0, 0, width, height), true)
    shadowOf(Looper.getMainLooper()).idle()
    draggedToMiddle()
    return this
}

/** In a page whose header scrolls away (a CoordinatorLayout's AppBarLayout: a space's home) no list moves the header, and
 * the page's toolbar and sticky rows lie over its top: the user drags the page, holding still before lifting (no fling),
 * until the view's centre lies three fifths down the page. */
private fun View.draggedToMiddle() {
    val page = generateSequence(parent as? ViewGroup) { it.parent as? ViewGroup }.firstOrNull { page ->
        page is androidx.coordinatorlayout.widget.CoordinatorLayout &&
            (0 until page.childCount).any { page.getChildAt(it) is com.google.android.material.appbar.AppBarLayout }
    } ?: return
    val top = IntArray(2).also { page.getLocationInWindow(it) }[1]
    val h = page.height
    var last = Int.MIN_VALUE
    repeat(20) {
        val y = IntArray(2).also { getLocationInWindow(it) }[1] + height / 2
        val dy = y - (top + h * 3 / 5)
        if (Math.abs(dy) <= h / 10 || y == last) return
        last = y
        // up from low on the page, or down from below its sticky rows
        val from = top + if (dy > 0) h * 9 / 10 else h * 9 / 20
        val to = from - dy.coerceIn(-h / 2, h * 3 / 5)
        val start = android.os.SystemClock.uptimeMillis()
        fun send(action: Int, at: Int, ms: Long) =
            rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + ms, action, rootView.width / 2f, at.toFloat(), 0))
        send(android.view.MotionEvent.ACTION_DOWN, from, 0)
        for (step in 1..10) send(android.view.MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, 20L * step)
        send(android.view.MotionEvent.ACTION_MOVE, to, 400)
        send(android.view.MotionEvent.ACTION_UP, to, 500)
        AppScreens.idle(500)
    }
}

private fun View.touch(heldMs: Long): Boolean {
    shadowOf(Looper.getMainLooper()).idle()
    check(isShown && width > 0 && height > 0) { "a user can't touch ${name()}: shown $isShown, ${width}x$height px" }
    val at = IntArray(2).also { getLocationInWindow(it) }
    val x = at[0] + width / 2f
    val y = at[1] + height / 2f
    val root = rootView
    check(x >= 0 && y >= 0 && x < root.width && y < root.height) { "${name()} lies off the screen, its centre at ($x, $y)" }
    val down = android.os.SystemClock.uptimeMillis()
    root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
    // the view the window gave the touch to: the last of each group's touch targets
    var receiver = root
    while (receiver is ViewGroup) receiver = touchTarget.get(receiver)?.let { targetChild.get(it) as View } ?: break
    val reached = generateSequence(receiver) { it.parent as? View }.any { it === this } ||
        (generateSequence(this) { it.parent as? View }.any { it === receiver } && !(if (heldMs > 0) isLongClickable else isClickable))
    check(reached) { "${name()} is covered: the touch at ($x, $y) went to ${receiver.name()}" }
    if (heldMs > 0) AppScreens.idle(heldMs)
    val up = android.os.SystemClock.uptimeMillis()
    val handled = root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, up, android.view.MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
    return handled
}

private val touchTarget = ViewGroup::class.java.getDeclaredField("mFirstTouchTarget").apply { isAccessible = true }
private val targetChild = Class.forName("android.view.ViewGroup\$TouchTarget").getDeclaredField("child").apply { isAccessible = true }

private fun View.name() = if (id > 0) runCatching { resources.getResourceEntryName(id) }.getOrDefault("$id") else javaClass.simpleName
