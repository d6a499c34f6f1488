/*
 * A private zero-argument action whose invoke returns without doing anything.
 */
package com.renrorel.coterie.widget.card

private object NoOpAction : Function0<Unit> {
    override fun invoke() {
        // no op
    }
}
