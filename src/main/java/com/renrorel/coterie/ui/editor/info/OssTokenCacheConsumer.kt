/*
 * Serializes an OSS token response to JSON with Gson and stores it under the topic preference key,
 * whatever flag fetched it, so OssTokenFetcher can reuse it while valid.
 */
package com.renrorel.coterie.ui.editor.info

import com.google.gson.Gson
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.OSSUtils
import io.reactivex.functions.Consumer

object OssTokenCacheConsumer : Consumer<OSSUtils.OssTokenResponse> {

		override fun accept(response: OSSUtils.OssTokenResponse) {

				LogUtils.putPreference(MyApp.instance, AppConfig.stsTopicResponseV2, Gson().toJson(response).toString())
		}
}
