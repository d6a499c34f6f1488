/*
 * Wraps a label list that may be null, which is the default.
 */
package com.renrorel.coterie.ui.home.coterie

import com.renrorel.coterie.model.Label

class LabelsHolder(val labels: List<Label>? = null)
