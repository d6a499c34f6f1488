package com.renrorel.coterie.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.store.AccountStore
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File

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
}
