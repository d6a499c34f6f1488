/*
 * Returns an OSS token stream, preferring a cached token over a network request. The boolean picks
 * the topic or the plain preference key. The cached JSON is used only when it parses, isTokenValid
 * accepts its expiration, and both access_key_id and access_key_secret are non-empty. In any other
 * case UploadRequest.getOssToken is called with the same flag. This function does not write the
 * cache.
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.network.req.UploadRequest
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.OSSUtils
import io.reactivex.Observable
import io.reactivex.functions.Function

object OssTokenFetcher : Function<Boolean, Observable<OSSUtils.OssTokenResponse>> {

		override fun apply(isTopic: Boolean): Observable<OSSUtils.OssTokenResponse> {
				var stsResponse = LogUtils.getPreference(MyApp.instance, if (isTopic) AppConfig.stsTopicResponseV2 else AppConfig.stsResponseV2, "")
				val stsCache = AppConfig.gson.fromJson(stsResponse, OSSUtils.OssTokenResponse::class.java)
				if (stsCache != null && OSSUtils.isTokenValid(stsCache.expiration)) {
						return if (stsCache.access_key_id.isNullOrEmpty() || stsCache.access_key_secret.isNullOrEmpty()) {
								UploadRequest.getOssToken(isTopic).compose(RequestHelper.responseTransformer())
						} else {
								Observable.just(stsCache)
						}
				} else {
						return UploadRequest.getOssToken(isTopic).compose(RequestHelper.responseTransformer())
				}

		}
}
