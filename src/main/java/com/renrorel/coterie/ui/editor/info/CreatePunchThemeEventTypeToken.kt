/*
 * Gson type token for parsing the ext query parameter into CreatePunchThemeEvent.
 */
package com.renrorel.coterie.ui.editor.info

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent

class CreatePunchThemeEventTypeToken : TypeToken<CreatePunchThemeEvent>() {}
