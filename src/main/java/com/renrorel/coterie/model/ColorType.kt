package com.renrorel.coterie.model

/** Where a theme colour list is shown: space creation or space settings. */
enum class ColorType { CREATE, SETTING }
