/*
 * Gives the screen width through the Context screenWidth extension.
 */
package com.renrorel.coterie.utils

import android.content.Context
import com.renrorel.coterie.extension.screenWidth

object ScreenUtils {
    fun getScreenWidth(context: Context): Int = context.screenWidth()
}
