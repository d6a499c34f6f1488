/*
 * Gson TypeToken that captures the List<Label> generic type for deserialization.
 */
package com.renrorel.coterie.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.Label

private class LabelListTypeToken : TypeToken<List<Label>>()
