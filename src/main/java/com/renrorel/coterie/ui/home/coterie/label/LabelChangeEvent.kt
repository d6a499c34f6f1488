package com.renrorel.coterie.ui.home.coterie.label

/** A profile or "me" list scrolled by [dy] pixels; posted on every scroll callback. */
class LabelChangeEvent(val dy: Int)
