package com.renrorel.coterie.model

/** Label.type_name values. */
enum class LabelType { normal, whole, digest, check_in_note, invalid }
