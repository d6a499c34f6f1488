/*
 * Stateless singleton Runnable that only calls AppTasks.runFourth when run.
 */
package com.renrorel.coterie

internal object FourthTaskRunner : Runnable {
    override fun run() {
        AppTasks.runFourth()
    }
}
