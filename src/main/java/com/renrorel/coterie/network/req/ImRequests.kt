/*
 * Holds one IM service interface built from the app's base URL and hands it out through getImApi,
 * so callers invoke the IM endpoints on it directly.
 */
package com.renrorel.coterie.network.req

import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.ImChatApi as IMApi
import com.renrorel.coterie.utils.AppEnvironment

object ImRequests {
    private val imApi: IMApi =
        RetrofitFactory.createClient(AppEnvironment.agreementUrls.baseUrl())
                .create(IMApi::class.java)

    private val mockImApi: IMApi =
        RetrofitFactory.createClient("https://mock.api.example/mock/212/api/")
                .create(IMApi::class.java)


    fun getImApi() = imApi
}
