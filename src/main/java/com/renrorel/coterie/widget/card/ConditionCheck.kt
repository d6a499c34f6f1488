/*
 * Pairs a Condition with a Boolean check result, both read-only.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.ui.im.event.Condition

class ConditionCheck(val condition: Condition, val check: Boolean)
