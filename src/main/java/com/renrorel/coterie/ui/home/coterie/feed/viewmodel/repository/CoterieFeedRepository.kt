/*
 * Builds the network requests for a space (called a coterie here): its details, membership, join
 * applications, settings and link parsing, each returned as an RxJava Observable. Each method
 * packs its inputs as path arguments, a query map or a Gson JsonObject body turned into a request
 * body by jsonToRequestBody or jsonToRequestBodyWith. It hands the resulting CoterieApi call to
 * RequestHelper.compute and composes RequestHelper.applyIfNeeded onto it, passing the space
 * identifier when the call belongs to one space. The only state the methods share is the injected
 * CoterieApi, so they carry no ordering requirement among themselves.
 */
package com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.http.UrlParseResponse
import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.CategoriesResponse
import com.renrorel.coterie.api.response.CheckCodeResponse
import com.renrorel.coterie.api.response.CoterieColorResponse
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.api.response.JoinSpaceResponse
import com.renrorel.coterie.api.response.ReJoinPaySpaceResponse
import com.renrorel.coterie.api.response.ReplyMessage
import com.renrorel.coterie.api.response.ReplyMessagesResponse
import com.renrorel.coterie.api.response.ReportResponse
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.UserId
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.service.CoterieApi
import com.renrorel.coterie.network.api.jsonToRequestBody
import com.renrorel.coterie.network.api.jsonToRequestBodyWith
import com.renrorel.coterie.network.service.string2RequestBody as stringToRequestBody
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.Config
import com.renrorel.coterie.utils.LogUtils
import io.reactivex.Observable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * Holds no per-request state, so one instance can serve any number of calls; its only dependency
 * comes from the Kodein container.
 */
class CoterieFeedRepository : KodeinAware {

    /**
     * The container is found from the application instance, so MyApp.instance must already be set
     * before the API field below is first read.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance)

    /**
     * Kodein's instance() delegate resolves lazily, so the CoterieApi binding is looked up on
     * first use rather than at construction.
     */
    private val coterieApi: CoterieApi by instance()

    /**
     * Loads a space by its identifier alone; getCoterieDetailFrom is the variant that also reports
     * whether the space was opened from the recommended list.
     */
    fun getCoterieDetail(identifier: String): Observable<CoterieDetailResponse> =
            RequestHelper
                    .compute(coterieApi.enterSpaceById(identifier))
                    .compose(RequestHelper.applyIfNeeded(identifier))

    /**
     * Sends the flag as a number and the reason as an empty string, so callers choose the report
     * category only through flag.
     */
    fun reportCoterie(identifier: String, flag: Int): Observable<ReportResponse> {
        val map = JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("flag", flag)
            addProperty("reason", "")
        }

        return RequestHelper
                .compute(coterieApi.reportSpace(map.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier, true))
    }

    /**
     * The body carries exactly one property, named by the caller, so key must be a field name the
     * server accepts; for example key "muted" with true sends {"muted": true}.
     */
    fun updateFlag(identifier: String, key: String, toValue: Boolean): Observable<Void> {
        val map = JsonObject().apply {
            addProperty(key, toValue)
        }
        return RequestHelper
                .compute(coterieApi.setBoolOption(identifier, map.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /**
     * Looks up members by passing the UserId straight to coterieApi.addCoAdmins as a path or query
     * argument, scoped to the space identifier.
     */
    fun getMemberByUserId(identifier: String, userId: UserId): Observable<AllUserResponse> {
        return RequestHelper
                .compute(coterieApi.addCoAdmins(identifier, userId))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /**
     * Sends the space identifier together with the member id as "id" in one JSON body to
     * coterieApi.deleteCoAdmin.
     */
    fun blockMember(identifier: String, userId: String): Observable<Void> {
        return RequestHelper
                .compute(coterieApi.deleteCoAdmin(JsonObject().jsonToRequestBodyWith {
                    addProperty("identifier", identifier)
                    addProperty("id", userId)
                }))
                .compose(RequestHelper.applyIfNeeded(identifier, true))
    }

    /**
     * Apply operations that name only an application id pass no identifier to applyIfNeeded; those
     * returning Void pass allowEmpty = true.
     */
    fun approveApply(applyId: String): Observable<Void> {
        return RequestHelper
                .compute(coterieApi.approveJoinRequest(applyId))
                .compose(RequestHelper.applyIfNeeded(allowEmpty = true))
    }

    fun rejectApply(applyId: String): Observable<Void> {
        return RequestHelper
                .compute(coterieApi.rejectApply(JsonObject().jsonToRequestBodyWith {
                    addProperty("applyId", applyId)
                }))
                .compose(RequestHelper.applyIfNeeded(allowEmpty = true))
    }

    /**
     * getApply and getApplyByMember both return one Apply, the first by application id, the second
     * by space plus member id.
     */
    fun getApply(applyId: String): Observable<Apply> {
        return RequestHelper
                .compute(coterieApi.getApplyInfo(applyId))
                .compose(RequestHelper.applyIfNeeded())
    }

    fun getApplyByMember(identifier: String, memberId: String): Observable<Apply> {
        return RequestHelper
                .compute(coterieApi.getMemberApply(identifier, memberId))
                .compose(RequestHelper.applyIfNeeded())
    }

    /**
     * The id is passed through unchanged to getApplyReplyList; replyToApply adds entries to the
     * same thread.
     */
    fun getReplyMessages(id: String): Observable<ReplyMessagesResponse> {
        return RequestHelper
                .compute(coterieApi.getApplyReplyList(id))
                .compose(RequestHelper.applyIfNeeded())
    }

    fun cancelApply(applyId: String): Observable<Void> {
        return RequestHelper
                .compute(coterieApi.ignoreApply(JsonObject().jsonToRequestBodyWith {
                    addProperty("applyId", applyId)
                }))
                .compose(RequestHelper.applyIfNeeded(allowEmpty = true))
    }

    /**
     * The application id goes in the body under "id", not "applyId" as in rejectApply and
     * cancelApply.
     */
    fun replyToApply(applyId: String, content: String): Observable<ReplyMessage> {
        val json = JsonObject().apply {
            addProperty("id", applyId)
            addProperty("content", content)
        }
        return RequestHelper
                .compute(coterieApi.getApplyReplies(json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded())
    }

    /**
     * Like replyToApply, the application id is sent under the key "id".
     */
    fun deleteApply(applyId: String): Observable<Void> {
        return RequestHelper
                .compute(coterieApi.deleteJoinRequest(JsonObject().jsonToRequestBodyWith {
                    addProperty("id", applyId)
                }))
                .compose(RequestHelper.applyIfNeeded(allowEmpty = true))
    }

    /**
     * Passes all three ids as separate arguments to getApplyHistory, and no body is built.
     */
    fun joinSpace(identifier: String, userId: String, applyId: String): Observable<JoinSpaceResponse> {
        return RequestHelper
                .compute(coterieApi.getApplyHistory(identifier, userId, applyId))
                .compose(RequestHelper.applyIfNeeded())
    }

    /**
     * The page number is sent as a string with a fixed page size of "20"; page 3 becomes page "3",
     * per page "20".
     */
    fun getSpacesPage(identifier: String, page: Int): Observable<JoinSpaceResponse> {
        return RequestHelper
                .compute(
                        coterieApi.getApplies(identifier, page.toString(), "20")
                )
                .compose(RequestHelper.applyIfNeeded())
    }

    /**
     * Uses the same fixed page size of "20" as getSpacesPage but is not scoped to any space.
     */
    fun getRecommendedSpaces(page: Int): Observable<JoinSpaceResponse> {
        return RequestHelper
                .compute(
                        coterieApi.getJoinRequests(page.toString(), "20")
                )
                .compose(RequestHelper.applyIfNeeded())
    }

    fun getCoterieColors(): Observable<CoterieColorResponse> {
        return RequestHelper
                .compute(coterieApi.getAllThemes())
                .compose(RequestHelper.applyIfNeeded())
    }

    /**
     * The code is sent under the snake_case key "invitation_code" in a JSON body.
     */
    fun checkInvitationCode(inviteCode: String): Observable<CheckCodeResponse> {
        val map = JsonObject().apply {
            addProperty("invitation_code", inviteCode)
        }
        return RequestHelper
                .compute(
                        coterieApi.checkInvitationCodes(map.jsonToRequestBody())
                )
                .compose(RequestHelper.applyIfNeeded())
    }

    fun getCategories(): Observable<CategoriesResponse> {
        return RequestHelper
                .compute(coterieApi.getCategories())
                .compose(RequestHelper.applyIfNeeded())
    }

    /**
     * Builds an optional body: with fromRecommendedList false and inviterId null the body is an
     * empty JSON object {}.
     */
    fun getJoinInfo(identifier: String, fromRecommendedList: Boolean, inviterId: String?): Observable<UserInfo> {
        val json = JsonObject()
        if (fromRecommendedList) {
            // The literal "recommented_list" is sent exactly as written; getCoterieDetailFrom and
            // the invite methods use the same value, so changing the spelling here alone would
            // make them disagree.
            json.addProperty("from", "recommented_list")
        }
        // A null inviter leaves the key out entirely instead of sending a JSON null.
        inviterId?.let {
            json.addProperty("inviter_id", it)
        }
        return RequestHelper
                .compute(coterieApi.freeJoinSpace(identifier, json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /**
     * Takes only the identifier; no body is built.
     */
    fun reJoinPaySpace(identifier: String): Observable<ReJoinPaySpaceResponse> {
        return RequestHelper
                .compute(coterieApi.rejoinSpace(identifier))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /**
     * Always sends identifier and content, then adds "from" and "inviter_id" under the same
     * conditions as getJoinInfo; the second argument to applyIfNeeded is true here.
     */
    fun inviteMember(identifier: String, content: String, fromRecommendedList: Boolean, inviterId: String?): Observable<Void> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("content", content)

        if (fromRecommendedList) {
            json.addProperty("from", "recommented_list")
        }
        inviterId?.let {
            json.addProperty("inviter_id", it)
        }
        return RequestHelper
                .compute(coterieApi.addApplyJoin(json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier, true))
    }

    /**
     * Builds the same body and calls the same addApplyJoin endpoint as inviteMember, so the two
     * currently send identical requests.
     */
    fun inviteMemberByMessage(identifier: String, content: String, fromRecommendedList: Boolean, inviterId: String?): Observable<Void> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("content", content)

        if (fromRecommendedList) {
            json.addProperty("from", "recommented_list")
        }
        inviterId?.let {
            json.addProperty("inviter_id", it)
        }

        return RequestHelper
                .compute(coterieApi.addApplyJoin(json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier, true))
    }

    /**
     * Passes "recommented_list" or null as the second argument to enterSpace, chosen by the flag.
     */
    fun getCoterieDetailFrom(identifier: String, fromRecommendedList: Boolean): Observable<CoterieDetailResponse> {
        return RequestHelper
                .compute(coterieApi.enterSpace(identifier, if (fromRecommendedList) "recommented_list" else null))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /**
     * Sends only the identifier, in a body built with jsonToRequestBodyWith.
     */
    fun quitCoterie(identifier: String): Observable<Void> {
        return RequestHelper
                .compute(coterieApi.existSpace(JsonObject().jsonToRequestBodyWith {
                    addProperty("identifier", identifier)
                }))
                .compose(RequestHelper.applyIfNeeded(identifier, true))
    }

    fun getSpaceList(): Observable<SpaceListResponse> {
        return RequestHelper
                .compute(coterieApi.getRecommendedSpaces())
                .compose(RequestHelper.applyIfNeeded())
    }

    /**
     * The id list is wrapped in UserId and serialized with the shared Config.GSON instance, then
     * converted with stringToRequestBody instead of the JsonObject helpers used elsewhere.
     */
    fun getUsersByIds(identifier: String, ids: List<String>): Observable<AllUserResponse> {
        return RequestHelper
                .compute(
                        coterieApi.setCoAdmins(
                                identifier,
                                Config.GSON.toJson(UserId(ids)).stringToRequestBody()
                        )
                )
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /**
     * Builds a nested body: identifier and join_mode at the top, a join_fee object holding amount,
     * mode and refund, and an optional question object wrapping its text as "content".
     */
    fun applyJoinWithFee(identifier: String, mode: String, amount: String?, feeMode: String?, refund: String, question: String?): Observable<Void> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("join_mode", mode)

        val fee = JsonObject()
        // Gson's addProperty stores a null String as JsonNull, so a null amount or feeMode still
        // puts the key into join_fee instead of leaving it out.
        fee.addProperty("amount", amount)
        fee.addProperty("mode", feeMode)
        fee.addProperty("refund", refund)
        json.add("join_fee", fee)

        // Unlike amount and feeMode, a null question leaves the whole "question" key out.
        question?.let {
            val questionJson = JsonObject()
            questionJson.addProperty("content", question)
            json.add("question", questionJson)
        }

        return RequestHelper
                .compute(coterieApi.setJoinFee(identifier, json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /**
     * Only page is always sent; each nullable filter is added to the query map only when non-null,
     * so page 2 with everything else null sends just page=2.
     */
    fun searchMembers(identifier: String, page: Int, filter: String?, sort: String?, perPage: String?, tid: String?): Observable<AllUserResponse> {
        // A HashMap does not keep insertion order, so the order of query parameters is not fixed
        // by the order of the lines below.
        val params = HashMap<String, String>()
        params["page"] = page.toString()
        tid?.let {
            params["tid"] = it
        }
        filter?.let {
            params["filter"] = it
        }
        sort?.let {
            params["sort"] = it
        }
        perPage?.let {
            params["per_page"] = it
        }
        return RequestHelper
                .compute(coterieApi.getMembers(identifier, params))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    fun searchUsersByValue(identifier: String, page: Int, per_page: String?, value: String, tid: String?): Observable<AllUserResponse> {
        // page and value are always set; per_page and tid are added only when non-null.
        val params = HashMap<String, String>()
        params["page"] = page.toString()
        per_page?.let { params["per_page"] = it }
        params["value"] = value
        tid?.let {
            params["tid"] = it
        }

        return RequestHelper
                .compute(coterieApi.searchMembers(identifier, params))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /**
     * Sends the member as "member_id" to coterieApi.transferSpace, with the space identifier as a
     * separate argument.
     */
    fun removeMember(identifier: String, id: String): Observable<Void> {
        val json = JsonObject()
        json.addProperty("member_id", id)
        return RequestHelper
                .compute(coterieApi.transferSpace(identifier, json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier, true))
    }

    /**
     * Returns a Coterie model directly, unlike getCoterieDetail, which returns a
     * CoterieDetailResponse.
     */
    fun getCoterie(identifier: String): Observable<Coterie> {
        return RequestHelper
                .compute(coterieApi.getSpace(identifier))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /**
     * The same body shape as applyJoinWithFee without join_fee; a null question omits the
     * "question" key.
     */
    fun updateJoinMode(identifier: String, mode: String, question: String?): Observable<Void> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("join_mode", mode)
        question?.let {
            val questionJson = JsonObject()
            questionJson.addProperty("content", question)
            json.add("question", questionJson)
        }
        return RequestHelper
                .compute(coterieApi.setJoinMode(identifier, json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier, true))
    }

    /**
     * Returns the Coterie the server sends back from updateSpace.
     */
    fun updateCoterieName(identifier: String, name: String): Observable<Coterie> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("name", name)
        return RequestHelper
                .compute(coterieApi.updateSpace(identifier, json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /** Sets one field [key] of the space, as updateCoterieName sets its name. */
    fun updateSpaceInfo(identifier: String, key: String, value: String): Observable<Coterie> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty(key, value)
        return RequestHelper
                .compute(coterieApi.updateSpace(identifier, json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }

    /**
     * Sends the identifier only in the body, and passes true as the second argument to
     * applyIfNeeded.
     */
    fun deleteCoterie(identifier: String): Observable<Void> {
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        return RequestHelper
                .compute(coterieApi.destroySpace(json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier, true))
    }

    /**
     * Same body and applyIfNeeded arguments as deleteCoterie, but sent to
     * coterieApi.destroyAvatar.
     */
    fun leaveCoterie(identifier: String): Observable<Void> {
        return RequestHelper
                .compute(coterieApi.destroyAvatar(JsonObject().jsonToRequestBodyWith {
                    addProperty("identifier", identifier)
                }))
                .compose(RequestHelper.applyIfNeeded(identifier, true))
    }

    /**
     * Each nullable argument adds fields only when non-null, so with every argument null the body
     * sent to setBoolOption is {}.
     */
    fun updateSettings(identifier: String, confirmed: Boolean?, scope: String?, mustPinnedLabel: Boolean?, allowCustomLabel: Boolean?): Observable<Void> {
        val json = JsonObject()
        // Only nullness is tested, so confirmed = false still sends guide_confirmed "1".
        if (confirmed != null) json.addProperty("guide_confirmed", "1")
        val previewAll = scope
        if (previewAll != null) {
            // Maps the scope to two flags sent as strings: "all" gives preview_all "1", read "0";
            // "top10" gives preview_all "0", read "1"; any other value sets both to "0".
            when (previewAll) {
                "all" -> {
                    json.addProperty("preview_all", "1")
                    json.addProperty("read", "0")
                }
                "top10" -> {
                    json.addProperty("preview_all", "0")
                    json.addProperty("read", "1")
                }
                else -> {
                    json.addProperty("read", "0")
                    json.addProperty("preview_all", "0")
                }
            }
        }
        // Label options are sent as JSON booleans, while guide_confirmed, preview_all and read
        // above are sent as "0"/"1" strings.
        mustPinnedLabel?.let {
            json.addProperty("must_pinned_label", it)
        }

        allowCustomLabel?.let {
            json.addProperty("allow_custom_label", it)
        }

        return RequestHelper
                .compute(coterieApi.setBoolOption(identifier, json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier, true))
    }

    /**
     * Needs no space identifier, so applyIfNeeded gets no arguments in either branch.
     */
    fun parseLink(linkUrl: String): Observable<UrlParseResponse> {
        // Use the typed parse endpoint when a link type can be derived from the URL
        val type = LogUtils.getLinkType(linkUrl)
        // A null type sends the URL alone to parseUrl; any non-null type, even an empty string,
        // takes the typed branch.
        return if (type != null) {
            RequestHelper
                    .compute(coterieApi.parseUrlWithType(linkUrl, type))
                    .compose(RequestHelper.applyIfNeeded())
        } else {
            RequestHelper
                    .compute(coterieApi.parseUrl(linkUrl))
                    .compose(RequestHelper.applyIfNeeded())
        }
    }

    /**
     * Sends a single caller-named string property to coterieApi.createNoticeTopic; for example key
     * "notice" with "hi" sends {"notice": "hi"}.
     */
    fun updateSetting(identifier: String, key: String, value: String): Observable<Void> {
        val json = JsonObject()
        json.addProperty(key, value)
        return RequestHelper
                .compute(coterieApi.createNoticeTopic(identifier, json.jsonToRequestBody()))
                .compose(RequestHelper.applyIfNeeded(identifier))
    }
}
