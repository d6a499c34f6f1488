package com.renrorel.coterie.ui.course.viewModel

/** The lesson screens' view model under the name they use. */
typealias CourseLessonViewModel = LessonViewModel
