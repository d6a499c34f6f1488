/*
 * Wraps chat-related IM API calls in RxJava subscriptions and publishes their outcomes to LiveData
 * fields that observers read. Each method builds a request, passes it through a RequestHelper
 * transformer (usually after prepare), subscribes, and returns the Disposable so the caller can
 * cancel it. Results go out through postValue, so callbacks may run on any thread. State shared
 * between calls is limited to loading, which both chat-list loads clear, retryCount, which
 * checkConversationStatus carries across its own rescheduled polls, and conditions.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.Identifier
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.RequestHelper.prepare
import com.renrorel.coterie.network.RequestHelper.transformer
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.req.ImRequests
import com.renrorel.coterie.ui.im.event.ApplyGroupChatVerifyRequest
import com.renrorel.coterie.ui.im.event.ChatID
import com.renrorel.coterie.ui.im.event.ChatInfo
import com.renrorel.coterie.ui.im.event.ChatInfoVos
import com.renrorel.coterie.ui.im.event.CompletionStatus
import com.renrorel.coterie.ui.im.event.Conditions
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.ui.im.event.SaveChat
import com.renrorel.coterie.ui.im.event.TransferChat
import com.renrorel.coterie.ui.im.event.UpdateChatMemberInfo
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.logd
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.Observable as r
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers as au
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody

class ChatRepository {

    /**
     * Filled by loadChatInfo from selectOpenChat; chatInfoVosAlt below is filled by
     * loadChatInfoAlt from selectMyChat.
     */
    val chatInfoVos = MutableLiveData<ChatInfoVos>()
    val chatInfoVosAlt = MutableLiveData<ChatInfoVos>()

    /**
     * Nothing in this class posts true; both chat-list loads post false on success and on error.
     */
    val loading = MutableLiveData<Boolean>()
    /**
     * On error only a ServerThrowable produces a toast with its message; any other error just
     * clears loading and leaves chatInfoVos unchanged.
     */
    fun loadChatInfo(identifier: String): Disposable? {
        return prepare(ImRequests.getImApi().selectOpenChat(Identifier(identifier)))
            .compose(transformer(local = true, silent = false)).subscribe(Consumer {
                loading.postValue(false)
                chatInfoVos.postValue(it)
            }, Consumer {
                loading.postValue(false)
                if (it is ServerThrowable) {
                    ToastUtils.show(it.error.error.message)
                }
            })
    }

    fun loadChatInfoAlt(identifier: String): Disposable? {
        return prepare(ImRequests.getImApi().selectMyChat(Identifier(identifier)))
            .compose(transformer(local = true, silent = false)).subscribe(Consumer {
                loading.postValue(false)
                chatInfoVosAlt.postValue(it)
            }, Consumer {
                loading.postValue(false)
                if (it is ServerThrowable) {
                    ToastUtils.show(it.error.error.message)
                }
            })
    }

    val chatInfo = MutableLiveData<ChatInfo>()
    /**
     * Sends an Identifier with tid set to id; errors are swallowed, so chatInfo keeps its previous
     * value on failure.
     */
    fun loadChatInfoByTid(identifier: String, id: String): Disposable? {
        return prepare(
            ImRequests.getImApi()
                .fetchChatInfo(Identifier(identifier).apply { tid = id })
        ).compose(RequestHelper.transformer())
            .subscribe(
                Consumer {
                    chatInfo.postValue(it)
                },
                Consumer {
                }
            )
    }


    val transferChatResult = MutableLiveData<Boolean>()
    val transferAcceptResult = MutableLiveData<Boolean>()
    val transferRejectResult = MutableLiveData<Boolean>()
    /**
     * True is posted for each emitted item and again on completion, so a successful single-item
     * response reaches observers as true twice; an error posts false once.
     */
    fun transferChat(transferChat: TransferChat): Disposable? {
        return prepare(ImRequests.getImApi().transferChat(transferChat))
            .compose(RequestHelper.transformer())
            .subscribe(Consumer {
                transferChatResult.postValue(true)
            }, Consumer {
                transferChatResult.postValue(false)
            }, Action {
                transferChatResult.postValue(true)
            })
    }

    /**
     * Same result pattern as transferChat, but accepting goes through dissolveChat and reports on
     * transferAcceptResult.
     */
    fun acceptTransfer(transferChat: TransferChat): Disposable? {
        return prepare(ImRequests.getImApi().dissolveChat(transferChat))
            .compose(RequestHelper.transformer())
            .subscribe(Consumer {
                transferAcceptResult.postValue(true)
            }, Consumer {
                transferAcceptResult.postValue(false)
            }, Action {
                transferAcceptResult.postValue(true)
            })
    }

    /**
     * Rejecting goes through exitChat and reports on transferRejectResult, with the same
     * true/false pattern.
     */
    fun rejectTransfer(transferChat: TransferChat): Disposable? {
        return prepare(ImRequests.getImApi().exitChat(transferChat))
            .compose(RequestHelper.transformer())
            .subscribe(Consumer {
                transferRejectResult.postValue(true)
            }, Consumer {
                transferRejectResult.postValue(false)
            }, Action {
                transferRejectResult.postValue(true)
            })
    }

    val savedChatId = MutableLiveData<ChatID>()
    /**
     * An error posts null after any toast, so observers of savedChatId must treat null as failure.
     */
    fun saveChat(saveChat: SaveChat): Disposable? {
        return prepare(ImRequests.getImApi().saveChat(saveChat))
            .compose(transformer(local = true, silent = false))
            .subscribe(Consumer {
                savedChatId.postValue(it)
            }, Consumer {
                if (it is ServerThrowable) {
                    ToastUtils.show(it.error.error.message)
                }
                savedChatId.postValue(null)
            })

    }

    /**
     * Counts polls made by checkConversationStatus; it is reset only when polling ends, and every
     * call shares it regardless of which chat it polls.
     */
    var retryCount = 0
    val statusErrorMessage = MutableLiveData<String>()
    /**
     * Example: starting at 0, calls made with counts 0 through 10 send real requests, so up to 11
     * requests go out; the call made at 11 builds a failing stream and shows a toast instead. The
     * returned Disposable covers only this call's subscription; each rescheduled call subscribes
     * anew and its Disposable is not returned.
     */
    fun checkConversationStatus(chatID: ChatID): Disposable {
        "saveChatSuccess and request conversation status $retryCount".logd()
        val completionStatus: r<CompletionStatus>
        // The check uses the value before the increment below, which is why counts 0 to 10 still
        // reach the server.
        if (retryCount > 10) {
            completionStatus =
                r.error(Throwable(getString(R.string.get_chat_status_fal)))
            ToastUtils.show(getString(R.string.get_chat_status_fal))
        } else {
            completionStatus = prepare(ImRequests.getImApi().fetchCompletionStatus(chatID))
                .compose(transformer())
        }
        // Incremented after the stream is chosen and before subscribing, so the error callback
        // below sees the raised value.
        retryCount += 1
        val subscribe = completionStatus.subscribe(Consumer { status ->
            if (status.status() == 0) {

                // not finished yet: poll again after one second
                GlobalScope.launch(au.Main) {
                    delay(1000)
                    checkConversationStatus(chatID)
                }

            } else {
                // Any status other than 0 ends polling: its message is posted and the counter
                // reset so a later poll starts from zero.
                statusErrorMessage.postValue(status.message())
                retryCount = 0
            }
        }, Consumer {
            // After a failure at count 11, the increment makes retryCount 12, so this branch posts
            // null and resets the counter. Failures at lower counts poll again after one second.
            if (retryCount > 10) {
                statusErrorMessage.postValue(null)
                retryCount = 0
            } else {
                GlobalScope.launch(au.Main) {
                    delay(1000)
                    checkConversationStatus(chatID)
                }
            }
        })
        return subscribe
    }

    /**
     * Stays null until loadConditions succeeds; a failed load keeps whatever value was there.
     */
    var conditions: Conditions? = null

    fun loadConditions(): Disposable? {
        return prepare(ImRequests.getImApi().fetchConditions())
            .compose(RequestHelper.transformer()).subscribe(Consumer {
                //请求条件
                conditions = it
            }, Consumer { })
    }

    val joinedChat = MutableLiveData<JoinChat>()
    val joinSucceeded = MutableLiveData<Boolean>()
    /**
     * Items are ignored; success is only signalled on completion, posting joinSucceeded true and
     * then the same JoinChat object that was sent. An error posts false and logs the message.
     */
    fun joinChat(joinChat: JoinChat): Disposable? {
        return prepare(ImRequests.getImApi().applyToJoinChat(joinChat))
            .compose(RequestHelper.transformer()).subscribe(Consumer { }, Consumer {
                joinSucceeded.postValue(false)
                "joinChat".logd("error message=${it.message}")
            }, Action {
                joinSucceeded.postValue(true)

                joinedChat.postValue(joinChat)
            })
    }

    val joinedChatInfo = MutableLiveData<ChatInfo>()
    /**
     * Errors are swallowed, leaving joinedChatInfo unchanged.
     */
    fun fetchJoinedChatInfo(joinChat: JoinChat): Disposable? {
        return prepare(ImRequests.getImApi().selectOneChat(joinChat))
            .compose(RequestHelper.transformer()).subscribe(Consumer {
                joinedChatInfo.postValue(it)
            }, Consumer { })
    }


    val memberCount = MutableLiveData<Int>()
    /**
     * The count posted is the size of the request's own memberIds (0 when that is null), not a
     * figure from the response, and it is posted only on completion.
     */
    fun loadMemberCount(joinChat: JoinChat): Disposable? {
        return prepare(ImRequests.getImApi().inviteMember(joinChat))
            .compose(RequestHelper.transformer()).subscribe(Consumer { }, Consumer { }, Action {
                memberCount.postValue(joinChat.memberIds()?.size ?: 0)
            })
    }

    /**
     * Every outcome is ignored; the caller can only cancel through the returned Disposable.
     */
    fun updateChatMemberInfo(updateChatMemberInfo: UpdateChatMemberInfo): Disposable? {
        return prepare(ImRequests.getImApi().editMemberInfo(updateChatMemberInfo))
            .compose(RequestHelper.transformer()).subscribe(Consumer { }, Consumer { }, Action { })
    }

    /**
     * Builds the JSON body by hand with three string properties and sends it through
     * fetchChatViewStatistics; the response and any error are ignored.
     */
    fun removeChatMember(identifier: String, tid: String, memberId: String): Disposable? {
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("tid", tid)
        json.addProperty("memberId", memberId)
        val requestBody = RequestBody.create(mediaType, json.toString())

        return prepare(ImRequests.getImApi().fetchChatViewStatistics(requestBody))
            .compose(RequestHelper.transformer()).subscribe(Consumer { }, Consumer { }, Action { })
    }

    //申请入群验证
    val applyVerifyRequest = MutableLiveData<ApplyGroupChatVerifyRequest>()
    /**
     * Unlike the other methods this skips prepare and applies defaultTransformer before
     * transformer. Success and completion each post the same request object, so observers can
     * receive it twice.
     */
    fun applyGroupChatVerify(identifier: String,chatAssistantId:String,apply_status: Int): Disposable? {
        val applyGroupChatVerifyRequest = ApplyGroupChatVerifyRequest(identifier,chatAssistantId,apply_status)
        return ImRequests.getImApi().applyGroupChatVerify(applyGroupChatVerifyRequest)
            .compose(RequestHelper.defaultTransformer())
            .compose(RequestHelper.transformer(local = true, silent = false))
            .subscribe(
                Consumer {
                    applyVerifyRequest.postValue(applyGroupChatVerifyRequest)
                },
                Consumer {
                    // The request object itself is changed before posting, so observers see
                    // apply_status 0 on error, and any earlier reference to this object sees the
                    // change too.
                    applyGroupChatVerifyRequest.apply_status = 0
                    applyVerifyRequest.postValue(applyGroupChatVerifyRequest)
                    if (it is ServerThrowable) {
                        ToastUtils.show(it.error.error.message)
                    }
                },
                Action { applyVerifyRequest.postValue(applyGroupChatVerifyRequest) })
    }
}
