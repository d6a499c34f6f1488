/*
 * Gson TypeToken for List<Vote>, used to decode a draft's vote JSON.
 */
package com.renrorel.coterie.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.Vote

internal class VoteListTypeToken : TypeToken<List<Vote>>()
