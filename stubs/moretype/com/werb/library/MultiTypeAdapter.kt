// Stand-in for the MoreType RecyclerView library (not served): the adapter under the name
// MultiTypeAdapter, with its item list as items.
package com.werb.library

open class MultiTypeAdapter : MoreAdapter() {

    val items: MutableList<Any> get() = list

    fun initialize() = e()

    fun add(item: Any) = loadData(item)

    fun addItem(item: Any) = loadData(item)

    fun addItems(items: List<Any>) = loadData(items)

    fun clearItems() = removeAllData()
}
