/*
 * Process-wide registry of MutableLiveData keyed by string, creating each entry on its first
 * getLiveData call.
 */
package com.renrorel.coterie

import androidx.lifecycle.MutableLiveData

object LiveDataCache {

    private val liveDataMap = HashMap<String, MutableLiveData<Any>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getLiveData(key: String): MutableLiveData<T> {
        if (!liveDataMap.containsKey(key)) {
            liveDataMap[key] = MutableLiveData()
        }
        // The cast is unchecked, so reading one key with two types fails only where a value is
        // used.
        return (liveDataMap[key]!! as MutableLiveData<T>)
    }

    fun postValue(key: String, value: Any) {
        // A key never requested through getLiveData has no entry, so the value is dropped.
        liveDataMap[key]?.postValue(value)
    }

    fun removeLiveData(key: String) {
        liveDataMap.remove(key)
    }
}
