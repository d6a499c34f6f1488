package com.renrorel.coterie.ui.home.coterie.setting

import com.renrorel.coterie.model.Coterie

/**
 * The space was deleted.
 */
data class SpaceDeleteEvent(val space: Coterie)
