/*
 * Gson type token for parsing the ext query parameter into TypeEditorExtModel.
 */
package com.renrorel.coterie.ui.editor.info

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel

class TypeEditorExtModelTypeToken : TypeToken<TypeEditorExtModel>() {}
