package com.renrorel.coterie.extension

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.login.UserInfo

/*
 * Level icons beside names and the VIP mark after a VIP's name.
 */

private const val MAX_LEVEL = 50

/** The icon of a member level (1..50); 0 for no level. */
fun levelIconRes(level: Int): Int {
    if (level !in 1..MAX_LEVEL) return 0
    val app = MyApp.instance
    return app.resources.getIdentifier("icon_level_$level", "drawable", app.packageName)
}

val Int.levelIconUrl: Int
    get() = levelIconRes(this)

fun levelDrawable(level: Int): Drawable? = levelIconRes(level).takeIf { it != 0 }?.let { drawableOf(it) }

/** The level icon, hidden for a user without a level. */
fun ImageView.setLevelIcon(level: Int) {
    val res = levelIconRes(level)
    visibility = if (res == 0) View.GONE else View.VISIBLE
    if (res != 0) setImageResource(res)
}

fun ImageView.setLevelIcon(user: UserInfo?) = setLevelIcon(user?.level ?: 0)

/** A level title in the colour of its tier: the accent from level 1 on. */
fun TextView.applyLevelStyle(level: Int) {
    setTextColor(colorOf(if (level > 0) R.color.colorAccent else R.color.colorTitleTextLevel1))
}

/** The VIP mark in the colour of the space ([identifier]), the accent colour without one. */
fun vipDrawable(identifier: String?, heightPx: Int = 0): Drawable {
    val color = identifier?.let { CoterieStore.getCoterie(it)?.space?.theme_color?.element_color }
        ?.let { parseColor(it) } ?: colorOf(R.color.colorAccent)
    return drawableOf(R.drawable.vip_icon).mutate().apply {
        setTint(color)
        val h = if (heightPx > 0) heightPx else intrinsicHeight
        val w = if (intrinsicHeight > 0) intrinsicWidth * h / intrinsicHeight else h
        setBounds(0, 0, w, h)
    }
}

/**
 * A nickname, followed by the VIP mark for a VIP. [heightPx] sizes the mark (the text's height
 * when 0); [textSize] in pixels, when given, sets the text size first.
 */
fun TextView.setVipName(vip: Boolean, content: CharSequence?, identifier: String? = null, heightPx: Int = 0, textSize: Float = 0f) {
    if (textSize > 0f) setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize)
    text = content ?: ""
    val mark = if (vip) vipDrawable(identifier, if (heightPx > 0) heightPx else lineHeight) else null
    compoundDrawablePadding = if (vip) dpToPx(4f) else 0
    setCompoundDrawables(null, null, mark, null)
}
