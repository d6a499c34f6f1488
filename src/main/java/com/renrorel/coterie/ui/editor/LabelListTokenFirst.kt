/*
 * Gson TypeToken capturing List<Label>, keeping the generic type for deserialization.
 */
package com.renrorel.coterie.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.Label

private class LabelListTokenFirst : TypeToken<List<Label>>()
