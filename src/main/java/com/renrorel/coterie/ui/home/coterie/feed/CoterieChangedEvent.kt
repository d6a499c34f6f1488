package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.model.Coterie

/** A space's settings changed (posted with the space as it now is). */
class CoterieChangedEvent(val coterie: Coterie)

typealias CoterieChangeEvent = CoterieChangedEvent
