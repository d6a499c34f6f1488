/*
 * Stateless singleton Runnable that only calls AppTasks.runFirst when run.
 */
package com.renrorel.coterie

internal object FirstTaskRunner : Runnable {
    override fun run() {
        AppTasks.runFirst()
    }
}
