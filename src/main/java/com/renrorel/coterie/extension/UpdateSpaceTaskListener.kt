/*
 * Hands the Coterie result, possibly null, to onResult, and on a null result shows the message.
 */
package com.renrorel.coterie.extension

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.request.UpdateSpaceRequest
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.utils.show
import com.stainberg.koala.koalahttp.KoalaTaskListener

class UpdateSpaceTaskListener(private val onResult: (Coterie?) -> Unit) :
    KoalaTaskListener<Coterie, UpdateSpaceRequest>() {
    override fun a(coterie: Coterie?, request: UpdateSpaceRequest?, code: Int, message: String?) {
        onResult.invoke(coterie)
        coterie ?: message?.let {
            // Here the identifier comes from the request, so a null request gives a null
            // identifier.
            MyApp.instance.show(it, identifier = request?.identifier)
        }
    }
}
