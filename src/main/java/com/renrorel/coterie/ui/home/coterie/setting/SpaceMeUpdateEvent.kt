package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The member's own card in the space changed.
 */
class SpaceMeUpdateEvent
