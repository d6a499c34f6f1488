package com.renrorel.coterie.widget.card

/**
 * The join question and the applicant's answer; an empty one is hidden.
 */
class ApplyQaData(val question: String, val answer: String)
