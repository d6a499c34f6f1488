package com.renrorel.coterie.widget.card

import com.renrorel.coterie.ui.im.event.Condition

/**
 * A join condition whose number is typed in; [check] marks the chosen one.
 */
class EditRule(val condition: Condition, var check: Boolean, var enabled: Boolean = true)
