/*
 * Supplies the Gson type used to parse a Coterie from JSON.
 */
package com.renrorel.coterie.ui.editor.info

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.Coterie

internal class CoterieTypeToken: TypeToken<Coterie>()
