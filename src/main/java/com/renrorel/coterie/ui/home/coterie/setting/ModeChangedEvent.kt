package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The validity mode chosen on the cost duration screen; the join-way screen takes it as the
 * duration type.
 */
typealias ModeChangedEvent = CostDurationTypeEvent
