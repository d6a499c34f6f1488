package com.renrorel.coterie.ui.home.coterie.setting

/**
 * The member's new name in a chat group.
 */
data class CoterieNicknameEvent(val nickname: String)
