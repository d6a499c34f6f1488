package com.renrorel.coterie.model

import android.view.Gravity

/** A cell of an icon grid; [layoutParams] holds how it looks. */
class RecycleGridItem(val layoutParams: RecycleGridItemBuilder = RecycleGridItemBuilder())

/** Icon, text and sizes of a grid cell, set in a chain; sizes in px. */
class RecycleGridItemBuilder {
    var drawableRes: Int = 0
    var titleRes: Int = 0
    var width: Int = 0
    var height: Int = 0
    var drawablePadding: Int = 0
    var topMargin: Int = 0
    var textColor: Int = 0
    var textSize: Float = 0f
    var gravity: Int = Gravity.CENTER
    var colorFilter: Int = 0
    var enabled: Boolean = true

    fun icon(res: Int) = apply { drawableRes = res }
    fun text(res: Int) = apply { titleRes = res }
    fun width(px: Int) = apply { width = px; if (height == 0) height = px }
    fun drawablePadding(px: Int) = apply { drawablePadding = px }
    fun textColor(color: Int) = apply { textColor = color }
    fun textSize(px: Int) = apply { textSize = px.toFloat() }
    fun gravity(value: Int) = apply { gravity = value }
    fun tintColor(color: Int) = apply { colorFilter = color }
}
