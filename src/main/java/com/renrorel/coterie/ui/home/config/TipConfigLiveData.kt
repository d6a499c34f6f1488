/*
 * Holds process-wide LiveData for tip amounts, ranking colors and sort patterns, exposed through
 * companion getters. Each getter seeds its LiveData from ConfigRepository.readCachedConfig
 * whenever the current value is null or empty, so a read can hit disk. ConfigRepository later
 * replaces the values through postValue.
 */
package com.renrorel.coterie.ui.home.config

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.ui.home.config.vo.SortPattern
import com.renrorel.coterie.ui.home.config.vo.TipAmount
import com.renrorel.coterie.ui.home.config.vo.TipRankingColor

class TipConfigLiveData {

    /**
     * The nested object is created on first use, so there is one instance of each LiveData.
     */
    private object LiveDataHolder {

        val tipAmountLiveData = MutableLiveData<ArrayList<TipAmount>>()
            get() {
                val value = field.value
                if (value == null || value.isEmpty()) {
                    val config = ConfigRepository().readCachedConfig()
                    // Setting value directly must happen on the main thread, so a getter that
                    // finds no value has to be called from there. Each getter reads the file
                    // separately, so seeding all three parses the config up to three times.
                    field.value = config?.tip_amount_list
                }
                return field
            }
        val tipRankingColorLiveData = MutableLiveData<ArrayList<TipRankingColor>>()
            get() {
                val value = field.value
                if (value == null || value.isEmpty()) {
                    val config = ConfigRepository().readCachedConfig()
                    field.value = config?.tip_ranking_color_list
                }
                return field
            }
        val sortPatternLiveData = MutableLiveData<ArrayList<SortPattern>>()
            get() {
                val value = field.value
                if (value == null || value.isEmpty()) {
                    val config = ConfigRepository().readCachedConfig()
                    // Sort patterns come only from this cache read.
                    field.value = config?.sort_pattern_list
                }
                return field
            }

    }

    companion object {

        fun getTipAmounts(): MutableLiveData<ArrayList<TipAmount>> {
            return LiveDataHolder.tipAmountLiveData
        }

        fun getTipRankingColors(): MutableLiveData<ArrayList<TipRankingColor>> {
            return LiveDataHolder.tipRankingColorLiveData
        }

        fun getSortPatterns(): MutableLiveData<ArrayList<SortPattern>> {
            return LiveDataHolder.sortPatternLiveData
        }
    }

}
