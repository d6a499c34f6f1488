// Stand-in for the MoreType RecyclerView library (not served): a registration that picks the
// item type per data item (minified: com.werb.library.d.d).
package com.werb.library.link

abstract class MultiLink<T> : com.werb.library.d.d<T>() {

    abstract fun link(data: T): RegisterItem

    final override fun a(data: T): RegisterItem = link(data)
}
