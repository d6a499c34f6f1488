/*
 * Gson TypeToken for List<Label>, used to decode a draft's tags JSON.
 */
package com.renrorel.coterie.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.Label

internal class LabelListTypeTokenAlt : TypeToken<List<Label>>()
