/*
 * Base request that prefixes each path with the environment's base URL and adds an Authorization
 * header of the form "token <value>".
 */
package com.renrorel.coterie.ui.base

import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils
import com.stainberg.koala.koalahttp.KoalaRequestType
import com.stainberg.koala.request.BaseRequest
import java.io.Serializable

open class BaseAppRequest : BaseRequest, Serializable {

    constructor(url: String) : super(AppEnvironment.AgreementUrls.baseUrl() + url) {
        // The value is the stored account token when logged in and the default token otherwise; a
        // null account token becomes the text "null" through string concatenation.
        AddHead("Authorization", "token " + if (LogUtils.isLoggedIn()) AccountStore.token?.token else AppEnvironment.AgreementUrls.defaultToken())
    }

    /**
     * Same header as the one-argument form, with an explicit request type.
     */
    constructor(url: String, type: KoalaRequestType) : super(AppEnvironment.AgreementUrls.baseUrl() + url, type) {
        AddHead("Authorization", "token " + if (LogUtils.isLoggedIn()) AccountStore.token?.token else AppEnvironment.AgreementUrls.defaultToken())
    }
}
