package com.renrorel.coterie.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import androidx.fragment.app.Fragment

/*
 * The receiver forms of LogUtils' guards, as screens call them on themselves. The other names
 * the screens use (isNotLoggedIn, isLoginRequired, interceptAction...) are import aliases of these.
 */

/** True for a guest, who is sent to log in. */
fun Context?.checkVisitor(): Boolean = LogUtils.interceptGuest(this)

/** A non-member in the space [identifier] is offered to join it (a guest logs in first). */
fun Context?.promptJoinCoterie(identifier: String) = LogUtils.promptJoin(this, identifier)

/** [from] names where the prompt came from, for the log. */
fun recommendJoin(context: Context?, identifier: String, from: String?) {
    LogUtils.log("recommendJoin", "$identifier from $from")
    LogUtils.promptJoin(context, identifier)
}

fun isSingleApp(): Boolean = LogUtils.isSingleApp()

fun isRelease(): Boolean = !LogUtils.isDebug()

fun isInviteFreeEnabled(): Boolean = !LogUtils.isFreeInviteHidden()

/** The keyboard of this screen goes down. */
fun Activity.hideKeyboard() = LogUtils.hideKeyboard(this)

fun Fragment.hideKeyboard() {
    activity?.let { LogUtils.hideKeyboard(it) }
}

/** The JPEG bytes of this picture, within [maxKb] kilobytes; the picture stays usable. */
fun Bitmap.compressBitmap(maxKb: Int): ByteArray = LogUtils.bitmapToBytes(this, maxKb, false)
