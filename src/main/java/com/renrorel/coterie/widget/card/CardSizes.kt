/*
 * Shares one side length for attachment tiles, computed once from the screen width.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.screenWidth as getScreenWidth

object CardSizes {
    /**
     * Screen width less 68 dp, split five ways with integer division: a 1080 px screen less 204 px
     * leaves 876, so the result is 175.
     */
    val size: Int = (getScreenWidth(MyApp.instance) - dpToPx(
        MyApp.instance, 68f
    )) / 5
}
