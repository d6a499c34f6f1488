/*
 * Exposes system requests from a repository imported under the alias SystemRepository: code
 * verification, theme colors and settings. Results go to caller callbacks and failures are
 * ignored. Every request is passed to RequestHelper.track together with this view model.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.api.response.CoterieColorResponse
import com.renrorel.coterie.api.response.SettingResponse
import com.renrorel.coterie.model.ColorType
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.viewmodel.system.SystemViewModel as SystemRepository

class SystemViewModel : BaseViewModel2() {

    private val systemRepository: SystemRepository = SystemRepository()

    /**
     * No callback is attached here, so the caller learns nothing about the outcome.
     */
    fun verifyCode(identifier: String, type: Int, code: String) {
        RequestHelper.track(
            systemRepository.operatePraiseDialog(identifier, type, code),
            this
        )
    }

    /**
     * succeed is not called if the theme_colors list is empty or the request errors.
     */
    fun loadThemeColors(themeId: String, colorType: ColorType, succeed: (CoterieColorResponse) -> Unit) {
        RequestHelper.track(
            systemRepository.fetchThemeColor(themeId, colorType)
                .subscribe({
                    if (it.theme_colors.isNotEmpty()) {
                        // Each color is annotated before delivery. Suppose there are three colors
                        // and one id equals themeId: that color gets check set to true, and all
                        // three get size 3 and the requested colorType.
                        it.theme_colors.forEach { color ->
                            color.check = color.id == themeId
                            color.size = it.theme_colors.size
                            color.type = colorType
                        }
                        succeed(it)
                    }
                }, {}), this
        )
    }

    /**
     * Errors are dropped, so succeed is the only outcome the caller sees.
     */
    fun loadSettings(succeed: (SettingResponse) -> Unit) {
        RequestHelper.track(
            systemRepository.fetchSetting()
                .subscribe({
                    succeed(it)
                }, {}), this
        )
    }
}
