package com.renrorel.coterie.db.cache.feed

import com.google.gson.Gson
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.api.response.CoterieDetailResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Writes a coterie's detail to CoterieStore's memory cache at once and to FeedCacheDatabase on an
 * io thread, where CoterieStore.getCoterie finds it after a restart.
 */
object FeedCache {

    fun saveCoterieCache(identifier: String, response: CoterieDetailResponse) {
        saveCoterieJson(identifier, Gson().toJson(response), response)
    }

    /**
     * json is the Gson text of response, for callers that already have it.
     */
    fun saveCoterieJson(identifier: String, json: String, response: CoterieDetailResponse) {
        CoterieStore.putCoterie(identifier, response)
        save(identifier, json)
    }

    /** The detail CoterieStore holds, changed in place, to the database alone: its observers aren't
     * told again (a space page would lay out its notices anew from it). */
    fun save(identifier: String, response: CoterieDetailResponse) = save(identifier, Gson().toJson(response))

    private fun save(identifier: String, json: String) {
        val cache = FeedsCoterieCache().apply {
            this.identifier = identifier
            this.json = json
        }
        GlobalScope.launch(Dispatchers.IO) {
            FeedCacheDatabase.getInstance().coterieCacheDao().insert(cache)
        }
    }
}
