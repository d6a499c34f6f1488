/*
 * Gson type token carrying the generic type List<Label> for deserialization.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.Label

class LabelListToken internal constructor() : TypeToken<List<Label>>()
