/*
 * Resolves strings, colours, drawables and dimensions, converts dp and sp to pixels, and reads
 * screen metrics. For each lookup the Context extension does the work and every other form calls
 * into it. A form without a context, or given a null one, uses MyApp.instance, so it resolves
 * against the application's configuration rather than an activity's.
 */
package com.renrorel.coterie.extension

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.renrorel.coterie.MyApp

/*
 * One home for each resource lookup. Every lookup comes in the four forms the callers use:
 * f(resId) on the application, f(context, resId), context.f(resId) and res.f().
 */

private fun app(): Context = MyApp.instance

// Strings

fun Context.stringOf(resId: Int): String = getString(resId)

fun stringOf(resId: Int): String = app().stringOf(resId)

/**
 * The JVM names keep apart forms that would compile to the same static signature: this one and
 * Context.stringOf both become stringOf(Context, int), and Int.stringOf() would clash with
 * stringOf(int).
 */
@JvmName("stringOfContext")
fun stringOf(context: Context?, resId: Int): String = (context ?: app()).stringOf(resId)

@JvmName("stringOfRes")
fun Int.stringOf(): String = stringOf(this)

/**
 * The property form is read without parentheses and, like the other context-free forms, resolves
 * on the application.
 */
val Int.stringOf: String
    get() = stringOf(this)

// Colours

fun Context.colorOf(resId: Int): Int = ContextCompat.getColor(this, resId)

fun colorOf(resId: Int): Int = app().colorOf(resId)

@JvmName("colorOfContext")
fun colorOf(context: Context?, resId: Int): Int = (context ?: app()).colorOf(resId)

@JvmName("colorOfRes")
fun Int.colorOf(): Int = colorOf(this)

val Int.colorOf: Int
    get() = colorOf(this)

// Drawables

fun Context.drawableOf(resId: Int): Drawable = ContextCompat.getDrawable(this, resId)!!

/**
 * Context.drawableOf asserts a non-null result, so a null from ContextCompat throws here;
 * drawableOrNull is the form for an optional icon.
 */
fun drawableOf(resId: Int): Drawable = app().drawableOf(resId)

@JvmName("drawableOfContext")
fun drawableOf(context: Context?, resId: Int): Drawable = (context ?: app()).drawableOf(resId)

@JvmName("drawableOfRes")
fun Int.drawableOf(): Drawable = drawableOf(this)

/** A copy that can be tinted without changing the shared drawable. */
fun Context.mutableDrawableOf(resId: Int): Drawable = drawableOf(resId).mutate()

fun mutableDrawableOf(resId: Int): Drawable = app().mutableDrawableOf(resId)

@JvmName("mutableDrawableOfContext")
fun mutableDrawableOf(context: Context?, resId: Int): Drawable = (context ?: app()).mutableDrawableOf(resId)

/**
 * Resource id 0 is never a valid id, so it means no drawable and returns null without a lookup.
 */
fun Context.drawableOrNull(resId: Int): Drawable? = if (resId == 0) null else ContextCompat.getDrawable(this, resId)

fun drawableOrNull(resId: Int): Drawable? = app().drawableOrNull(resId)

@JvmName("drawableOrNullContext")
fun drawableOrNull(context: Context?, resId: Int): Drawable? = (context ?: app()).drawableOrNull(resId)

// Dimensions, in pixels

fun Context.dimenOf(resId: Int): Int = resources.getDimensionPixelSize(resId)

/**
 * getDimensionPixelSize rounds to whole pixels and turns any non-zero size into at least one
 * pixel.
 */
fun dimenOf(resId: Int): Int = app().dimenOf(resId)

@JvmName("dimenOfContext")
fun dimenOf(context: Context?, resId: Int): Int = (context ?: app()).dimenOf(resId)

@JvmName("dimenOfRes")
fun Int.dimenOf(): Int = dimenOf(this)

// dp and sp to pixels

fun Context.dpToPxFloat(dp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

fun dpToPxFloat(dp: Float): Float = app().dpToPxFloat(dp)

@JvmName("dpToPxFloatContext")
fun dpToPxFloat(context: Context?, dp: Float): Float = (context ?: app()).dpToPxFloat(dp)

@JvmName("dpToPxFloatOf")
fun Float.dpToPxFloat(): Float = dpToPxFloat(this)

/**
 * At density 2.0, 16f.dpToPxFloat gives 32f.
 */
val Float.dpToPxFloat: Float
    get() = dpToPxFloat(this)

/** Rounded to the nearest pixel, as views and layout params take it. */
fun Context.dpToPx(dp: Float): Int = (dpToPxFloat(dp) + 0.5f).toInt()

/**
 * Adding 0.5 before toInt rounds non-negative values to the nearest pixel: 10.5 dp at density 1.5
 * is 15.75 px, plus 0.5 is 16.25, which gives 16.
 */
fun dpToPx(dp: Float): Int = app().dpToPx(dp)

@JvmName("dpToPxContext")
fun dpToPx(context: Context?, dp: Float): Int = (context ?: app()).dpToPx(dp)

@JvmName("dpToPxOf")
fun Float.dpToPx(): Int = dpToPx(this)

val Float.dpToPx: Int
    get() = dpToPx(this)

/** Text sizes stay in float pixels, as TextView and Paint take them. */
fun Context.spToPx(sp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)

/**
 * COMPLEX_UNIT_SP also applies the user's font scale, so 14 sp at density 3 gives 42f at scale 1.0
 * and 54.6f at 1.3.
 */
fun spToPx(sp: Float): Float = app().spToPx(sp)

@JvmName("spToPxContext")
fun spToPx(context: Context?, sp: Float): Float = (context ?: app()).spToPx(sp)

@JvmName("spToPxOf")
fun Float.spToPx(): Float = spToPx(this)

// Screen

fun Context.screenWidth(): Int = resources.displayMetrics.widthPixels

val Context.screenWidth: Int get() = screenWidth()

/**
 * With no context the application's metrics are read; widthPixels follows the current orientation.
 */
@JvmName("screenWidthOf")
fun screenWidth(context: Context? = null): Int = (context ?: app()).screenWidth()

fun Context.screenHeight(): Int = resources.displayMetrics.heightPixels

@JvmName("screenHeightOf")
fun screenHeight(context: Context? = null): Int = (context ?: app()).screenHeight()

fun Context.statusBarHeight(): Int {
    // This reads the framework's own status_bar_height dimen by name. getIdentifier returns 0 when
    // there is none, and that gives a height of 0 instead of a lookup failure.
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

@JvmName("statusBarHeightOf")
fun statusBarHeight(context: Context? = null): Int = (context ?: app()).statusBarHeight()

/**
 * The infix and binds tighter than ==, so only the night bits are compared: uiMode 0x21 (normal
 * type, night yes) masks to 0x20, which is UI_MODE_NIGHT_YES. Night undefined counts as not dark.
 */
fun Context.isDarkMode(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
