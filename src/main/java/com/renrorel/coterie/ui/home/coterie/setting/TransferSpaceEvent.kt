package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The space was handed to another owner. Posted as SettingEvent.
 */
typealias TransferSpaceEvent = SettingEvent
