/*
 * Ties the player's display to the surface's lifetime: the display is attached on creation,
 * redrawn on a size or format change, and detached with null on destruction.
 */
package com.renrorel.coterie.widget.video

import android.view.SurfaceHolder

import com.aliyun.player.AliPlayer

class PlayerSurfaceCallback(private val player: AliPlayer) :
        SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        player.setDisplay(holder)
    }

    override fun surfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
    ) {
        player.redraw()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        player.setDisplay(null)
    }
}
