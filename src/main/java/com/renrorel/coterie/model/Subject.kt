/*
 * Holds one day's theme of a punch activity. attachmentsList reads subjectAttachments through
 * all() and is empty when there are none; the detail list is that same list.
 */
package com.renrorel.coterie.model

import java.io.Serializable

/** The theme of one day of a punch activity. */
class Subject(var id: String = "", var activityId: String = "") : Serializable {
    var subjectTitle: String? = null
    var subjectText: String? = null
    var subjectAbstract: String? = null
    var subjectDate: String? = null
    var subjectStatus: Int? = null
    var subjectAttachments: Att? = null
    var parsed_link: ParsedLink? = null
    var userCount: Int = 0
    /**
     * Skipped by Java serialization, so a deserialized Subject has this as null.
     */
    @Transient
    var themeSpannableString: CharSequence? = null

    val attachmentsList: List<Any> get() = subjectAttachments?.all().orEmpty()
    val attachmentsDetailList: List<Any> get() = attachmentsList
}
