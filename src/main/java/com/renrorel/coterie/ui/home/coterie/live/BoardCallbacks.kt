/*
 * Passes four TEduBoard callbacks on to optional lambdas. Each stays null until it is set, so an
 * event with no listener is dropped.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.tencent.teduboard.TEduBoardController

/** The board's events handed on to the live screens (either as properties or through the set* calls). */
class BoardCallbacks : TEduBoardController.TEduBoardCallback {
    var onBoardReady: (() -> Unit)? = null
    var onSynced: (() -> Unit)? = null
    var onPageChanged: (() -> Unit)? = null
    var onFileChanged: (() -> Unit)? = null

    /**
     * The set* calls write the same properties, so whichever was assigned last is the one invoked.
     */
    fun setOnInitListener(listener: () -> Unit) {
        onBoardReady = listener
    }

    fun setOnSyncListener(listener: () -> Unit) {
        onSynced = listener
    }

    fun setOnPageChangeListener(listener: () -> Unit) {
        onPageChanged = listener
    }

    override fun onBoardInit() {
        onBoardReady?.invoke()
    }

    override fun onSyncCompleted() {
        onSynced?.invoke()
    }

    override fun onPageChanged() {
        onPageChanged?.invoke()
    }

    /**
     * fileId is dropped, and onFileChanged has no setter; it can only be set as a property.
     */
    override fun onFileChanged(fileId: String) {
        onFileChanged?.invoke()
    }
}
