package com.renrorel.coterie.extension

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.CompoundButtonCompat
import com.renrorel.coterie.R
import java.io.File
import java.util.Date

/*
 * View forms the screens call by these names. Other names for the same forms are import aliases
 * of these.
 */

/** What is typed in the field. */
fun EditText.content(): CharSequence = text ?: ""

/** A string of the app's resources, as the screens name it by its package. */
fun getString(resId: Int): String = stringOf(resId)

/**
 * A switch in the space's colour: its track takes [color] when on and light grey when off;
 * [tintThumb] colours the thumb the same way. A check box takes the colours on its box.
 */
@JvmName("tintSwitchOf")
fun CompoundButton.tintSwitch(color: Int, tintThumb: Boolean) {
    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
    val colors = ColorStateList(states, intArrayOf(color, colorOf(context, R.color.color_F6F6F6)))
    if (this !is SwitchCompat) {
        CompoundButtonCompat.setButtonTintList(this, colors)
        return
    }
    trackTintList = colors
    if (tintThumb) thumbTintList = ColorStateList(states, intArrayOf(color, Color.WHITE))
}

fun tintSwitch(switch: CompoundButton, color: Int, tintThumb: Boolean) = switch.tintSwitch(color, tintThumb)

/** The text in the colour [colorRes]. */
fun TextView.setTextAndColor(text: CharSequence, colorRes: Int) {
    this.text = text
    setTextColor(colorOf(context, colorRes))
}

/** The drawable tinted with [tint]; the resource's other users keep their colours. */
fun Drawable.tint(tint: ColorStateList): Drawable = DrawableCompat.wrap(mutate()).also { DrawableCompat.setTintList(it, tint) }

/** The drawable tinted with [color], handed to [block]. */
fun Drawable.tintColor(color: Int, block: (Drawable) -> Unit) = block(tint(ColorStateList.valueOf(color)))

/** What the view shows now, as a bitmap; null before it is laid out. */
fun View.captureBitmap(): Bitmap? {
    if (width <= 0 || height <= 0) return null
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
}

/** [block] gets true when the soft keyboard comes up over [root], false when it goes down. */
fun Activity.onKeyboardVisibilityChanged(root: View, block: (Boolean) -> Unit) {
    var shown = false
    root.viewTreeObserver.addOnGlobalLayoutListener {
        val visible = Rect().also { root.getWindowVisibleDisplayFrame(it) }
        val nowShown = root.rootView.height - visible.bottom > root.rootView.height / 4
        if (nowShown != shown) {
            shown = nowShown
            block(nowShown)
        }
    }
}

/** A screen taller than twice its width (18:9 and longer). */
fun isLongScreen(context: Context): Boolean {
    val metrics = context.resources.displayMetrics
    return maxOf(metrics.heightPixels, metrics.widthPixels) >= 2 * minOf(metrics.heightPixels, metrics.widthPixels)
}

/** A GIF picture, by the first bytes of the file. */
fun isGif(file: File): Boolean = try {
    file.inputStream().use { input -> ByteArray(4).let { input.read(it) == 4 && String(it) == "GIF8" } }
} catch (e: Exception) {
    false
}

/** The list from [from] to [to], both cut to its size. */
fun <T> MutableList<T>.subListSafe(from: Int, to: Int): MutableList<T> =
    subList(from.coerceIn(0, size), to.coerceIn(from.coerceIn(0, size), size)).toMutableList()

fun <T> limitList(list: MutableList<T>, from: Int, to: Int): MutableList<T> = list.subListSafe(from, to)

/** A width and height fitted to the screen's content width, keeping their ratio. */
infix fun Int.scaleSize(height: Int): Pair<Int, Int> {
    val width = screenWidth() - dpToPx(40f)
    return if (this <= 0 || height <= 0) width to width else width to (width.toLong() * height / this).toInt()
}

/** A time (seconds, milliseconds or "yyyy-MM-dd") as a date. */
fun parse(time: Any?): Date = Date(DateUtils.toMillis(time))

/** "2020-05-01 18:30" */
fun format(date: Date): String = DateUtils.formatTime(date)
