package com.renrorel.coterie.model

/** A member's role in a space, as the server names it; a higher level manages the lower ones. */
enum class UserRole(val level: Int) { admin(3), co_admin(2), partition_admin(1), member(0) }
