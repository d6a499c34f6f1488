package com.renrorel.coterie.ui.course

/** The course screens' holders under the names the course detail and comment screens register. */
typealias CourseSpeakerHolder = MemberViewHolder
typealias CourseLessonHolder = LessonViewHolder
typealias CourseAppraiseHolder = AppraiseViewHolder
typealias LessonReplyViewHolder = CommentViewHolder
