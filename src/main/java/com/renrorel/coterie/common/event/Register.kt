package com.renrorel.coterie.common.event

/**
 * When a screen is on the EventBus: CD from create to destroy, SS from start to stop.
 */
enum class Register {
    CD,
    SS
}
