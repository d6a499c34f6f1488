/*
 * Adapts a Retrofit block-request response for an RxJava subscription and hands only the parsed
 * body to the onResult callback.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.api.response.IMC2CBlockResponse
import io.reactivex.functions.Consumer
import retrofit2.Response

class BlockResponseConsumer(
    private val userId: String,
    private val targetId: String,
    private val block: Boolean,
    private val onResult: (IMC2CBlockResponse?) -> Unit
) : Consumer<Response<IMC2CBlockResponse>> {
    override fun accept(response: Response<IMC2CBlockResponse>) {
        handleResponse(response)
    }

    private fun handleResponse(
        response: Response<IMC2CBlockResponse>
    ) {
        // Retrofit's body() is null for an unsuccessful HTTP response, so onResult must accept
        // null.
        onResult(response.body())
    }
}
