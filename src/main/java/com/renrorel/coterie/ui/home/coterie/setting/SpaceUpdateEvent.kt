package com.renrorel.coterie.ui.home.coterie.setting

// SpaceUpdateEvent is posted as IdentifierLabel: the typealias stands beside that class (IdentifierLabel.kt).
