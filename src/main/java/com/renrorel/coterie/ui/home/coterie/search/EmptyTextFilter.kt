/*
 * Rx predicate that passes a string only when it is non-empty.
 */
package com.renrorel.coterie.ui.home.coterie.search

import io.reactivex.functions.Predicate

internal object EmptyTextFilter : Predicate<String> {

    override fun test(it: String) = it.isNotEmpty()
}
