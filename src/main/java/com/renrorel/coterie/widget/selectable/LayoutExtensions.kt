/*
 * Short aliases over android.text.Layout hit-testing: line from y, offset from x, x from offset.
 */
package com.renrorel.coterie.widget.selectable

import android.text.Layout

fun Layout.getLineUseY(y: Int) = getLineForVertical(y)

fun Layout.getIndexUseX(line: Int, x: Float) = getOffsetForHorizontal(line, x)

fun Layout.getIndexStart(index: Int) = getPrimaryHorizontal(index)
