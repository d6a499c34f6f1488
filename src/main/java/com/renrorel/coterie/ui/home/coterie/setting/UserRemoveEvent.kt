package com.renrorel.coterie.ui.home.coterie.setting

/**
 * A member was removed from the space.
 */
class UserRemoveEvent
