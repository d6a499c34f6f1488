/*
 * Event carrying a label name and its Int position.
 */
package com.renrorel.coterie.ui.home.coterie.setting

data class UpdateLabelEvent(val name: String, val position: Int)
