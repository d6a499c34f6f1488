/*
 * Declares a callback interface whose single method signals that some work has finished.
 */
package com.renrorel.coterie.ui.common

interface CompletionCallback {
    fun onFinished()
}
