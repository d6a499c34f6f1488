/*
 * Hands the chosen speed, as a Float, to whoever implements it.
 */
package com.renrorel.coterie.widget

interface SpeedChooseListener {
    fun onSpeedSelected(speed: Float)
}
