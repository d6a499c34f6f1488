/*
 * Waits the given milliseconds, then posts a level-up message carrying the toast's level and
 * reach-level flag, experience and coins to the app event bus.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.AppEvents as EventBus
import com.renrorel.coterie.LevelUpMsg
import com.renrorel.coterie.model.Toast
import kotlinx.coroutines.delay

suspend fun showLevelUpAfterDelay(millis: Long, toast: Toast, identifier: String) {
    delay(millis)
    EventBus.post(LevelUpMsg(toast.level, toast.reach_level_flag, toast.reach_level_exp, toast.reach_level_coins))
}
