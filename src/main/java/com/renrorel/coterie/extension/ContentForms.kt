package com.renrorel.coterie.extension

import org.jsoup.Jsoup

/** The text a reader sees of a comment's html content (tags, mentions and links as their text). */
fun String.getConvertedContent1(): String = Jsoup.parse(this).text()
