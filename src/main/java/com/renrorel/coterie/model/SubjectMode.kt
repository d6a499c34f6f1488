package com.renrorel.coterie.model

/** How a punch subject ranking row is shown. */
enum class SubjectMode { showpop, calendarlist, onlytext, unvisiable }
