/*
 * Plain class, so equality is by identity. Sort defaults to normal, and subjectMode defaults to
 * showpop but may be null.
 */
package com.renrorel.coterie.widget.card

import androidx.annotation.Keep
import com.renrorel.coterie.model.SubjectMode
import com.renrorel.coterie.model.SubjectSort

@Keep
class SubjectRank(
        val text: String,
        val color: Int,
        val sort: SubjectSort = SubjectSort.normal,
        val subjectMode: SubjectMode? = SubjectMode.showpop
)
