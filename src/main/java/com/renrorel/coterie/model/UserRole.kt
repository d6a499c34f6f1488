package com.renrorel.coterie.model

/** A member's role in a space, as the server names it. */
enum class UserRole { admin, co_admin, partition_admin, member }
