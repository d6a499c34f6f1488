package com.renrorel.coterie.extension

import android.graphics.Color
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R

/** At most [max] characters; a longer text is cut and ends with "..."; no text gives "". */
fun String?.truncate(max: Int): String = orEmpty().let { if (it.length <= max) it else it.take(max) + "..." }

@JvmName("truncateText")
fun truncate(text: String?, max: Int): String = text.truncate(max)

/**
 * The default role names in a text, replaced by the names the space gives its admins and
 * co-admins (the space's custom member names), when it has any.
 */
fun replaceIdentifier(text: String, identifier: String?): String {
    val custom = identifier?.let { CoterieStore.getCoterie(it)?.memberNameCustom } ?: return text
    var result = text
    // co-admin first: its default name may hold the admin's one
    custom.coAdmin?.takeIf { it.isNotEmpty() }?.let { result = result.replace(stringOf(R.string.co_admin), it) }
    custom.admin?.takeIf { it.isNotEmpty() }?.let { result = result.replace(stringOf(R.string.admin), it) }
    return result
}

@JvmName("replaceIdentifierOf")
fun String.replaceIdentifier(identifier: String?): String = replaceIdentifier(this, identifier)

fun String.formatWith(vararg args: Any?): String = String.format(this, *args)

@JvmName("formatWithText")
fun formatWith(format: String, vararg args: Any?): String = format.formatWith(*args)

/** The colour with its alpha (0..255) set. */
fun Int.withAlpha(alpha: Int): Int = Color.argb(alpha, Color.red(this), Color.green(this), Color.blue(this))

@JvmName("withAlphaOf")
fun withAlpha(color: Int, alpha: Int): Int = color.withAlpha(alpha)

/** A colour written as "#RRGGBB", "RRGGBB" or "#AARRGGBB"; transparent when there is none. */
fun parseColor(color: String?): Int {
    if (color.isNullOrBlank()) return Color.TRANSPARENT
    return try {
        Color.parseColor(if (color.startsWith("#")) color else "#$color")
    } catch (e: IllegalArgumentException) {
        Color.TRANSPARENT
    }
}

fun String?.nullToEmpty(): String = this ?: ""

/** The phone number with its middle four digits hidden, e.g. 138****0000. */
fun maskPhone(phone: String): String =
    if (phone.length < 11) phone else phone.substring(0, 3) + "****" + phone.substring(7)

/** How wide [text] draws in this view's paint, in pixels. */
fun android.widget.TextView.measureTextWidth(text: String): Float = paint.measureText(text)
