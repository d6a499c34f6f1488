package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The space was handed to another owner.
 */
class TransferSpaceEvent
