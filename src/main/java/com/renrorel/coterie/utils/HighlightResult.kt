/*
 * Pairs the text, wrapped in a mutable SpannableStringBuilder, with the <em> matches found in it;
 * emList stays empty unless the second constructor supplies it.
 */
package com.renrorel.coterie.utils

import android.text.SpannableStringBuilder

class HighlightResult(originalContent: String) {
    var emList: List<EmHighlight> = arrayListOf()
        private set
    val spannable = SpannableStringBuilder(originalContent)

    constructor(originalContent: String, emList: List<EmHighlight>) : this(originalContent) {
        this.emList = emList
    }
}
