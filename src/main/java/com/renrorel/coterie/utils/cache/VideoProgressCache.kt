package com.renrorel.coterie.utils.cache

/**
 * Where each video was left (by its cache key or url), so it goes on from there when shown
 * again, for this run of the app.
 */
object VideoProgressCache {

    private val progress = HashMap<String?, Int>()

    fun progressMap(): MutableMap<String?, Int> = progress

    fun getPlayedMap(): MutableMap<String?, Int> = progress
}
