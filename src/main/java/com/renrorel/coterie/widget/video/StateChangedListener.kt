/*
 * Registered as the player's state listener; its handler ignores every state.
 */
package com.renrorel.coterie.widget.video

import com.aliyun.player.IPlayer

internal object StateChangedListener : IPlayer.OnStateChangedListener {
    override fun onStateChanged(newState: Int) {
    }
}
