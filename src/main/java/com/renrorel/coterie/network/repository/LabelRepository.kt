/*
 * Builds label requests for one identifier and returns them as RxJava Observables. Each method
 * turns its arguments into a query map or a JSON body and calls LabelApi. It passes that call
 * through RequestHelper.handle, then composes RequestHelper.transformer with the same identifier.
 * The only state is the LabelApi resolved from Kodein.
 */
package com.renrorel.coterie.network.repository

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.api.response.RoleMemberResponse
import com.renrorel.coterie.model.LabeMemberId
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.service.LabelApi
import com.renrorel.coterie.network.api.jsonToRequestBodyWith
import com.renrorel.coterie.network.service.string2RequestBody as stringToRequestBody
import com.renrorel.coterie.network.service.toJsonArray
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.Config

import io.reactivex.Observable as r

import okhttp3.MediaType
import okhttp3.RequestBody

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * 标签相关网络请求
 */


class LabelRepository : KodeinAware {

    override val kodein: Kodein by closestKodein(MyApp.instance)

    /**
     * Resolved from the Kodein container on first access, not when the repository is constructed.
     */
    private val labelApi: LabelApi by instance()

    fun fetchLabels(identifier: String, page: Int?, perPage: String?): r<LabelResponse> {
        // A null page or perPage leaves its key out of the map; for example, page = 2 with perPage
        // = null gives {page=2}.
        val params = HashMap<String, String>()
        page?.let { params["page"] = it.toString() }
        perPage?.let { params["per_page"] = it }

        return RequestHelper.handle(labelApi.fetchPinnedLabelsByQuery(identifier, params))
                .compose(RequestHelper.transformer(identifier))
    }

    fun assignLabelsToTopic(identifier: String, id: String, labelIds: ArrayList<String>): r<BaseResponse> {
        // Sends identifier, topic_id and label_ids as one JSON object, with the label ids turned
        // into a JSON array by toJsonArray.
        val body = JsonObject().jsonToRequestBodyWith {
            addProperty("identifier", identifier)
            addProperty("topic_id", id)
            add("label_ids", labelIds.toJsonArray())
        }
        return RequestHelper.handle(labelApi.updateLabels(body))
                .compose(RequestHelper.transformer(identifier))
    }

    fun createLabel(identifier: String, name: String, partitionId: String?): r<Label> {
        // Built as a raw application/json body. partition_id is added only when partitionId is
        // non-null, and the run block ends in toString so the JSON text becomes the body content.
        val requestBody = RequestBody.create(MediaType.parse("application/json"), JsonObject().run {
            addProperty("name", name)
            partitionId?.let { addProperty("partition_id", it) }
            toString()
        })
        return RequestHelper.handle(labelApi.saveTopicLabels(identifier, requestBody))
                .compose(RequestHelper.transformer(identifier))
    }

    fun updateLabelMembers(identifier: String, labelId: String, name: String, list: List<UserInfo>?): r<BaseResponse> {
        // A null list, or users whose id is null, add nothing, so the request may carry an empty
        // id list.
        val memberList = arrayListOf<String>()
        list?.let {
            for (info in it) {
                info.id?.let { memberList.add(it) }
            }
        }
        val data = LabeMemberId(memberList, name)
        // The LabeMemberId holding the ids and name is serialized with Config.GSON and turned into
        // a request body by stringToRequestBody.
        val body = Config.GSON.toJson(data)
        return RequestHelper.handle(labelApi.setPinnedLabelOwnerResult(identifier, labelId, body.stringToRequestBody()))
                .compose(RequestHelper.transformer(identifier))
    }

    fun fetchLabelMembers(identifier: String, labelId: String): r<RoleMemberResponse> {
        return RequestHelper.handle(labelApi.fetchLabelRoleMembers(identifier, labelId))
                .compose(RequestHelper.transformer(identifier))
    }
}
