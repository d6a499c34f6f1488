/*
 * Acts as a predicate that matches a notice whose id equals the id of the event's topic, usable
 * wherever a (Notice) -> Boolean is expected.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import com.renrorel.coterie.model.Notice
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent

internal class UpdateNoticeFilter(private val event: TopicOperationEvent) : (Notice) -> Boolean {
    fun matchesNotice(notice: Notice): Boolean {
        return notice.id == event.topic.id
    }

    override fun invoke(notice: Notice): Boolean {
        return matchesNotice(notice)
    }
}
