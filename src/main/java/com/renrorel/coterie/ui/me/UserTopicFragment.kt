package com.renrorel.coterie.ui.me

/** The signed-in user's topics (MyTopicsActivity's first tab); the check-in notes are UserPunchFragment. */
class UserTopicFragment : UserPunchFragment() {
    override val topicType = "topic"
}
