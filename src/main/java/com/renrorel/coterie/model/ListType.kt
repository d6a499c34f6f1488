package com.renrorel.coterie.model

/** Ordered or bulleted list in a topic body. */
enum class ListType { OL, UL }
