/*
 * Asks AttachmentApi for a video's playback address by posting a JSON body that names the action
 * and the video id, then composes transform() with no identifier.
 */
package com.renrorel.coterie.network.repository

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.PlayAddressResponse
import com.renrorel.coterie.network.api.AttachmentApi
import com.renrorel.coterie.network.api.jsonToRequestBody
import com.renrorel.coterie.network.transform
import com.renrorel.coterie.network.wrap
import io.reactivex.Observable as r
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class PlayInfoRepository: KodeinAware {
    override val kodein by closestKodein(MyApp.instance)
    private val attachmentApi: AttachmentApi by instance()

    fun fetchPlayAddress(id: String): r<PlayAddressResponse> {
        return wrap(attachmentApi.getPlayAddress(jsonToRequestBody(JsonObject().apply {
            // The keys Action and VideoId are capitalized, unlike the lower-case keys the other
            // repositories send.
            addProperty("Action", "GetPlayInfo")
            addProperty("VideoId", id)
        }))).compose(transform())
    }
}
