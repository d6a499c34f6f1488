/*
 * Event carrying an amount, held as a String rather than a number.
 */
package com.renrorel.coterie.ui.home.coterie.setting

data class UpdateAmountEvent(val amount: String)
