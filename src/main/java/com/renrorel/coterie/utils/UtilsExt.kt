package com.renrorel.coterie.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.renrorel.coterie.extension.findActivity
import com.renrorel.coterie.extension.isValidClick
import com.renrorel.coterie.widget.card.DeeplinkHandler
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.Future

/*
 * Small helpers the screens call by these names: request bodies, clicks, logs, screens, pictures
 * and money amounts. Other names for the same things are import aliases of these.
 */

/** A JSON request body of the object that [block] fills. */
fun JsonObject.json(block: JsonObject.() -> Unit): RequestBody = LogUtils.buildJson(this) { it.block() }

/** A click listener that drops a second click within half a second. */
fun View.onSingleClick(block: (View) -> Unit) = setOnClickListener { if (it.isValidClick()) block(it) }

/** A click of a guest opens the login screen; a user's click goes to [block]. */
fun View.onClick(block: (View) -> Unit) = setOnClickListener { if (!LogUtils.interceptGuest(it.context)) block(it) }

/** The text (and [extra], when given) in the debug log. */
fun Any?.logd(extra: Any? = null) = LogUtils.log(if (extra == null) toString() else "$this $extra")

fun logTabStyle(style: String) = LogUtils.log("tabStyle", style)

/** An event for the app's statistics, which go to the log here. */
fun trackEvent(context: Context?, key: String, label: String) = LogUtils.log("event", "$key $label")

/** The result of a Glide load (or any task), or null when it failed. */
fun <T> Future<T>.safeGet(): T? = try {
    get()
} catch (e: Exception) {
    null
}

/** The bitmap of a Glide load, waited for; it throws when the load fails. */
fun Future<Bitmap>.toBitmap(): Bitmap = get()

/** The JPEG bytes within [maxKb] kilobytes; [recycle] frees the bitmap after. */
fun Bitmap.toByteArray(maxKb: Int, recycle: Boolean): ByteArray = LogUtils.bitmapToBytes(this, maxKb, recycle)

fun Activity?.isFinishingOrDestroyed(): Boolean = LogUtils.isActivityDestroyed(this)

/** Opens the space [identifier]: its home for a member, else its preview. */
fun openCoterie(context: Context?, identifier: String) {
    val activity = context.findActivity() as? AppCompatActivity ?: return
    DeeplinkHandler(activity).openCoterie(identifier) { }
}

/** The folder the camera writes its photos to. */
fun getCaptureDir(context: Context?): File = File(LogUtils.getStorageDir(context), "capture").apply { mkdirs() }

fun Context.captureDir(): File = getCaptureDir(this)

fun applyFullScreen(activity: Activity) = LogUtils.setFullScreen(activity)

fun applyNormalScreen(activity: Activity) = activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

/** Takes [subscriber] off the EventBus, when it is on it. */
fun unregister(subscriber: Any) {
    if (EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().unregister(subscriber)
}

/** WeChat opened to sign in (the login screen's WeChat button); its code comes back as a WxLoginCodeEvent. */
fun openWeChat(context: Context) = openWeChatLogin(context)

/**
 * Stand-in for WeChat sign-in, which can't be had here: WeChat answers at once with the code of
 * the device's WeChat account (a WxLoginCodeEvent, as its callback screen would post).
 */
fun openWeChatLogin(context: Context?) =
    EventBus.getDefault().post(com.renrorel.coterie.proxy.WxLoginCodeEvent("wx-" + LogUtils.getDeviceId(context)))

/**
 * Stand-in for WeChat Pay, which can't be had here: the order stays unpaid, so no
 * PaySucceedEvent is posted.
 */
fun openWxPay(appId: String?, partnerId: String?, prepayId: String?, packageValue: String?, nonce: String?,
              timestamp: String?, sign: String?) = LogUtils.log("WeChat", "pay $prepayId: unpaid")

/** The WeChat mini program that invitations open; the WeChat stand-in passes it on with the page. */
fun miniProgramId(): String = "coterie"

// Money amounts, as typed in yuan

/** The digits of a typed whole amount, without grouping commas, spaces or a currency sign. */
fun String.stripMoneyFormat(): String = filter { it.isDigit() }

/** The typed amount as a plain number text: digits and the decimal point. */
fun String.parseMoney(): String = filter { it.isDigit() || it == '.' }

/** A positive amount with at most two decimals. */
fun String.isValidAmount(): Boolean {
    val amount = replace(",", "").trim().toBigDecimalOrNull() ?: return false
    return amount > BigDecimal.ZERO && amount.scale() <= 2
}

fun isValidMoney(amount: String): Boolean = amount.isValidAmount()

/** The app's build: the release one unless a test server is set. */
object AppEnv {
    fun isProduction(): Boolean = AppEnvironment.AgreementUrls.isRelease()
}
