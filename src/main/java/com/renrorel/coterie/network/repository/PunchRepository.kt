/*
 * Wraps calls on the injected PunchApi into RxJava Observables. These calls cover punch-card
 * activities, subjects, notes, rankings and calendars. Each method turns its arguments into a
 * string query map or a JSON request body and calls one PunchApi endpoint. Every method except
 * fetchSubjectResponse then chains handle() and composes resultTransformer. Most pass identifier
 * to resultTransformer, but the topic, calendar, attachment and record lookups from fetchTopicInfo
 * onward pass nothing. No state is kept between calls apart from the lazily resolved API, so the
 * methods can be called in any order.
 */
package com.renrorel.coterie.network.repository

import com.google.gson.JsonObject as m
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.request.PunchCalendarInfoResponse
import com.renrorel.coterie.api.request.PunchCalendarResponse
import com.renrorel.coterie.api.request.PuncherCalendarUserResponse
import com.renrorel.coterie.api.response.RankListResponse
import com.renrorel.coterie.api.response.RuleDetail
import com.renrorel.coterie.api.response.SubjectNoteResponse
import com.renrorel.coterie.api.response.ThemeListResponse
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.PunchRequestModel
import com.renrorel.coterie.model.RemarkModel
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.SubjectSort
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.handle
import com.renrorel.coterie.network.resultTransformer
import com.renrorel.coterie.network.service.PunchApi
import com.renrorel.coterie.network.api.jsonToRequestBody
import com.renrorel.coterie.network.api.jsonToRequestBodyWith
import com.renrorel.coterie.ui.base.BaseResponse
import io.reactivex.Observable as r
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance
import retrofit2.Response as q

/**
 * Has only a no-argument constructor; its one dependency comes from the Kodein container found
 * through MyApp.instance.
 */
class PunchRepository : KodeinAware {
    override val kodein: Kodein by closestKodein(MyApp.instance)

    /**
     * Resolved through Kodein's lazy instance() delegate on first use, so a missing PunchApi
     * binding shows up at the first request rather than at construction.
     */
    private val punchApi: PunchApi by instance()

    fun fetchSpaceActivity(identifier: String, activityId: String, subjectDate: String? = null): r<SpaceActivity> {
        val params = hashMapOf<String, String>()
        // isNullOrEmpty makes both null and an empty string leave subject_date out of the query,
        // which the !! below relies on; a whitespace-only string is still sent.
        if (subjectDate.isNullOrEmpty().not()) {
            params["subject_date"] = subjectDate!!
        }

        return punchApi.getActivity(identifier, activityId, params).handle()
                .compose(resultTransformer(identifier))
    }

    fun updatePunchTimeRange(identifier: String,
                             id: String,
                             dayStart: String,
                             dayEnd: String,
                             dakaTimeType: String): r<BaseResponse> {
        // The three values go into the body as JSON strings under camelCase keys, with no checking
        // or conversion here.
        return punchApi.setDakaTime(identifier, id, jsonToRequestBody(m().apply {
            addProperty("dayStart", dayStart)
            addProperty("dayEnd", dayEnd)
            addProperty("dakaTimeType", dakaTimeType)
        })).handle().compose(resultTransformer(identifier))
    }

    fun updateFillSettings(identifier: String,
                           id: String,
                           allowFill: String,
                           fillType: String): r<BaseResponse> {
        return punchApi.setFillSettings(identifier, id, jsonToRequestBody(m().apply {
            addProperty("allowFill", allowFill)
            addProperty("fillType", fillType)
        })).handle().compose(resultTransformer(identifier))
    }

    fun updateAllowMulti(identifier: String,
                         id: String,
                         allowMulti: String): r<BaseResponse> {
        return punchApi.setMultiSettings(identifier, id, jsonToRequestBody(m().apply {
            addProperty("allowMulti", allowMulti)
        })).handle().compose(resultTransformer(identifier))
    }

    fun updateNoteRules(identifier: String,
                        id: String,
                        noteRuleWord: String,
                        noteRuleImage: String,
                        noteRuleAudio: String,
                        noteRuleVideo: String,
                        requiredNote: String): r<BaseResponse> {
        return punchApi.setNoteSettings(identifier, id, jsonToRequestBody(m().apply {
            addProperty("noteRuleWord", noteRuleWord)
            addProperty("noteRuleImage", noteRuleImage)
            addProperty("noteRuleAudio", noteRuleAudio)
            addProperty("noteRuleVideo", noteRuleVideo)
            addProperty("requiredNote", requiredNote)
        })).handle().compose(resultTransformer(identifier))
    }

    fun updateAutoTopic(identifier: String,
                        id: String,
                        autoTopic: String): r<BaseResponse> {
        return punchApi.setAutoTopic(identifier, id, jsonToRequestBody(m().apply {
            addProperty("autoTopic", autoTopic)
        })).handle().compose(resultTransformer(identifier))
    }

    /**
     * Calls the finishActivity endpoint and delivers the result typed as a Topic.
     */
    fun fetchTopic(identifier: String, id: String): r<Topic> {
        return punchApi.finishActivity(identifier, id).handle()
                .compose(resultTransformer(identifier))
    }

    /**
     * Calls the restartActivity endpoint; the caller gets back only a BaseResponse.
     */
    fun deleteTopic(identifier: String, id: String): r<BaseResponse> {
        return punchApi.restartActivity(identifier, id).handle()
                .compose(resultTransformer(identifier))
    }

    fun updateDetails(identifier: String,
                      id: String,
                      title: String?,
                      ownerJoin: String?,
                      description: String?): r<BaseResponse> {
        // Each field is added only when non-null, so a null argument leaves that setting out of
        // the body; with all three null the body is an empty JSON object.
        return punchApi.setSettings(identifier, id, jsonToRequestBody(m().apply {
            title?.let { addProperty("title", it) }
            ownerJoin?.let { addProperty("ownerJoin", it) }
            description?.let { addProperty("description", it) }
        })).handle().compose(resultTransformer(identifier))
    }

    fun updateNotice(identifier: String,
                     id: String,
                     notice: String,
                     noticeTime: String): r<BaseResponse> {
        return punchApi.setNoticeSettings(identifier, id, jsonToRequestBody(m().apply {
            addProperty("notice", notice)
            addProperty("noticeTime", noticeTime)
        })).handle().compose(resultTransformer(identifier))
    }

    fun updateExpiry(identifier: String,
                     id: String,
                     expiryEnd: String,
                     expiryType: String): r<BaseResponse> {
        return punchApi.setSettingExpiry(identifier, id, jsonToRequestBody(m().apply {
            addProperty("expiryEnd", expiryEnd)
            addProperty("expiryType", expiryType)
        })).handle().compose(resultTransformer(identifier))
    }

    fun submitPunch(identifier: String, punchRequest: PunchRequestModel)
            : r<SpaceActivity> {
        return punchApi.createActivity(identifier, punchRequest).handle()
                .compose(resultTransformer(identifier))
    }

    fun fetchThemeList(identifier: String, activityId: String, subjectStatus: String,
                       likeWord: String? = null,
                       pageNumber: String): r<ThemeListResponse> {
        // A null likeWord becomes an empty string, so like_word is always in the query; for
        // example, likeWord null and pageNumber "2" send like_word= and pageNumber=2. getSubjects
        // takes activityId before identifier.
        val map = mapOf("like_word" to (likeWord ?: ""), "pageNumber" to pageNumber)
        return punchApi.getSubjects(activityId, identifier, subjectStatus, map).handle()
                .compose(resultTransformer(identifier))
    }

    fun fetchRemark(identifier: String, remarkId: String): r<RemarkModel> {
        // Uses the lambda form of jsonToRequestBodyWith on a fresh object, carrying identifier and
        // the remark id in the body. The deleteRemark endpoint's answer is typed as a RemarkModel.
        return punchApi.deleteRemark(jsonToRequestBodyWith(m()) {
            addProperty("identifier", identifier)
            addProperty("id", remarkId)
        }).handle()
                .compose(resultTransformer(identifier))
    }

    fun deleteSubjectRecord(identifier: String, activityId: String, id: String): r<Void> {
        // identifier, activity_id and id all travel in the JSON body, and the result is typed as
        // Void.
        return punchApi.deleteSubjectEndpoint(jsonToRequestBody(m().apply {
            addProperty("identifier", identifier)
            addProperty("activity_id", activityId)
            addProperty("id", id)
        })).handle().compose(resultTransformer(identifier))
    }

    fun fetchRankList(identifier: String, activity_id: String, type: String, pageNumber: String): r<RankListResponse> {
        // Only pageNumber goes in the query map; activity_id and type are separate arguments of
        // getScoreRank.
        return punchApi.getScoreRank(identifier, activity_id, type, mapOf("pageNumber" to pageNumber)).handle()
                .compose(resultTransformer(identifier))
    }

    fun fetchRuleDetail(identifier: String, activity_id: String): r<RuleDetail> {
        // identifier travels inside the query map here and is also handed to resultTransformer.
        return punchApi.getActivityRules(mapOf("identifier" to identifier, "activityId" to activity_id)).handle()
                .compose(resultTransformer(identifier))
    }

    fun deleteNote(identifier: String, activityId: String, noteId: String): r<BaseResponse> {
        return punchApi.deletePushCard(jsonToRequestBodyWith(m()) {
            addProperty("identifier", identifier)
            addProperty("activity_id", activityId)
            addProperty("id", noteId)
        }).handle().compose(resultTransformer(identifier))
    }

    fun fetchSubject(identifier: String,
                     activityId: String, subjectId: String,
                     withAttachment: Boolean, subjectDate: String? = null): r<Subject> {
        // withAttachment true gives attachment_url=1 plus action=edit; false gives
        // attachment_url=0 and no action key.
        val map = hashMapOf<String, String>().apply {
            put("identifier", identifier)
            if (withAttachment) {
                put("attachment_url", "1")
                put("action", "edit")
            } else {
                put("attachment_url", "0")
            }

            // Unlike fetchSpaceActivity, only null is skipped here, so an empty subjectDate is
            // still sent as subject_date=.
            subjectDate?.let { put("subject_date", it) }
        }

        // This is the only call that passes a second argument, true, to resultTransformer.
        return punchApi.getSubjectDetail(activityId, subjectId, map).handle()
                .compose(resultTransformer(identifier, true))
    }

    /**
     * Returns the endpoint's Observable unchanged, without handle() or resultTransformer, so
     * status and body checks fall to the caller.
     */
    fun fetchSubjectResponse(identifier: String, activity_id: String, subjectDate: String): r<q<Subject>> =
            punchApi.getSubjectByDate(activity_id, identifier, subjectDate)

    fun deleteSubject(identifier: String, activityId: String, subjectId: String): r<Void> {
        return punchApi.deleteSubject(jsonToRequestBody(m().apply {
            addProperty("identifier", identifier)
            addProperty("activity_id", activityId)
            addProperty("id", subjectId)
        })).handle().compose(resultTransformer(identifier))
    }

    fun fetchSubjectNotes(identifier: String,
                          activity_id: String,
                          user_id: String?,
                          month: String? = null,
                          include_me: Boolean = false,
                          sort: SubjectSort? = null,
                          page: Int): r<SubjectNoteResponse> {
        // user_id is omitted when null, and page is always sent as its decimal text; for example,
        // page 3 gives page=3.
        val params = hashMapOf<String, String>().apply {
            put("activity_id", activity_id)
            user_id?.let { put("user_id", it) }
            put("page", "$page")
            // isNullOrBlank skips null, empty and whitespace-only months, and a kept value is sent
            // under the key time.
            if (month.isNullOrBlank().not()) {
                put("time", month!!)
            }
            // The enum constant's name is sent, so renaming a SubjectSort constant changes the
            // query value.
            sort?.let { put("sort", it.name) }
            // include_me appears only when true, as the string true; false is expressed by leaving
            // the key out.
            if (include_me) {
                put("include_me", include_me.toString())
            }
        }
        return punchApi.getCheckInRecords(identifier, params).handle()
                .compose(resultTransformer(identifier))
    }

    fun fetchTopicInfo(identifier: String, id: String): r<Topic> {
        // Calls highlightCheckInNote and delivers its result as a Topic, composing
        // resultTransformer without the identifier.
        return punchApi.highlightCheckInNote(identifier, id).handle()
                .compose(resultTransformer())
    }

    fun fetchTopicSummary(identifier: String, id: String): r<Topic> {
        // Calls the removeHighlight endpoint and also maps its result to a Topic.
        return punchApi.removeHighlight(identifier, id).handle()
                .compose(resultTransformer())
    }

    fun fetchPunchCalendarInfo(identifier: String, activity_id: String, user_id: String): r<PunchCalendarInfoResponse> {
        // Both activity_id and user_id are always sent; neither is checked for empty values here.
        return punchApi.getCheckInCount(identifier, mapOf("activity_id" to activity_id,
                "user_id" to user_id)).handle()
                .compose(resultTransformer())
    }

    fun fetchPuncherUsers(identifier: String, id: String,
                          sort: Int, pageNumber: Int, keyword: String? = null):
            r<PuncherCalendarUserResponse> {

        val params = hashMapOf<String, String>().apply {
            put("activity_id", id)
            // Only 0 selects count ordering; any other value, such as 1 or -1, selects enterTime.
            put("sort", if (sort == 0) "count" else "enterTime")
            put("pageNumber", "$pageNumber")
            // Page size is fixed at 10, so pageNumber 2 requests the second block of ten users.
            put("pageSize", "10")
            // A null or blank keyword leaves nickname out, so no name filter is applied.
            if (keyword.isNullOrBlank().not()) {
                put("nickname", keyword!!)
            }
        }
        return punchApi.getUserCheckInRecords(identifier, params).handle()
                .compose(resultTransformer())
    }

    fun fetchAttachment(identifier: String, activityId: String, subjectID: String, fileId: String): r<AttachmentFile> {
        // identifier and activity_id go in the query, while subjectID and fileId are passed as
        // separate arguments to getAttachment.
        val params = hashMapOf<String, String>().apply {
            put("identifier", identifier)
            put("activity_id", activityId)
        }
        return punchApi.getAttachment(subjectID, fileId, params).handle()
                .compose(resultTransformer())
    }

    fun fetchPunchCalendar(identifier: String,
                           time: String, activityId: String, userId: String): r<PunchCalendarResponse> {
        // All three keys are always present, and time, activityId and userId are sent exactly as
        // given.
        val params = hashMapOf<String, String>().apply {
            put("activity_id", activityId)
            put("time", time)
            put("user_id", userId)
        }
        return punchApi.getMonthCheckInRecords(identifier, params).handle()
                .compose(resultTransformer())
    }

    fun fetchPunchRecords(identifier: String,
                          id: String, time: String?): r<PunchCalendarResponse> {
        val params = hashMapOf<String, String>().apply {
            put("activity_id", id)
            // time is optional; when it is null, only activity_id is sent to
            // getSurplusCheckInCount.
            time?.let { put("time", it) }
        }
        return punchApi.getSurplusCheckInCount(identifier, params).handle()
                .compose(resultTransformer())
    }
}
