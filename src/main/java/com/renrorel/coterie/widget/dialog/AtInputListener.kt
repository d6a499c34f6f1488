package com.renrorel.coterie.widget.dialog

/** Told when an "@" is typed, to open the member picker. */
interface AtInputListener {
    fun onAtInput()
}
