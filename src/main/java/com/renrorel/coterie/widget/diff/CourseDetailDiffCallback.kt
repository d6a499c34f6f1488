/*
 * Matches CourseDetailResponse entries by id and reports their contents equal only when all eight
 * listed fields, from courseTitle through isBuy, match. Any other type on either side gives false
 * for both checks, so such entries never match.
 */
package com.renrorel.coterie.widget.diff

import com.renrorel.coterie.ui.course.model.CourseDetailResponse

class CourseDetailDiffCallback(oldItem: List<Any>, newItem: List<Any>) : com.werb.library.d.g(oldItem, newItem) {

    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = a()[oldItemPosition]
        val newData = b()[newItemPosition]
        return if (oldData is CourseDetailResponse && newData is CourseDetailResponse) {
            oldData.id == newData.id
        } else {
            false
        }

    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = a()[oldItemPosition]
        val newData = b()[newItemPosition]
        return if (oldData is CourseDetailResponse && newData is CourseDetailResponse) {
            // Fields outside these eight are ignored, so a course whose only change lies in such a
            // field is reported unchanged.
            oldData.courseTitle == newData.courseTitle &&
                    oldData.courseCoverUrl == newData.courseCoverUrl &&
                    oldData.intro == newData.intro &&
                    oldData.introduce == newData.introduce &&
                    oldData.member == newData.member &&
                    oldData.priceRmb == newData.priceRmb &&
                    oldData.priceFake == newData.priceFake &&
                    oldData.isBuy == newData.isBuy

        } else {
            false
        }
    }
}
