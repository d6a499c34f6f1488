package com.renrorel.coterie.model

/** Sort orders of punch lists; sent by name as "sort". */
enum class SubjectSort { normal, like, created_at, score, get_all, punch_day, join_time }
