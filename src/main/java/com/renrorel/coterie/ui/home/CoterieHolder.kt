/*
 * Wraps one Coterie object and returns that same reference from getCoterie.
 */
package com.renrorel.coterie.ui.home

import com.renrorel.coterie.model.Coterie

class CoterieHolder(private val coterie: Coterie) {

    fun getCoterie() = coterie

}
