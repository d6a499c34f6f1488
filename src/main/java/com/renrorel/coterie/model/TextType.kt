package com.renrorel.coterie.model

/** Block kinds of a rich-text topic body. */
enum class TextType { P, H1, H2, QUOTE }
