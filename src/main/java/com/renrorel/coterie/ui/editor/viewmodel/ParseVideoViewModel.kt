/*
 * Exposes a ParseRepository's video, error and tip LiveData to the UI and starts its video-parse
 * and tip requests. Each request it starts is passed to track with this view model.
 */
package com.renrorel.coterie.ui.editor.viewmodel

import com.renrorel.coterie.model.ParseHtmlVideo
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.repository.ParseRepository
import com.renrorel.coterie.network.track

class ParseVideoViewModel : BaseViewModel2() {

    private val parseRepository = ParseRepository()

    val parseResult = parseRepository.getVideoLiveData()

    val parseStatus = parseRepository.getErrorLiveData()

    val parseTip = parseRepository.getTipLiveData()

    fun parseHtmlVideo(identifier: String, parseHtmlVideo: ParseHtmlVideo) {
        parseRepository.parseVideo(identifier, parseHtmlVideo).track(this)
    }

    /**
     * 获取解析视频页面的提示信息
     */
    fun loadParseVideoTip() {
        parseRepository.fetchVideoTip().track(this)
    }
}
