/*
 * A serializable holder for a list of lessons and a selected id.
 */
package com.renrorel.coterie.ui.course

import com.renrorel.coterie.ui.course.model.Lesson
import java.io.Serializable

class LessonList(val lessons: List<Lesson>, val selectId: String) : Serializable
