/*
 * Stateless singleton Runnable that only calls AppTasks.runSecond when run.
 */
package com.renrorel.coterie

internal object SecondTaskRunner : Runnable {
    override fun run() {
        AppTasks.runSecond()
    }
}
