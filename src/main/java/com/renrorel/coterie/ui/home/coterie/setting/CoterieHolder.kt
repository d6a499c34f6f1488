/*
 * Wraps a single Coterie so it can be passed around as one object.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import com.renrorel.coterie.model.Coterie

class CoterieHolder(val coterie: Coterie)
