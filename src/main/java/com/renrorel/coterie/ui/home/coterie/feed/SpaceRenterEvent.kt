package com.renrorel.coterie.ui.home.coterie.feed

/** The space was entered again; the preview re-reads its detail from CoterieStore. */
class SpaceRenterEvent
