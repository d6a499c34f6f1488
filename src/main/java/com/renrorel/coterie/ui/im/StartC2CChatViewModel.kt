package com.renrorel.coterie.ui.im

/** The private chat view model, as the member list and the user card name it. */
typealias StartC2CChatViewModel = C2CChatViewModel
