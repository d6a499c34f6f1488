package com.renrorel.coterie.ui.home.coterie.setting

// SpaceMeUpdateEvent is posted as UserInfoHolder: the typealias stands beside that class (UserInfoHolder.kt).
