/*
 * Supplies Gson with the full generic type, so the stored cache JSON reads back as a typed list.
 */
package com.renrorel.coterie.widget.card

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.VideoURLCache

class VideoUrlCacheListToken : TypeToken<List<VideoURLCache>>()
