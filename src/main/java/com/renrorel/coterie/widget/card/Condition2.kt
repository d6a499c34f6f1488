package com.renrorel.coterie.widget.card

/**
 * The second join-condition row of the chat settings; an empty text shows the "please choose"
 * prompt. Unchecking the many-rules switch disables it.
 */
class Condition2(val text: String, var enabled: Boolean) {

    fun updateCheck(checked: Boolean) {
        enabled = checked
    }
}
