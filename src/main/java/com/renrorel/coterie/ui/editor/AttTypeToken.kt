/*
 * Gson TypeToken that captures the Att type for JSON deserialization.
 */
package com.renrorel.coterie.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.Att

private class AttTypeToken : TypeToken<Att>()
