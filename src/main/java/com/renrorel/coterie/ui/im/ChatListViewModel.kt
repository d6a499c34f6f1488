package com.renrorel.coterie.ui.im

/** The chat list's view model, as the space and share screens name it. */
typealias ChatListViewModel = ImSessionViewModel
