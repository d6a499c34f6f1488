/*
 * Coterie-name span that looks up the coterie's space theme color in CoterieStore by identifier on
 * every draw, falling back to colorAccent, then draws bold with the size from textSizeOf(18F).
 * Because this lookup runs on each draw, the constructor color is replaced whenever a paint is
 * supplied, and later theme changes show on redraw.
 */
package com.renrorel.coterie.utils

import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.spToPx as textSizeOf

class CoterieNameSpan(private val identifier: String, color: Int) : ForegroundColorSpan(color) {

    override fun updateDrawState(ds: TextPaint?) {
        // 设置粗体
        ds?.isFakeBoldText = true
        // 设置文本颜色
        if (ds != null) {
            // 动态获取公共空间 themeColor
            val coterie = CoterieStore.getCoterie(identifier)
            ds.color = if (coterie != null && coterie.space != null && coterie.space?.theme_color != null) {
                coterie.space!!.theme_color!!.color()
            } else {
                MyApp.instance.colorOf(R.color.colorAccent)
            }
        }
        // 设置字号
        ds?.textSize = MyApp.instance.textSizeOf(18F).toFloat()
    }

}
