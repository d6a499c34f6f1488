package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The kind of membership validity chosen: "period" or "deadline".
 */
data class CostDurationTypeEvent(val durationType: String)
