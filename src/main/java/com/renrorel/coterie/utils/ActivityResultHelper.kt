package com.renrorel.coterie.utils

/**
 * Told of each successful result that the label's topic list gets. No line of the code reads
 * anything from it or says what is to follow, so it keeps nothing.
 */
object ActivityResultHelper {
    fun onResultOk() = Unit
}
