package com.renrorel.coterie.widget.card

/**
 * A kind of group chat offered for creation, and whether the user may create it.
 */
class ChoiceCreateChatType(val type: ChoiceType, val canCreate: Boolean) {

    companion object {
        enum class ChoiceType { PRIVATE, PUBLIC }
    }
}
