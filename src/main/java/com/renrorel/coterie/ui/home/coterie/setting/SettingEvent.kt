/*
 * An event type with no fields, so only its arrival carries meaning.
 */
package com.renrorel.coterie.ui.home.coterie.setting

class SettingEvent
