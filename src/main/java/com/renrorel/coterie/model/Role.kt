package com.renrorel.coterie.model

/** Who may use a pinned label (Label.owner). */
enum class Role { anyone, members, partition_admin, co_admin, admin }
