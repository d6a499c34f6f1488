package com.renrorel.coterie.model

/** A rich-text body parsed into blocks (TopicText, TopicList, attachments, ...). */
class TopicDetail(val items: TopicItems)

/** The blocks of a body by position; a position out of range reads as null. */
class TopicItems(private val list: List<Any?>) {
    val indices: IntRange get() = list.indices

    fun size(): Int = list.size

    operator fun get(index: Int): Any? = list.getOrNull(index)
}

/** A list block of a body: its entries in order. */
class TopicList(val items: List<String>, val listType: ListType) {
    val category: ListType get() = listType
}
