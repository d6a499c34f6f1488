/*
 * Wraps the punch activity endpoints of one PunchApi service built on first use of the object.
 * Most methods forward their arguments unchanged and return the Observable of the raw Response.
 * fetchActivityByDate, updateSubject and setShowInHome first build query maps or a JSON body from
 * their flags.
 */
package com.renrorel.coterie.network.req

import com.google.gson.JsonObject
import com.renrorel.coterie.model.AddPunchScoreRequestModel
import com.renrorel.coterie.model.ChangePunchScoreRequestModel
import com.renrorel.coterie.model.CreateSubjectRequestModel
import com.renrorel.coterie.model.FixSubjectRequestModel
import com.renrorel.coterie.model.PunchNoteRequestModel
import com.renrorel.coterie.model.PunchRequestModel
import com.renrorel.coterie.model.RemarkModel
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.PunchApi
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.editor.UploadPunchNoteObject
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Response

object SpaceActivityRequest {

    private val spaceActivityApi = RetrofitFactory
        .createClient(AppEnvironment.baseUrl())
        .create(PunchApi::class.java)

    /**
     * 根据 identifier 和 activity_id 获取打卡详情
     */
    fun fetchActivity(identifier: String, activity_id:String?=null): Observable<Response<SpaceActivity>> {
        return spaceActivityApi.getSpaceActivity(identifier, activity_id)
    }

    /**
     * 根据 date 获取指定的活动详情，subjectDate 为空时不传该参数
     */
    fun fetchActivityByDate(
        identifier: String,
        activityId: String,
        subjectDate: String? = null
    ): Observable<Response<SpaceActivity>> {
        val params = hashMapOf<String, String>()
        // Both null and an empty string leave the map empty, so subject_date is sent only for a
        // non-empty date. For example, "" gives an empty map, unlike updateSubject, which forwards
        // any non-null date.
        if (subjectDate?.isNotEmpty() == true) {
            params["subject_date"] = subjectDate
        }
        return spaceActivityApi.getActivity(identifier, activityId, params)

    }

    /**
     * 获取指定日期的 Punch 主题
     */
    fun fetchSubject(
        identifier: String,
        activity_id: String,
        subjectDate: String
    ): Observable<Response<Subject>> {
        // The service takes activity_id before identifier, the reverse of this method's parameter
        // order.
        return spaceActivityApi.getSubjectByDate(activity_id, identifier, subjectDate)
    }

    /**
     * 获取指定日期的 subject 详情
     * @param hasAttachment 是否需要编辑状态
     * @param subjectDate 时间
     */
    fun updateSubject(
        identifier: String,
        activityId: String,
        subjectId: String,
        hasAttachment: Boolean = false,
        subjectDate: String? = null
    ): Observable<Response<Subject>> {
        // identifier goes into this map rather than the path. Example: hasAttachment true with
        // subjectDate "d" yields identifier, attachment_url="1", action="edit" and
        // subject_date="d"; the defaults yield only identifier and attachment_url="0".
        val params = hashMapOf<String, String>()
        params["identifier"] = identifier
        if (hasAttachment) {
            params["attachment_url"] = "1"
            params["action"] = "edit"
        } else {
            params["attachment_url"] = "0"
        }
        subjectDate?.let {
            params["subject_date"] = it
        }
        return spaceActivityApi.getSubjectDetail(activityId, subjectId, params)
    }

    /**
     * Fetches the same date-keyed subject as fetchSubject, with the same swapped argument order,
     * but through getSubjectSaveFlag and as an untyped Gson JsonObject.
     */
    fun fetchSubjectJson(
        identifier: String,
        activity_id: String,
        subjectDate: String
    ): Observable<Response<JsonObject>> {
        return spaceActivityApi.getSubjectSaveFlag(activity_id, identifier, subjectDate)
    }

    /**
     * Sends the edited subject as the request body, addressed by activity and subject id; unlike
     * the surrounding calls, it takes no identifier.
     */
    fun fixSubject(
        activity_id: String,
        subjectId: String,
        fixThemeRequestModel: FixSubjectRequestModel
    ): Observable<Response<BaseResponse>> {
        return spaceActivityApi.updateSubject(activity_id, subjectId, fixThemeRequestModel)
    }

    fun createSubject(
        activity_id: String,
        createSubjectModel: CreateSubjectRequestModel
    ): Observable<Response<BaseResponse>> {
        return spaceActivityApi.createSubject(activity_id, createSubjectModel)
    }

    /**
     * 添加短评
     */
    fun addPunchScore(
        identifier: String,
        addPunchScoreRequestModel: AddPunchScoreRequestModel
    ): Observable<Response<RemarkModel>> {
        return spaceActivityApi.addRemark(identifier, addPunchScoreRequestModel)
    }

    /**
     * 追加短评
     */
    fun changePunchScore(
        identifier: String,
        model: ChangePunchScoreRequestModel
    ): Observable<Response<RemarkModel>> {
        // The remark's own id from the model is used as the path id, and the whole model is also
        // sent as the body.
        return spaceActivityApi.updateRemark(
            identifier,
            model.id,
            model
        )
    }

    /**
     * 打卡
     */
    fun uploadPunchNote(
        identifier: String,
        activityId: String,
        obj: UploadPunchNoteObject
    ): Observable<Response<Topic>> {
        return spaceActivityApi.uploadCheckInNote(identifier, activityId, obj)
    }

    /**
     * 更新打卡日记
     */
    fun updatePunchNote(
        activityId: String,
        model: PunchNoteRequestModel
    ): Observable<Response<Topic>> {
        // The space identifier comes from the model rather than from a parameter, and a null model
        // id becomes an empty string before it reaches the path.
        return spaceActivityApi.updateCheckInNote(
            model.identifier,
            activityId,
            model.id.orEmpty(),
            model
        )
    }


    /**
     * 获取打卡主题详情
     */
    fun getPunch(
        identifier: String,
        id: String
    ): Observable<Response<PunchRequestModel>> {
        return spaceActivityApi.getActivitySettings(identifier, id)

    }

    /**
     * 将打卡置顶到首页
     */
    fun setShowInHome(
        identifier: String,
        id: String,
        showInHome: Boolean
    ): Observable<Response<PunchRequestModel>> {
        // The body is built by hand as JSON holding a single boolean; for example, showInHome
        // false gives {"showInHome":false}, sent with this utf-8 JSON media type.
        val JSON = MediaType.parse("application/json; charset=utf-8")

        val mJsonObject = JsonObject().apply {
            addProperty("showInHome", showInHome)
        }

        return spaceActivityApi.showInHome(
            identifier,
            id,
            RequestBody.create(JSON, mJsonObject.toString())
        )
    }
}
