/*
 * Wraps label and pinned-label calls around one service interface built from the app's base URL.
 * Each method forwards its arguments to a single service call and returns an Observable of a
 * Retrofit Response. Only createLabel builds its JSON body here, and it leaves out the partition
 * key when none is given.
 */
package com.renrorel.coterie.network.req

import com.google.gson.JsonObject
import com.renrorel.coterie.api.request.AreaAddPinnedLabel
import com.renrorel.coterie.api.request.AreaLabelSet
import com.renrorel.coterie.api.request.AreaOwnerPinnedLabel
import com.renrorel.coterie.api.request.AreaPinnedLabelMembers
import com.renrorel.coterie.api.request.AreaRecordPinnedLabel
import com.renrorel.coterie.api.request.AreaRenamePinnedLabel
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.model.BooleanBody
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.UnpinTopLabelBody
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.LabelApi
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Response

object LabelRequests {
    private var labelApi: LabelApi =
        RetrofitFactory.createClient(AppEnvironment.agreementUrls.baseUrl())
                .create(LabelApi::class.java)

    //获取标签列表
    fun getLabels(
        identifier: String,
        page: String,
        per_page: String
    ): Observable<Response<LabelResponse>> {
        // Paging values travel as the page and per_page strings, passed on as given.
        return labelApi.fetchLabels(identifier = identifier, page = page, per_page = per_page)
    }

    //获取标签列表
    fun getLabelList(
        identifier: String,
        partitionId: String?
    ): Observable<Response<LabelResponse>> {
        // partitionId may be null and is passed through unchanged.
        return labelApi.fetchPinnedLabels(identifier, partitionId)
    }

    //添加标签
    fun addPinnedLabel(identifier: String, body: AreaAddPinnedLabel): Observable<Response<Label>> {
        return labelApi.addPinnedLabel(identifier, body)
    }

    //更新标签排序
    fun recordPinnedLabel(
        identifier: String,
        body: AreaRecordPinnedLabel
    ): Observable<Response<Void>> {
        // Void means no body is decoded; only the status reports the outcome.
        return labelApi.reorderPinnedLabels(identifier, body)
    }

    //设置或取消标签负责人
    fun updateOwnerPinnedLabel(
        identifier: String,
        id: String,
        body: AreaOwnerPinnedLabel
    ): Observable<Response<Label>> {
        return labelApi.setPinnedLabelOwner(identifier, id, body)
    }

    //取消置顶标签
    fun unpinTopLabel(identifier: String, id: String): Observable<Response<UnpinTopLabelBody>> {
        return labelApi.unpinLabel(identifier, id = id)
    }

    //获取置顶标签的成员列表
    fun getPinnedLabelMembers(
        identifier: String,
        id: String
    ): Observable<Response<AreaPinnedLabelMembers>> {
        return labelApi.fetchPinnedLabelMembers(identifier, id)
    }

    //重命名pinned label
    fun renamePinnedLabel(
        identifier: String,
        id: String,
        body: AreaRenamePinnedLabel
    ): Observable<Response<Void>> {
        return labelApi.renamePinnedLabel(identifier, id, body)
    }


    //设置消息标签及分区
    fun setLabels(labelSet: AreaLabelSet): Observable<Response<BooleanBody>> {
        // Takes only the AreaLabelSet body, with no separate identifier argument.
        return labelApi.setPartitionLabel(labelSet)
    }

    //创建标签
    fun createLabel(
        identifier: String,
        name: String,
        partitionId: String?
    ): Observable<Response<Label>> {
        // Parsed here rather than taken from AppEnvironment as in CoterieRequests.signIn.
        val media_type = MediaType.parse("application/json")
        val json = JsonObject()
        json.addProperty("name", name)
        // The partition_id key is added only when one is given. Name "news" with a null
        // partitionId gives {"name":"news"}, and with "p3" it gives
        // {"name":"news","partition_id":"p3"}.
        if (partitionId != null) {
            json.addProperty("partition_id", partitionId)
        }
        val body =
            RequestBody.create(media_type, json.toString())

        // The identifier goes to saveTopicLabels separately from the JSON body.
        return labelApi.saveTopicLabels(identifier, body = body)
    }


}
