package com.renrorel.coterie.extension

/** The colour a server string such as "#FFAA00" names (see parseColor). */
fun String?.toColor(): Int = parseColor(this)
