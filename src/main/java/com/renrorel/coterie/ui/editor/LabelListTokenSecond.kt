/*
 * Another Gson TypeToken capturing List<Label> for generic-aware JSON deserialization.
 */
package com.renrorel.coterie.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.Label

private class LabelListTokenSecond : TypeToken<List<Label>>()
