/*
 * Predicate that lets only non-empty keywords reach the label search request.
 */
package com.renrorel.coterie.ui.home.coterie.search

import io.reactivex.functions.Predicate

internal object KeywordTextFilter : Predicate<String> {

    override fun test(it: String) = it.isNotEmpty()
}
