package com.renrorel.coterie.ui.course.model

/** Posted when a comment on a lesson was added. */
class AddCommendSuccessEvent(val comment: LessonComment)

/** Posted when a reply to a lesson comment was added. */
class AddReplySuccessEvent(val comment: LessonComment)

/** Posted when a lesson was picked from the lesson list. */
class SelectLessonEvent(val lesson: Lesson)
