/*
 * Adapts the create-space request callback to two Kotlin lambdas: one for success, one always run
 * at the end.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.api.request.PostCreateSpaceRequest
import com.renrorel.coterie.model.Coterie
import com.stainberg.koala.koalahttp.KoalaTaskListener

class CoterieExtensionsHolder {
    /**
     * 创建小圈请求回调
     */
    class PostCreateSpaceListener(private val onSuccess: (Coterie) -> Unit, private val onFinish: () -> Unit) :
        KoalaTaskListener<Coterie, PostCreateSpaceRequest>() {
        /**
         * onSuccess gets the created coterie only when the response is non-null; otherwise the
         * error message is toasted. onFinish runs after both branches.
         */
        override fun a(response: Coterie?, spaceRequest: PostCreateSpaceRequest, status: Int, errorMessage: String?) {
            response?.apply {
                onSuccess(this)
            } ?: errorMessage.showToast()
            onFinish()
        }
    }
}
