package com.renrorel.coterie.extension

import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.werb.library.MoreAdapter

/** Puts [subject] in place of the list's row of the same subject and redraws that row with [payload]. */
fun MoreAdapter.updateSubject(subject: Subject, payload: Any? = null) {
    val index = a().indexOfFirst { it is Subject && it.id == subject.id }
    if (index < 0) return
    a()[index] = subject
    notifyItemChanged(index, payload)
}

/** The check-in now shows [subject] as its day's theme. */
fun SpaceActivity.updateSubject(subject: Subject) {
    this.subject = subject
}
