package com.renrorel.coterie.ui.editor.info

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.Coterie

/**
 * Gson type token used by handleIntent to parse the coterie parameter.
 */
class CoterieTypeToken : TypeToken<Coterie>() {}
