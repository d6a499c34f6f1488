package com.renrorel.coterie.extension

import androidx.navigation.NavOptions
import com.renrorel.coterie.R

/** How a screen of a navigation graph comes in: it slides in from the right and back out to it. */
object NavAnimations {

    fun slide(): NavOptions = NavOptions.Builder()
        .setEnterAnim(R.anim.right_to_current)
        .setExitAnim(R.anim.current_to_left)
        .setPopEnterAnim(R.anim.left_to_current)
        .setPopExitAnim(R.anim.current_to_right)
        .build()
}
