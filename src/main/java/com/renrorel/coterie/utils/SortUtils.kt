package com.renrorel.coterie.utils

import com.renrorel.coterie.model.SubjectSort

object SortUtils {
    /** The check-in sort picked from R.array.punch_sort: default, by likes, by time. */
    fun sortOf(index: Int): SubjectSort = when (index) {
        1 -> SubjectSort.like
        2 -> SubjectSort.created_at
        else -> SubjectSort.normal
    }
}
