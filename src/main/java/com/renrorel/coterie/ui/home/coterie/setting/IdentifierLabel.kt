package com.renrorel.coterie.ui.home.coterie.setting

import com.renrorel.coterie.model.Label

/**
 * Only identifier is required; label defaults to null when none is given.
 */
class IdentifierLabel(val identifier: String, val label: Label? = null)

/** The space's settings changed; receivers read it again from CoterieStore. */
typealias SpaceUpdateEvent = IdentifierLabel
