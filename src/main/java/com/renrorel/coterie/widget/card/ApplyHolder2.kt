/*
 * Wraps one Apply in a read-only property and adds no behaviour.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.model.Apply

class ApplyHolder2(val apply: Apply) {
}
