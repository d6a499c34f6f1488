/*
 * Two paths lead to the server. The forwarders return whatever SpaceActivityRequest returns. The
 * JSON posts share a private lazily built proxy and two body builders. Each builder writes its
 * common fields into a fresh JsonObject and then runs the caller's block, so the block can add
 * keys such as punch_time or subjectDate, or replace a common key of the same name. activityDetail
 * builds a new client and a PunchApi proxy on every call instead of caching one.
 */
package com.renrorel.coterie.network.req

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrorel.coterie.model.AddPunchScoreRequestModel
import com.renrorel.coterie.model.ChangePunchScoreRequestModel
import com.renrorel.coterie.model.CreateSubjectRequestModel
import com.renrorel.coterie.model.FixSubjectRequestModel
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.PunchNoteRequestModel
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.PunchApi
import com.renrorel.coterie.network.service.json2RequestBody
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.editor.UploadPunchNoteObject
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Check-in (punch) calls of the editors. Most go through SpaceActivityRequest; notes and subjects
 * built from editor content are posted as JSON here.
 */
object PunchReq {

    /**
     * One shared Gson, used only for toJsonTree so that lists and arbitrary objects can nest
     * inside a JsonObject; a Gson instance can be shared across threads.
     */
    private val gson = Gson()

    /**
     * Built on first use from the base URL of that moment, and used only by the four JSON posts
     * below.
     */
    private val api: Api by lazy { RetrofitFactory.createClient(AppEnvironment.baseUrl()).create(Api::class.java) }

    interface Api {
        @POST("v2/{identifier}/activities/{activity_id}/check_in_notes")
        fun createNote(@Path("identifier") identifier: String, @Path("activity_id") activityId: String,
                       @Body body: RequestBody): Observable<Response<Topic>>

        /**
         * An update is also a POST, addressed by the note id in the last path segment.
         */
        @POST("v2/{identifier}/activities/{activity_id}/check_in_notes/{id}")
        fun updateNote(@Path("identifier") identifier: String, @Path("activity_id") activityId: String,
                       @Path("id") id: String, @Body body: RequestBody): Observable<Response<Topic>>

        /**
         * Subject routes carry no space identifier in the path; subjectBody puts it in the JSON
         * body instead.
         */
        @POST("v2/activities/{activity_id}/subjects")
        fun createSubject(@Path("activity_id") activityId: String, @Body body: RequestBody): Observable<Response<BaseResponse>>

        @POST("v2/activities/{activity_id}/subjects/{id}")
        fun updateSubject(@Path("activity_id") activityId: String, @Path("id") id: String,
                          @Body body: RequestBody): Observable<Response<BaseResponse>>
    }

    /**
     * partitionId defaults to null, and the null is passed on to fetchActivity unchanged.
     */
    fun requestActivity(identifier: String, partitionId: String? = null) = SpaceActivityRequest.fetchActivity(identifier, partitionId)

    // the check-in itself (fetchActivity asks for an area's ongoing one)
    fun activityDetail(identifier: String, activityId: String) =
        RetrofitFactory.createClient(AppEnvironment.baseUrl()).create(PunchApi::class.java).getActivity(identifier, activityId, HashMap())

    fun getSubjectByDate(identifier: String, activityId: String, date: String) =
        SpaceActivityRequest.fetchSubject(identifier, activityId, date)

    /** The save flag of the subject of [date]: a JSON object the editor reads as is. */
    fun getSubjectFlag(identifier: String, activityId: String, date: String) =
        SpaceActivityRequest.fetchSubjectJson(identifier, activityId, date)

    /**
     * Forwards to SpaceActivityRequest.updateSubject; hasAttachment is false unless the caller
     * sets it.
     */
    fun subjectDetail(identifier: String, activityId: String, subjectId: String, hasAttachment: Boolean = false) =
        SpaceActivityRequest.updateSubject(identifier, activityId, subjectId, hasAttachment)

    fun createSubject(activityId: String, model: CreateSubjectRequestModel) =
        SpaceActivityRequest.createSubject(activityId, model)

    fun fixSubject(activityId: String, subjectId: String, model: FixSubjectRequestModel) =
        SpaceActivityRequest.fixSubject(activityId, subjectId, model)

    /**
     * Overloaded: this form sends a request model. The three-argument form below posts an
     * UploadPunchNoteObject, and Kotlin picks between them by argument types.
     */
    fun addPunchScore(identifier: String, model: AddPunchScoreRequestModel) =
        SpaceActivityRequest.addPunchScore(identifier, model)

    /** Posts a scored check-in note. */
    fun addPunchScore(identifier: String, activityId: String, note: UploadPunchNoteObject) =
        SpaceActivityRequest.uploadPunchNote(identifier, activityId, note)

    fun changePunchScore(identifier: String, model: ChangePunchScoreRequestModel) =
        SpaceActivityRequest.changePunchScore(identifier, model)

    /**
     * Makes the same call as the three-argument addPunchScore, because both forward to
     * SpaceActivityRequest.uploadPunchNote.
     */
    fun uploadPunchNote(identifier: String, activityId: String, note: UploadPunchNoteObject) =
        SpaceActivityRequest.uploadPunchNote(identifier, activityId, note)

    /**
     * Takes no space identifier; the whole model is passed to SpaceActivityRequest.
     */
    fun updatePunchNote(activityId: String, model: PunchNoteRequestModel) =
        SpaceActivityRequest.updatePunchNote(activityId, model)

    fun setPunchShowInHome(identifier: String, activityId: String, showInHome: Boolean) =
        SpaceActivityRequest.setShowInHome(identifier, activityId, showInHome)

    /** Checks in with a new note: [time] in Unix seconds, [content] the note's HTML. */
    fun punch(identifier: String, activityId: String, time: String, content: String,
              labels: List<Label>, files: List<Any>): Observable<Response<Topic>> =
        api.createNote(identifier, activityId, noteBody(content, labels, files) { addProperty("punch_time", time) })

    /**
     * The empty block adds nothing, so an edit sends content, pinned_label_ids and attachments but
     * no punch_time. The order of id and activityId here is the reverse of Api.updateNote's, and
     * the call swaps them back.
     */
    fun editPunch(identifier: String, id: String, activityId: String, content: String,
                  labels: List<Label>, files: List<Any>): Observable<Response<Topic>> =
        api.updateNote(identifier, activityId, id, noteBody(content, labels, files) {})

    /**
     * The empty block leaves out subjectDate and subjectTitle, which only createSubjectAttachment
     * adds.
     */
    fun putSubjectAttachment(identifier: String, activityId: String, subjectId: String, html: String,
                             attachment: Any?): Observable<Response<BaseResponse>> =
        api.updateSubject(activityId, subjectId, subjectBody(identifier, html, attachment) {})

    /**
     * The subject is created under the activity's path. Its date and title are written after
     * identifier, body and attachment.
     */
    fun createSubjectAttachment(identifier: String, activityId: String, date: String, html: String,
                                attachment: Any?, title: String): Observable<Response<BaseResponse>> =
        api.createSubject(activityId, subjectBody(identifier, html, attachment) {
            // These keys are camelCase, unlike the snake_case keys of the note bodies, and the
            // server reads them as written.
            addProperty("subjectDate", date)
            addProperty("subjectTitle", title)
        })

    /**
     * Example: two labels and an empty files list give a pinned_label_ids array of the two ids in
     * list order and "attachments":[], then whatever the block adds.
     */
    private fun noteBody(content: String, labels: List<Label>, files: List<Any>, more: JsonObject.() -> Unit) =
        JsonObject().json2RequestBody {
            addProperty("content", content)
            // Only each label's id is sent; the other Label fields never leave the client.
            add("pinned_label_ids", gson.toJsonTree(labels.map { it.id }))
            add("attachments", gson.toJsonTree(files))
            // Runs last, so any key the block sets replaces the same key written above.
            more()
        }

    /**
     * Builds the shared subject body in the same order as noteBody: common fields first, then the
     * caller's block.
     */
    private fun subjectBody(identifier: String, html: String, attachment: Any?, more: JsonObject.() -> Unit) =
        JsonObject().json2RequestBody {
            addProperty("identifier", identifier)
            addProperty("body", html)
            // A null attachment becomes JsonNull through toJsonTree rather than being skipped at
            // this step.
            add("attachment", gson.toJsonTree(attachment))
            more()
        }
}
