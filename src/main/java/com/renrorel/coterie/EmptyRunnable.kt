/*
 * Shared Runnable whose run does nothing, for callers that need a non-null Runnable.
 */
package com.renrorel.coterie

object EmptyRunnable : Runnable {
    override fun run() {
        // do nothing
    }
}
