/*
 * Captures the full generic list type so Gson can deserialize the cached entries.
 */
package com.renrorel.coterie.widget.card

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.model.VideoURLCache

class VideoUrlCacheListType : TypeToken<MutableList<VideoURLCache>>()
