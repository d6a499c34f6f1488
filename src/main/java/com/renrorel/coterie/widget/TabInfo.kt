/*
 * Holds a tab's title, optional icon and changeable subtitle.
 */
package com.renrorel.coterie.widget

data class TabInfo(val title: String, val icon: Int? = null, var subTitle: String? = null)
