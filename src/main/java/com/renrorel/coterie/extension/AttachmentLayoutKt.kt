/*
 * Sizes a single attachment image against a three-per-row grid. Landscape or square images take
 * the two-cell width, and portrait images take it as their height, keeping the aspect ratio.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.model.AttachmentImage

fun AttachmentImage.one(): ImageSize {
    val imgRatio = width.toFloat() / height.toFloat()
    return if (imgRatio >= 1) {
        ImageSize(twoItemsWidth, (twoItemsWidth.toFloat() / imgRatio).toInt())
    } else {
        val height = twoItemsWidth
        val width = (twoItemsWidth.toFloat() * imgRatio).toInt()
        // A portrait width below 64dp is raised to 64dp, which stretches very tall images.
        ImageSize(if (width < dp(MyApp.instance, 64f)) dp(MyApp.instance, 64f) else width, height)
    }
}

//图片间隔
private val spacing = dp(MyApp.instance, 6f)
private val contentWidth = screenWidth(MyApp.instance) - dp(MyApp.instance, 40f)

//每行三张，计算每个图片的宽度
private val itemWidth = (contentWidth - spacing * 2) / 3
private val twoItemsWidth = itemWidth * 2 + spacing
