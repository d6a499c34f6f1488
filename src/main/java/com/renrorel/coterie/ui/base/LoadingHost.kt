/*
 * Declares the load-more hook with an empty default body, so implementers override it only if they
 * page.
 */
package com.renrorel.coterie.ui.base

interface LoadingHost {

    fun onLoadMore(page: Int) {

    }
}
