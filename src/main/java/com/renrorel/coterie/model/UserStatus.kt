package com.renrorel.coterie.model

/** The viewer's membership state in a previewed space. */
enum class UserStatus {
    not_joined, joined, joined_and_has_expired, exited_and_no_expired, exited_and_has_expired, paid_and_not_joined
}
