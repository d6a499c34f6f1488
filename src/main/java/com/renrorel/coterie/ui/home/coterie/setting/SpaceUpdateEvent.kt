package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The space's settings changed; receivers read it again from CoterieStore.
 */
class SpaceUpdateEvent
