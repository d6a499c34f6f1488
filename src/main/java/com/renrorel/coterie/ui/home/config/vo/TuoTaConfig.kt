package com.renrorel.coterie.ui.home.config.vo

import androidx.annotation.Keep

/** The tip ("tuo ta") settings the server gives: the amounts offered, the ranking colours, the feed sort patterns. */
@Keep
class TuoTaConfig(
    val tip_amount_list: ArrayList<TipAmount>? = null,
    val tip_ranking_color_list: ArrayList<TipRankingColor>? = null,
    val sort_pattern_list: ArrayList<SortPattern>? = null
)

/** An amount offered in the tip dialog; selected is the dialog's own state. */
@Keep
class TipAmount(var amount: String = "", val image: String = "") {
    var selected: Boolean = false
}

/** The style of a tip total from min_outcome on: text and background colours (#rrggbb) and a badge image. */
@Keep
class TipRankingColor(val min_outcome: Int = 0, val text_color: String = "#757575", val bg_color: String = "#F5F5F5",
                      val image: String = "")

/** A way to order a space's feed, by the key the server knows it by; translation is its shown name. */
@Keep
class SortPattern(val pattern_key: String = "", val translation: String = "")
