package com.renrorel.coterie.widget.card

/**
 * A group title that folds its chats open (check) or shut.
 */
class GroupsDivide(val title: String, var check: Boolean)
