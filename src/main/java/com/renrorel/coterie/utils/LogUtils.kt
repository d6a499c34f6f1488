package com.renrorel.coterie.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Environment
import androidx.fragment.app.DialogFragment
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.levelDrawable
import com.renrorel.coterie.extension.levelIconRes
import com.renrorel.coterie.extension.vipDrawable
import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.extension.findActivity
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo
import com.renrorel.coterie.ui.im.ImChatActivity
import com.renrorel.coterie.ui.login.LoginActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.widget.card.DeeplinkHandler
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Future

/** App-wide small helpers: logging, preferences, login state, devices, files and the keyboard. */
object LogUtils {

    private const val TAG = "Coterie"

    fun log(msg: Any?) = log(TAG, msg)

    fun log(tag: String, msg: Any?) {
        Log.d(tag, msg.toString())
    }

    fun e(msg: Any?) = e(TAG, msg)

    fun e(tag: String, msg: Any?) {
        Log.e(tag, msg.toString())
    }

    // Preferences, in the app's "config" file

    private fun prefs(context: Context?) =
        (context ?: MyApp.instance).getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE)

    fun putPreference(context: Context?, key: String, value: Any?) {
        prefs(context).edit().apply {
            when (value) {
                null -> remove(key)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    /** The stored value, or [default] when there is none; its type is the default's. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getPreference(context: Context?, key: String, default: T): T {
        val prefs = prefs(context)
        if (!prefs.contains(key)) return default
        return when (default) {
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            is Float -> prefs.getFloat(key, default)
            else -> prefs.getString(key, default as String?)
        } as T
    }

    fun isLoggedIn(): Boolean = AccountStore.token != null

    private var lastClickTime = 0L

    /** True for a click within [windowMillis] of the one before. */
    fun isFastClick(windowMillis: Long = 500): Boolean {
        val now = System.currentTimeMillis()
        val fast = now - lastClickTime < windowMillis
        if (!fast) lastClickTime = now
        return fast
    }

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        hideKeyboard(view)
    }

    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun isActivityDestroyed(activity: Activity?): Boolean =
        activity == null || activity.isFinishing || activity.isDestroyed

    // Files

    /** The app's cache folder, made when missing. */
    fun getCacheDir(context: Context?): String {
        val app = context ?: MyApp.instance
        val dir = app.externalCacheDir ?: app.cacheDir
        dir.mkdirs()
        return dir.absolutePath
    }

    fun getStorageDir(context: Context?): File {
        val app = context ?: MyApp.instance
        return (app.getExternalFilesDir(null) ?: app.filesDir).apply { mkdirs() }
    }

    fun getUriForFile(file: File): Uri = Uri.fromFile(file)

    fun getUriForFile(path: String): Uri = getUriForFile(File(path))

    /** The file path behind a file:// or content:// uri, when it has one. */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex("_data")
            if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column)
        }
        return null
    }

    // The device and the app

    fun getDeviceId(context: Context?): String =
        Settings.Secure.getString((context ?: MyApp.instance).contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun getDeviceModel(): String = Build.MODEL ?: ""

    fun getDeviceBrand(): String = Build.BRAND ?: ""

    fun getDeviceType(): String = "android"

    fun getDeviceSystem(): String = "Android ${Build.VERSION.RELEASE}"

    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    fun getVersionName(context: Context?): String {
        val app = context ?: MyApp.instance
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context?): Int {
        val app = context ?: MyApp.instance
        return app.packageManager.getPackageInfo(app.packageName, 0).versionCode
    }

    /** A request body of the JSON object that [block] fills. */
    fun buildJson(json: JsonObject, block: (JsonObject) -> Unit): RequestBody {
        block(json)
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
    }

    // Login and membership guards: true when the action must stop

    /** A guest (not logged in) is sent to the login screen; true then, so the caller stops. */
    fun interceptGuest(context: Context?): Boolean {
        if (isLoggedIn()) return false
        LoginActivity.startLogin(context.findActivity())
        return true
    }

    fun interceptClick(context: Context?): Boolean = interceptGuest(context)

    fun checkLoginFailed(context: Context?): Boolean = interceptGuest(context)

    fun needLogin(context: Context?): Boolean = interceptGuest(context)

    fun checkLogin(context: Context?): Boolean = interceptGuest(context)

    fun shouldIntercept(context: Context?): Boolean = interceptGuest(context)

    fun shouldBlockInteraction(context: Context?): Boolean = interceptGuest(context)

    fun shouldBlockLike(context: Context?): Boolean = interceptGuest(context)

    fun isBlocked(context: Context?): Boolean = interceptGuest(context)

    fun isPayBlocked(context: Context?): Boolean = interceptGuest(context)

    /**
     * A non-member who acts in a space: a guest logs in first; a user gets the space's preview,
     * where they can join.
     */
    fun promptJoin(context: Context?, identifier: String) {
        if (interceptGuest(context)) return
        val activity = context.findActivity() as? AppCompatActivity ?: return
        DeeplinkHandler(activity).openCoterie(identifier) { }
    }

    fun requireLogin(context: Context?, identifier: String) = promptJoin(context, identifier)

    fun handleNotMember(context: Context?, identifier: String) = promptJoin(context, identifier)

    fun openJoin(context: Context?, identifier: String) = promptJoin(context, identifier)

    fun log(context: Context?, identifier: String) = promptJoin(context, identifier)

    fun openPreview(context: Context?, identifier: String) = promptJoin(context, identifier)

    // The kind of build: this is the app for every space, not one brand's single-space app

    fun isSingleApp(): Boolean = false

    fun isBrandTheme(): Boolean = isSingleApp()

    fun isBrandBuild(): Boolean = isSingleApp()

    fun isCustomizedApp(): Boolean = isSingleApp()

    /** The single-space app hides creator and member details. */
    fun isEnabled(): Boolean = isSingleApp()

    fun shouldHideToolbarBack(): Boolean = isSingleApp()

    /** One space's mode (the single-space app): push settings show that space's switch, not every space's. */
    fun isCoterieMode(): Boolean = isSingleApp()

    fun isFreeInviteHidden(): Boolean = isSingleApp()

    fun isGermanVersion(): Boolean = false

    fun isLocalMode(): Boolean = false

    fun isDebug(): Boolean = AppConfig.isDebugEnabled

    fun isDebugMode(): Boolean = isDebug()

    val isDebugMode: Boolean
        @JvmName("isDebugModeNow") get() = isDebug()

    fun getChannel(context: Context?): String = MyApp.instance.channel

    fun isNetworkAvailable(): Boolean = NetworkUtils.isConnected()

    fun isNetworkConnected(): Boolean = NetworkUtils.isConnected()

    fun showToast(text: CharSequence?) = ToastUtils.show(text)

    /** The navigation bar's inset at the right of [context]'s window (a phone held sideways keeps it there), in pixels: 0 with none there. */
    fun getNavigationInset(context: Context): Int =
        (context as? Activity)?.window?.decorView?.rootWindowInsets?.stableInsetRight ?: 0

    // Pictures

    /** The JPEG of [bitmap] at the best quality that fits in [maxKb] kilobytes (WeChat's thumb limit is 32). */
    fun bitmapToBytes(bitmap: Bitmap, maxKb: Int, recycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        var quality = 100
        do {
            output.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), output)
            quality -= 10
        } while (output.size() > maxKb * 1024 && quality > 0)
        if (recycle) bitmap.recycle()
        return output.toByteArray()
    }

    fun getBitmapByte(bitmap: Bitmap, maxKb: Int, recycle: Boolean): ByteArray = bitmapToBytes(bitmap, maxKb, recycle)

    fun compressBitmap(bitmap: Bitmap, maxKb: Int, recycle: Boolean): ByteArray = bitmapToBytes(bitmap, maxKb, recycle)

    /** The bitmap Glide loads for [target], or null when the load fails. */
    fun awaitBitmap(target: Future<Bitmap>): Bitmap? = try {
        target.get()
    } catch (e: Exception) {
        null
    }

    /** The power of two to sample a picture by so that it fits in [maxWidth] x [maxHeight]. */
    fun calculateInSampleSize(options: BitmapFactory.Options, maxWidth: Float, maxHeight: Float): Int {
        var size = 1
        while (options.outWidth / size > maxWidth || options.outHeight / size > maxHeight) size *= 2
        return size
    }

    /** The picture at [path], scaled to fit [maxWidth] x [maxHeight], written as a JPEG to [outPath]; its bytes.
     * A [quality] over 100 (the space page asks 1024) is the best, 100. */
    fun compressImage(path: String, outPath: String, maxWidth: Int, maxHeight: Int, quality: Int): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds, maxWidth.toFloat(), maxHeight.toFloat())
        }
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return ByteArray(0)
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), output)
        bitmap.recycle()
        val bytes = output.toByteArray()
        File(outPath).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        return bytes
    }

    // Chats

    /** Opens the chat of team [teamId] in space [identifier]; nothing without the team. */
    fun openChat(activity: Activity?, identifier: String, teamId: String?) {
        val conversation = teamId?.let { TeamSessionManager.queryConversation(it) } ?: return
        if (conversation.identifier.isEmpty()) conversation.identifier = identifier
        ImChatActivity.start(activity, conversation)
    }

    // Screens

    /** Every screen slides out to the right when it finishes. */
    fun afterFinish(activity: Activity) {
        activity.overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

    fun setStatusBarColor(activity: Activity, color: Int) {
        activity.window.statusBarColor = color
    }

    /** Dark status bar icons, for a light screen. */
    fun setLightStatusBar(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    fun setFullScreen(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun currentUser(): UserInfo? = AccountStore.user

    /** A screen that opens; nothing to set up beyond the log. */
    fun init() = log("init")

    /** A non-member's action in space [identifier], which is not sent. */
    fun logCoterieAccess(context: Context?, identifier: String) = log("coterieAccess", identifier)

    /** A settings screen goes into its edit state. */
    fun prepareEdit(activity: Activity) = log("prepareEdit", activity.javaClass.simpleName)

    fun dismissDialog(dialog: DialogFragment) = dialog.dismissAllowingStateLoss()

    /** The gallery looks again at the camera's and the app's pictures, so a picker finds new ones. */
    fun scanGallery(context: Context) {
        val dirs = listOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getStorageDir(context))
        MediaScannerConnection.scanFile(context, dirs.map { it.absolutePath }.toTypedArray(), null, null)
    }

    /** The kind of page a link is, for the server's parser: "wechat" for a WeChat article, else null. */
    fun getLinkType(url: String): String? =
        if (Uri.parse(url).host?.endsWith("mp.weixin.qq.com") == true) "wechat" else null

    fun onClick(view: View, block: (View) -> Unit) = view.onClick(block)

    /** The logged-out user's cached files go with them. */
    fun onLogout(context: Context) {
        File(getCacheDir(context)).listFiles()?.forEach { it.deleteRecursively() }
    }

    fun logEvent(context: Context?, identifier: Any?, value: Int) = log("event", "$identifier $value")

    fun showTip(activity: Activity, message: String, duration: Int) = ToastUtils.show(message)

    fun getLogDir(context: Context): File = File(getStorageDir(context), "logs").apply { mkdirs() }

    /** Fetches the page at [url] off the main thread; [callback] gets its html ("" on failure) and final url. */
    fun fetchHtml(owner: Any?, url: String, callback: (String, String) -> Unit) {
        Thread {
            val (html, finalUrl) = try {
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
                    (it.body()?.string() ?: "") to it.request().url().toString()
                }
            } catch (e: Exception) {
                "" to url
            }
            callback(html, finalUrl)
        }.start()
    }

    // Badges and levels

    fun showRoleBadge(role: UserRole?, badge: ImageView?, avatarDp: Int, level: Int = 0, levelIconView: ImageView? = null) =
        com.renrorel.coterie.utils.showRoleBadge(role, badge, avatarDp, level, levelIconView)

    fun toUserRole(role: String?): UserRole? = com.renrorel.coterie.utils.toUserRole(role)

    fun levelIcon(level: Int): Int = levelIconRes(level)

    fun getLevelDrawable(info: TencentImUvwExtendedFieldInfoUserInfo, context: Context): Drawable? = levelDrawable(info.level)

    fun getVipDrawable(info: TencentImUvwExtendedFieldInfoUserInfo, context: Context): Drawable = vipDrawable(null)

    fun createShadowBitmap(context: Context, sizeDp: Float = 0f, round: Boolean = false): Bitmap =
        context.createShadowBitmap(sizeDp, round)

    /** The bitmap of a Glide load, waited for; it throws when the load fails. */
    fun bitmapFrom(target: Future<Bitmap>): Bitmap = target.get()

    // Deep links (see DeepLinks.kt): each parser gives the ids of its page, or null

    fun parseHome(url: String): Uri? = appLink(url, "home")

    /** Space identifier and notice type (a NewNoticeType name). */
    fun parseNotice(url: String): Pair<String, String>? = appLink(url, "notice")?.pair("identifier", "type")

    /** Topic id and space identifier. */
    fun parseTopicEdit(url: String): Pair<String, String>? = appLink(url, "topic/edit")?.pair("topic", "identifier")

    fun parseBillList(url: String): Uri? = appLink(url, "bills")

    /** The bill id. */
    fun parseBillDetail(url: String): String? = appLink(url, "bill")?.param("id")

    fun parseWallet(url: String): Uri? = appLink(url, "wallet")

    /** Space identifier and the join request's id. */
    fun parseJoinApply(url: String): Pair<String, String>? = appLink(url, "join_apply")?.pair("identifier", "id")

    fun parseJoinApplyNotice(url: String): String? = appLink(url, "join_apply_notice")?.param("identifier")

    fun parseChatHelper(url: String): String? = appLink(url, "chat_helper")?.param("identifier")

    fun parseCommentOrReply(url: String): ParseCommentOrReply? = appLink(url, "comment")?.let {
        val space = it.param("identifier") ?: return null
        val comment = it.param("comment") ?: return null
        ParseCommentOrReply(space, it.param("topic"), comment, it.param("reply"))
    }

    fun parsePunchSubject(url: String): ParseSubject? = parseSubject(url, "punch/subject")

    fun parsePunchSubjectDetail(url: String): ParseSubject? = parseSubject(url, "punch/subject/detail")

    private fun parseSubject(url: String, page: String): ParseSubject? = appLink(url, page)?.let {
        val space = it.param("identifier") ?: return null
        val activity = it.param("activity") ?: return null
        val subject = it.param("subject") ?: return null
        ParseSubject(space, activity, subject, it.param("topic"), it.param("area"))
    }

    /** Space identifier and live id. */
    fun parseLiveReplay(url: String): Pair<String, String>? = appLink(url, "live/replay")?.pair("identifier", "live")

    fun parseLiveList(url: String): String? = appLink(url, "lives")?.param("identifier")

    /** Space identifier and goods id. */
    fun parseAppPage(url: String): Pair<String, String>? = appLink(url, "goods")?.pair("identifier", "goods")

    /** Space identifier and the course to show in the space home. */
    fun parseSpacePage(url: String): Pair<String, String>? = appLink(url, "home/course")?.pair("identifier", "course")

    /** Space identifier and course id. */
    fun parseCoterieSection(url: String): Pair<String, String>? = appLink(url, "course")?.pair("identifier", "course")

    /** Space identifier, course id and lesson id. */
    fun parseCoterieItem(url: String): Triple<String, String, String>? = appLink(url, "lesson")?.let {
        val (space, course) = it.pair("identifier", "course") ?: return null
        Triple(space, course, it.param("lesson") ?: return null)
    }

    fun parseCourseComment(url: String): ParseCourseComment? = appLink(url, "lesson/comment")?.let {
        val (space, lesson) = it.pair("identifier", "lesson") ?: return null
        ParseCourseComment(space, lesson, it.param("comment") ?: return null)
    }

    /** Space identifier and live id. */
    fun parseCreateLive(url: String): Pair<String, String>? = appLink(url, "live/create")?.pair("identifier", "live")

    fun parseNotificationHelper(url: String): String? = appLink(url, "notification_helper")?.param("identifier")

    /** Space identifier and the child space to show. */
    fun parseSpaceHomeTab(url: String): Pair<String, String>? = appLink(url, "home/space")?.pair("identifier", "space")

    fun parseMemberDetail(url: String): String? = appLink(url, "members")?.param("identifier")

    /** Space identifier and topic id, from an app link or a shared web link. */
    fun parseCoterieDetail(url: String): Pair<String, String>? =
        (appLink(url, "topic") ?: webLink(url))?.pair("identifier", "topic")

    /** Space identifier and the notice list's title. */
    fun parseNoticeList(url: String): Pair<String, String>? = appLink(url, "notices")?.let {
        (it.param("identifier") ?: return null) to (it.param("title") ?: "")
    }

    fun parseAreaList(url: String): String? = appLink(url, "areas")?.param("identifier")

    /** Space identifier and inviter id, from an invitation or a shared web link of the space. */
    fun parseInvite(url: String): Pair<String, String?>? = (appLink(url, "invite") ?: webLink(url))?.let {
        (it.param("identifier") ?: return null) to it.param("inviter")
    }
}
