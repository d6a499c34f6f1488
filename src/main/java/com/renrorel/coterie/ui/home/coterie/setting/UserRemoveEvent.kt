package com.renrorel.coterie.ui.home.coterie.setting

// UserRemoveEvent is posted as UserInfoEvent: the typealias stands beside that class (UserInfoEvent.kt).
