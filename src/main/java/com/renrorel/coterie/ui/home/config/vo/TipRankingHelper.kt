package com.renrorel.coterie.ui.home.config.vo

import com.renrorel.coterie.ui.home.config.ConfigRepository
import com.renrorel.coterie.ui.home.config.TipConfigLiveData

/** Reads the tip settings: their check, the style of a tip total and its text, the default sort patterns. */
object TipRankingHelper {

    /** A config without amounts or ranking colours can't be used. */
    fun isInvalid(config: TuoTaConfig): Boolean =
        config.tip_amount_list.isNullOrEmpty() || config.tip_ranking_color_list.isNullOrEmpty()

    /** The style of the highest ranking the total reaches, null below all of them. */
    fun getRankingColor(outcome: Int): TipRankingColor? =
        TipConfigLiveData.getTipRankingColors().value?.filter { outcome >= it.min_outcome }?.maxByOrNull { it.min_outcome }

    /** 9999 stays as it is; 12345 reads 1.2w (ten thousands). */
    fun formatTipTotal(outcome: Int): String =
        if (outcome < 10000) outcome.toString() else String.format("%.1fw", outcome / 10000.0)

    /** The sort patterns of the config, else those of the config bundled with the app. */
    fun defaultSortPatterns(): ArrayList<SortPattern> =
        TipConfigLiveData.getSortPatterns().value?.takeIf { it.isNotEmpty() }
            ?: ConfigRepository().readCachedConfig()?.sort_pattern_list ?: arrayListOf(SortPattern("default"))
}
