/*
 * Wraps a PunchRepository so screens can drive punch, topic, subject, calendar and activity
 * requests through plain Kotlin callbacks instead of RxJava. Most methods follow one path: call a
 * repository method, subscribe with a success Consumer that forwards the emitted value (or just
 * signals), pair it with an error Consumer, and pass the resulting Disposable to RequestHelper
 * together with this view model. Three methods (fetchThemeList, fetchRankList, fetchSubject) skip
 * that step and return the repository stream unsubscribed. The import aliases r and q stand for
 * RxJava's Observable and Retrofit's Response.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.api.request.PunchCalendarInfoResponse
import com.renrorel.coterie.api.request.PunchCalendarResponse
import com.renrorel.coterie.api.request.PuncherCalendarUserResponse
import com.renrorel.coterie.api.response.RankListResponse
import com.renrorel.coterie.api.response.RuleDetail
import com.renrorel.coterie.api.response.SubjectNoteResponse
import com.renrorel.coterie.api.response.ThemeListResponse
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.PunchRequestModel
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.SubjectSort
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.repository.PunchRepository

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.Observable as r

import retrofit2.Response as q

class PunchViewModel : BaseViewModel2() {

    /**
     * One repository instance per view model, shared by every method below; no other state is kept
     * here.
     */
    private val repository = PunchRepository()

    fun addPunch(
        identifier: String,
        punchRequest: PunchRequestModel,
        callback: () -> Unit
    ) {
        // The callback fires once per item the stream emits. The error Consumer is empty, so a
        // failed request produces no callback, and having an error handler at all keeps RxJava
        // from raising OnErrorNotImplementedException.
        val disposable = repository.submitPunch(identifier, punchRequest)
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        // Every subscription made in this class is handed to RequestHelper with this view model in
        // the same way. fetchPunchCalendarInfo does it through also instead of a local.
        RequestHelper.addDisposable(disposable, this)
    }

    fun deleteRemark(
        identifier: String,
        remarkId: String,
        callback: () -> Unit
    ) {
        // The repository call made here is fetchRemark. The emitted value is ignored and only the
        // no-argument callback runs on success.
        val disposable = repository.fetchRemark(identifier, remarkId)
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun setPunchExpiry(
        identifier: String,
        id: String,
        expiryEnd: String,
        expiryType: String,
        callback: () -> Unit = {}
    ) {
        // The callback defaults to an empty lambda, so callers may fire this update without
        // reacting to it. Failures stay silent either way.
        val disposable = repository.updateExpiry(identifier, id, expiryEnd, expiryType)
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun setPunchTime(
        identifier: String,
        id: String,
        dayStart: String,
        dayEnd: String,
        dakaTimeType: String,
        callback: () -> Unit
    ) {
        // All five strings are passed through unchanged and in the same order. Nothing here
        // validates that dayStart precedes dayEnd or checks the type value.
        val disposable = repository.updatePunchTimeRange(identifier, id, dayStart, dayEnd, dakaTimeType)
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun setAllowFill(
        identifier: String,
        id: String,
        allowFill: String,
        fillType: String,
        callback: () -> Unit
    ) {
        // Both flags go to the repository as strings exactly as given, with no conversion or
        // defaulting.
        val disposable = repository.updateFillSettings(identifier, id, allowFill, fillType)
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun setAllowMulti(
        identifier: String,
        id: String,
        allowMulti: String,
        callback: () -> Unit
    ) {
        val disposable = repository.updateAllowMulti(identifier, id, allowMulti)
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun setNoteRule(
        identifier: String,
        id: String,
        noteRuleWord: String,
        noteRuleImage: String,
        noteRuleAudio: String,
        noteRuleVideo: String,
        requiredNote: String,
        callback: () -> Unit
    ) {
        // The four media rules and requiredNote keep their parameter order in the repository call,
        // so changing either signature means updating this mapping too.
        val disposable = repository.updateNoteRules(
            identifier,
            id,
            noteRuleWord,
            noteRuleImage,
            noteRuleAudio,
            noteRuleVideo,
            requiredNote
        )
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun setAutoTopic(
        identifier: String,
        id: String,
        autoTopic: String,
        callback: () -> Unit
    ) {
        val disposable = repository.updateAutoTopic(identifier, id, autoTopic)
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchTopic(
        identifier: String,
        id: String,
        callback: (Topic) -> Unit
    ) {
        // The emitted Topic is passed straight to the callback. No topic is delivered on failure.
        val disposable = repository.fetchTopic(identifier, id)
            .subscribe(
                Consumer {
                    callback(it)
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun resetPunch(
        identifier: String,
        id: String,
        callback: () -> Unit
    ) {
        // Despite the method name, the repository call made here is deleteTopic, and success only
        // triggers the no-argument callback.
        val disposable = repository.deleteTopic(identifier, id)
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun setPunchGroup(
        identifier: String,
        id: String,
        detail1: String? = null,
        detail2: String? = null,
        detail3: String? = null,
        callback: () -> Unit
    ) {
        // The three detail values default to null and are forwarded as null, so callers can send
        // any subset of them.
        val disposable = repository.updateDetails(identifier, id, detail1, detail2, detail3)
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun setNotice(
        identifier: String,
        id: String,
        notice: String,
        noticeTime: String,
        callback: () -> Unit = {}
    ) {
        // As with setPunchExpiry, the callback is optional and failures are dropped.
        val disposable = repository.updateNotice(identifier, id, notice, noticeTime)
            .subscribe(
                Consumer {
                    callback()
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchThemeList(
        identifier: String,
        activityId: String,
        subjectStatus: String,
        themeType: String?,
        pageNumber: String
    ): r<ThemeListResponse> {
        // Returned without subscribing, so the caller must subscribe, handle errors and keep the
        // Disposable itself. The nullable themeType is forwarded unchanged.
        return repository.fetchThemeList(identifier, activityId, subjectStatus, themeType, pageNumber)
    }

    fun deleteTheme(
        identifier: String,
        activityId: String,
        id: String,
        callback: () -> Unit
    ) {
        // Unlike most methods, the callback is attached to onComplete through the Action, not to
        // onNext. It therefore runs only after the stream finishes, never once per item, and never
        // if the stream errors, because both Consumers are empty.
        val disposable = repository.deleteSubjectRecord(identifier, activityId, id)
            .subscribe(
                Consumer {
                                    },
                Consumer {
                                    },
                Action {
                    callback()
                }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchRankList(
        identifier: String,
        activity_id: String,
        type: String,
        page: String
    ): r<RankListResponse> {
        // Another unsubscribed pass-through. Paging is given as a string page value, and disposal
        // is left to the caller.
        return repository.fetchRankList(identifier, activity_id, type, page)
    }

    fun fetchRuleDetail(identifier: String, activity_id: String, callback: (RuleDetail) -> Unit) {
        // The RuleDetail reaches the callback only on success; errors are swallowed.
        val disposable = repository.fetchRuleDetail(identifier, activity_id)
            .subscribe(
                Consumer {
                    callback(it)
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun deletePunch(identifier: String, activityId: String, noteId: String, callback: () -> Unit) {
        // Uses repository.deleteNote. The callback fires per emitted item rather than on
        // completion, in contrast to deleteTheme and deleteSubject.
        val disposable = repository.deleteNote(identifier, activityId, noteId).subscribe(
            Consumer {
                callback()
            },
            Consumer { }
        )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchSubjectDetail(
        identifier: String,
        activityId: String,
        subjectId: String,
        refresh: Boolean = false,
        extra: String? = null,
        onFailed: (() -> Unit)? = null,
        callback: (Subject) -> Unit
    ) {
        // refresh defaults to false and extra to null; both are forwarded as given.
        val disposable = repository.fetchSubject(identifier, activityId, subjectId, refresh, extra)
            .subscribe(
                Consumer {
                    callback(it)
                },
                Consumer {
                    // Because onFailed is nullable and invoked with ?., passing no handler means
                    // failures are ignored, and the throwable is never exposed.
                    onFailed?.invoke()
                }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchSubject(
        identifier: String,
        activity_id: String,
        subjectDate: String
    ): r<q<Subject>> {
        // The stream emits the whole Retrofit Response wrapping a Subject, so the caller can
        // inspect the status and headers, not just the body. It is returned unsubscribed.
        return repository.fetchSubjectResponse(identifier, activity_id, subjectDate)
    }

    fun deleteSubject(
        identifier: String,
        activityId: String,
        subjectId: String,
        callback: () -> Unit
    ) {
        // Same completion-only pattern as deleteTheme: the callback waits for onComplete, and
        // neither a value nor an error reaches the caller.
        val disposable = repository.deleteSubject(identifier, activityId, subjectId)
            .subscribe(
                Consumer {
                          },
                Consumer {
                          },
                Action {
                    callback()
                }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchSubjectNotes(
        identifier: String,
        activity_id: String,
        subjectId: String?,
        subjectStatus: String?,
        refresh: Boolean,
        sort: SubjectSort?,
        page: Int,
        succeed: (SubjectNoteResponse) -> Unit,
        error: () -> Unit
    ) {
        // subjectId, subjectStatus and sort may be null and are forwarded as is; page stays an Int
        // here, unlike the string paging in fetchThemeList.
        val disposable = repository.fetchSubjectNotes(identifier, activity_id, subjectId, subjectStatus, refresh, sort, page)
            .subscribe(
                Consumer {
                    succeed(it)
                },
                Consumer {
                    // The failure is reported without its throwable, so callers can only tell that
                    // the request failed, not why.
                    error()
                }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun highlightTopic(
        identifier: String,
        id: String,
        callback: (Topic) -> Unit
    ) {
        // The repository call made here is fetchTopicInfo, and the resulting Topic is handed to
        // the callback.
        val disposable = repository.fetchTopicInfo(identifier, id)
            .subscribe(
                Consumer {
                    callback(it)
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun removeHighlight(identifier: String, id: String, callback: (Topic) -> Unit) {
        // Calls fetchTopicSummary. Apart from the repository method, this is the same as
        // highlightTopic.
        val disposable = repository.fetchTopicSummary(identifier, id)
            .subscribe(
                Consumer {
                    callback(it)
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchPunchCalendarInfo(identifier: String, activity_id: String, user_id: String, callback: (PunchCalendarInfoResponse) -> Unit, error: (ServerThrowable) -> Unit = {}) {
        // The error Consumer casts each failure to ServerThrowable before calling error. A failure
        // of any other type makes that cast throw instead of reaching error, and error itself
        // defaults to a no-op.
        repository.fetchPunchCalendarInfo(identifier, activity_id, user_id).subscribe(
            Consumer { callback(it) },
            Consumer { error(it as ServerThrowable) }
        ).also {
            RequestHelper.addDisposable(it, this)
        }
    }

    fun fetchPuncherCalendarUsers(
        identifier: String,
        id: String,
        pageNumber: Int,
        pageSize: Int,
        keyword: String?,
        callback: (PuncherCalendarUserResponse) -> Unit
    ) {
        // Paging is given in Ints, for example pageNumber 1 with pageSize 20. A null keyword is
        // forwarded as null.
        val disposable = repository.fetchPuncherUsers(identifier, id, pageNumber, pageSize, keyword)
            .subscribe(
                Consumer { callback(it) },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchSubjectFile(
        identifier: String,
        activityId: String,
        subjectID: String,
        fileId: String,
        callback: (AttachmentFile) -> Unit
    ) {
        // On success the AttachmentFile is passed on; on failure nothing is called.
        val disposable = repository.fetchAttachment(identifier, activityId, subjectID, fileId)
            .subscribe(
                Consumer {
                    callback(it)
                },
                Consumer { })
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchPunchCalendar(
        identifier: String,
        time: String,
        activityId: String,
        userId: String,
        callback: (PunchCalendarResponse) -> Unit
    ) {
        // Plain lambdas are used here in place of Consumer wrappers, and SAM conversion makes them
        // behave the same. The error lambda is empty.
        val disposable = repository.fetchPunchCalendar(identifier, time, activityId, userId).subscribe(
            {
                callback(it)
             },
            { }
        )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchPunchCalendarByTime(
        identifier: String,
        id: String,
        time: String? = null,
        callback: (PunchCalendarResponse) -> Unit
    ) {
        // time defaults to null and is forwarded unchanged to fetchPunchRecords.
        val disposable = repository.fetchPunchRecords(identifier, id, time).subscribe(
            Consumer {
                callback(it)
            },
            Consumer {}
        )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchActivity(
        identifier: String,
        activityId: String,
        extra: String? = null,
        callback: (SpaceActivity) -> Unit
    ) {
        // Success-only variant: failures are swallowed, so the callback simply never runs when the
        // request fails.
        val disposable = repository.fetchSpaceActivity(identifier, activityId, extra)
            .subscribe(
                Consumer {
                    callback(it)
                },
                Consumer { }
            )
        RequestHelper.addDisposable(disposable, this)
    }

    fun fetchActivityOrFail(
        identifier: String,
        activityId: String,
        extra: String?,
        callback: (SpaceActivity) -> Unit,
        failed: () -> Unit = {}
    ) {
        // Same repository call as fetchActivity, but errors go to failed. Here extra has no
        // default, while failed defaults to an empty lambda.
        val disposable = repository.fetchSpaceActivity(identifier, activityId, extra)
            .subscribe(
                Consumer {
                    callback(it)
                },
                Consumer { failed() }
            )
        RequestHelper.addDisposable(disposable, this)
    }
}
