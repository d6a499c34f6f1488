/*
 * Holds one page of results with its page number and whether more pages follow; items is another
 * name for list.
 */
package com.renrorel.coterie.utils

data class PageResult<T>(
    val list : List<T>,
    val page : Int,
    val more : Boolean
) {
    val items: List<T> get() = list

    override fun toString(): String {
        return "ViewModelResponse(list=$list, page=$page, more=$more)"
    }
}
