package com.renrorel.coterie.widget.card

/** The "add an option" row at the end of a vote editor list. */
class AddVote
