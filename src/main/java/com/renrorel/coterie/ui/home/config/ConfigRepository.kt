/*
 * Fetches the TuoTa config from the network and publishes its tip amounts and ranking colors to
 * the shared TipConfigLiveData. A valid response is saved as JSON to a .config file in the app
 * storage directory before posting. An invalid response or a failed request posts the cached copy
 * instead. Reading the cache falls back again to the bundled tuo_ta_config.json asset when the
 * file is missing, cannot be parsed or is invalid.
 */
package com.renrorel.coterie.ui.home.config

import android.annotation.SuppressLint
import android.util.Log
import com.google.gson.Gson
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.store.AppStorage
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper
import com.renrorel.coterie.ui.home.config.vo.TuoTaConfig
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

@SuppressLint("CheckResult")
class ConfigRepository {

    private val tag = "ConfigRepository"

    /**
     * The request runs on the IO scheduler, and postValue works from any thread. The caller owns
     * the returned Disposable. A null item posts nothing and does not fall back to the cache.
     */
    fun refreshConfig(): Disposable {
        return ConfigService.requestTuoTaConfig()
            .subscribeOn(Schedulers.io())
            .compose(RequestHelper.handleResponse<TuoTaConfig>(showError = true, showLoading = false))
            .subscribe(
                {
                    if (it != null) {
                        if (TipRankingHelper.isInvalid(it)) {
                            postCachedConfig()
                        } else {
                            // The cache is saved before posting. Sort patterns are not posted
                            // here; they reach TipConfigLiveData only through its getter reading
                            // the cache.
                            saveConfig(it)
                            TipConfigLiveData.getTipAmounts()
                                .postValue(it.tip_amount_list)
                            TipConfigLiveData.getTipRankingColors()
                                .postValue(it.tip_ranking_color_list)
                        }
                    }
                },
                {
                    // 读取缓存数据
                    postCachedConfig()
                }
            )

    }

    /**
     * When even the fallback config is null or invalid, nothing is posted and the LiveData values
     * stay as they were.
     */
    private fun postCachedConfig() {
        val config = readCachedConfig()
        if (config != null && !TipRankingHelper.isInvalid(config)) {
            TipConfigLiveData.getTipAmounts()
                .postValue(config.tip_amount_list)
            TipConfigLiveData.getTipRankingColors()
                .postValue(config.tip_ranking_color_list)
        }
    }

    /**
     * Returns the cached file's config when it is present and valid, otherwise the bundled asset.
     * The asset result is not validated, and the method returns null only when reading the asset
     * throws.
     */
    fun readCachedConfig(): TuoTaConfig? {
        return try {
            var cacheConfig = File(AppStorage.directory(), ".config")
            var config: TuoTaConfig? = null
            if (cacheConfig.exists()) {
                // A corrupt cache file yields null here instead of aborting, so the asset fallback
                // still runs.
                config = try {
                    Gson().fromJson(cacheConfig.readText(), TuoTaConfig::class.java)
                } catch (e: Exception) {
                    null
                }
            }
            if (config == null || TipRankingHelper.isInvalid(config)) {
                val ins = MyApp.instance.assets.open("tuo_ta_config.json")
                config = ins.use {
                    Gson().fromJson(String(it.readBytes()), TuoTaConfig::class.java)
                }
            }
            return config
        } catch (e: Exception) {
            Log.d(tag, "write to sdcard error = ${e.message}")
            null
        }
    }

    /**
     * Overwrites the whole file on each call. A failed write is only logged.
     */
    private fun saveConfig(config: TuoTaConfig) {
        try {
            var cacheConfig = File(AppStorage.directory(), ".config")
            if (!cacheConfig.exists()) {
                cacheConfig.createNewFile()
            }
            var json = Gson().toJson(config)
            cacheConfig.writeText(json)
        } catch (e: Exception) {
            Log.d(tag, "write to sdcard error = ${e.message}")
        }
    }

}
