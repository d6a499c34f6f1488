/*
 * Stateless singleton Runnable that only calls AppTasks.runThird when run.
 */
package com.renrorel.coterie

internal object ThirdTaskRunner : Runnable {
    override fun run() {
        AppTasks.runThird()
    }
}
