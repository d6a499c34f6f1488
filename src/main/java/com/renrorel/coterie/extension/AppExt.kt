package com.renrorel.coterie.extension

import android.app.Activity
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.NewRedirect

/**
 * True when the app was already open behind [activity]: the last resumed screen is another live
 * one, so a link can be opened from there instead of through the splash.
 */
fun isAppForeground(activity: Activity): Boolean {
    val top = MyApp.instance.topActivity.get() ?: return false
    return top !== activity && !top.isFinishing && !top.isDestroyed
}

/**
 * True in night mode: AppBaseActivity then drops the light status bar (dark icons) that a light
 * screen asks for, and keeps light icons on the dark screen.
 */
fun supportsLightStatusBar(activity: Activity): Boolean = activity.isDarkMode()

fun findClipBoardDeepLink(activity: Activity): NewRedirect? = activity.findClipBoardDeepLink()

/** A link's time, as seconds or milliseconds since 1970 or "yyyy-MM-dd", in milliseconds; 0 without one. */
fun parseTimeMillis(time: Any?): Long = DateUtils.toMillis(time)
