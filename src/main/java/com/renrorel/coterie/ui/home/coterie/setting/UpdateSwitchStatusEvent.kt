/*
 * Event carrying the Boolean checked state of a switch.
 */
package com.renrorel.coterie.ui.home.coterie.setting

data class UpdateSwitchStatusEvent(val check: Boolean)
