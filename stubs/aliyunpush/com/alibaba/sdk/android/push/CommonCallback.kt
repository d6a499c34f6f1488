// Stand-in for the Aliyun push SDK (not served): the answer to a push-service call.
package com.alibaba.sdk.android.push

interface CommonCallback {
    fun onSuccess(response: String)
    fun onFailed(errorCode: String, errorMessage: String)
}
