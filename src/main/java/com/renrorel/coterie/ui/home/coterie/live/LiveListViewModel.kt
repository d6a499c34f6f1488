package com.renrorel.coterie.ui.home.coterie.live

/** The lives of a space (list, entry, replay, admin operations), as the list screens name it. */
typealias LiveListViewModel = LiveViewModel

typealias LiveRepository = com.renrorel.coterie.ui.home.coterie.live.data.LiveRepository
