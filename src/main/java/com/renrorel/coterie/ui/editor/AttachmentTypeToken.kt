/*
 * Gson TypeToken for Att, used to decode a draft's attachments JSON.
 */
package com.renrorel.coterie.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.Att

internal class AttachmentTypeToken : TypeToken<Att>()
