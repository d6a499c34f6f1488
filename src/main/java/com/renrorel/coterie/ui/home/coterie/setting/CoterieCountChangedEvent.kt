/*
 * Event object carrying a Coterie; @Keep protects it from code shrinking.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import androidx.annotation.Keep
import com.renrorel.coterie.model.Coterie

@Keep
class CoterieCountChangedEvent(
    val coterie: Coterie
)
