package com.renrorel.coterie.ui.editor.info

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.room.EmptyResultSetException
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.showPublishToast
import com.renrorel.coterie.extension.toDateText
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.bindToEditorLifeCycle
import com.renrorel.coterie.network.delayTransformer
import com.renrorel.coterie.network.errorHandler
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.network.req.TopicReq
import com.renrorel.coterie.network.schedulersTransformer
import com.renrorel.coterie.ui.editor.UploadAttachmentObject
import com.renrorel.coterie.ui.editor.UploadPunchNoteObject
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchPublishedEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.ToastUtils.show as toast
import com.renrorel.coterie.widget.NewToast
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import retrofit2.Response
import java.io.File

/**
 * Presenter for the punch editor. It loads the space activity, then either the topic named by the
 * content text or a local draft, and publishes the punch with its labels and attachment.
 */
class PunchEditorPresenter : TypeEditorExtPresenter() {

    fun onSpaceActivityLoaded(activity: SpaceActivity) {
        setSpaceActivity(activity)
        val areaId = activity.areaId()
        if (areaId != null) {
            loadAreaDetail(areaId)
        }
        // Called even when areaId is null; only the area detail load needs a non-null id.
        loadPinnedLabels(activity.areaId())
        val model = getEditorModel()
        if (model == null) {
            getSpaceActivityLiveData()?.value = getSpaceActivity()
        } else {
            // 类型为 "1" 时按日期加载 subject，完成后再刷新
            if (model.type() == "1" && model.timestamp() != null) {
                // Needs a coterie identifier; without one this throws NullPointerException before
                // any request is made. The timestamp is turned into a date text to pick the
                // subject.
                PunchReq.getSubjectByDate(
                    getCoterie()?.identifier ?: throw NullPointerException(),
                    model.punchId(),
                    (model.timestamp()!!).toLong().toDateText()
                )
                    .compose(
                        schedulersTransformer()
                    )
                    .compose(
                        errorHandler(getCoterie()?.identifier ?: throw NullPointerException(), true, false)
                    )
                    .doFinally {
                        // Runs after success and after failure, so observers always receive the
                        // activity once the subject is set or cleared.
                        getSpaceActivityLiveData()?.value = getSpaceActivity()
                    }
                    .subscribe({ subject ->
                        model.setSubjectId(subject.id)
                        getSpaceActivity()?.setSubject(subject)
                    }, {
                        // A failed lookup clears the subject so an earlier one is not shown.
                        getSpaceActivity()?.setSubject(null)
                    })
                    .bindToEditorLifeCycle(getHostActivity())
            } else {
                getSpaceActivityLiveData()?.value = getSpaceActivity()
            }
        }
        // Runs before the asynchronous subject lookup above returns, so the hint is built from the
        // activity as it is now.
        getSpaceActivity()?.let {
            getHintTextLiveData()?.value = buildHintText(it)
        }

        // 内容不为空时加载话题详情，否则读取本地草稿
        val contentText = getContentText()
        if (!contentText.isNullOrEmpty()) {
            getCoterie()?.identifier?.let {
                val text = getContentText() ?: ""
                TopicReq.topicDetail(it, text, true)
                    .compose(delayTransformer())
                    .compose(errorHandler(it))
                    .subscribe({ topic ->
                        getTopicLiveData()?.value = topic
                        if (topic != null) {
                            topic.labels?.let { labels ->
                                getLabelsLiveData()?.value = labels
                            }
                        }
                    }, {

                    }).bindToEditorLifeCycle(getHostActivity())
            } ?: run {
                // Shown when there is content text but no coterie identifier to query with.
                getInfoErrorLiveData()?.value = getHostActivity().resString(R.string.coterie_info_error)
            }
        } else {
            val model = getEditorModel()
            // Drafts are keyed by punchId, so no draft lookup happens without one.
            if (model != null && model.punchId() != null) {
                mTopicEditorRepository.queryDraft(model.punchId()!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        getDraftLiveData()?.value = it
                    }, {
                        // This exception means no stored draft, so the preset label is used
                        // instead. Other errors are ignored.
                        if (it is EmptyResultSetException) {
                            if (getLabel() != null) {
                                getLabelLiveData()?.value = getLabel()
                            }
                        }
                    })
                    .bindToEditorLifeCycle(getHostActivity())
            } else {
                if (getLabel() != null) {
                    getLabelLiveData()?.value = getLabel()
                }
            }
        }
    }

    fun publish(
        subjectID: String,
        contentObserver: Observable<Triple<List<Label>, List<FileData>, String>>,
        folderObserver: Observable<Triple<Any?, Any?, Any?>>
    ) {
        // Publishing requires an editor model and throws if there is none.
        val model = getEditorModel()!!

        // Emits only after both sources have emitted, and again whenever either emits later. Each
        // emission starts another addPunchScore request through flatMap.
        Observable.combineLatest(contentObserver, folderObserver, object :
            BiFunction<Triple<List<Label>, List<FileData>, String>, Triple<Any?, Any?, Any?>, UploadPunchNoteObject> {
            override fun apply(
                t1: Triple<List<Label>, List<FileData>, String>,
                t2: Triple<Any?, Any?, Any?>
            ): UploadPunchNoteObject {
                val type = model.type()
                val subjectId = model.subjectId()
                val content = t1.third
                val labels = ArrayList<String>()
                for (label in t1.first) {
                    labels.add(label.id)
                }
                // The first folder value must be an Att. Any other value throws ClassCastException
                // inside the combiner and fails the stream.
                val att = t2.first as UploadAttachmentObject.Companion.Att
                val partition = getPartition()
                return UploadPunchNoteObject(
                    type,
                    subjectID,
                    subjectId,
                    content,
                    labels,
                    att,
                    partition?.id
                )
            }

        })
            .flatMap(object : Function<UploadPunchNoteObject, ObservableSource<Response<Topic>>> {

                override fun apply(uploadPunchNoteObject: UploadPunchNoteObject): ObservableSource<Response<Topic>> {
                    return PunchReq.addPunchScore(
                        getCoterie()?.identifier ?: "",
                        model.punchId(),
                        uploadPunchNoteObject
                    )
                }

            })
            .compose(schedulersTransformer())
            .compose(errorHandler(getCoterie()?.identifier ?: "", true, false))
            .subscribe(object : Consumer<Topic> {
                override fun accept(topic: Topic) {
                    getHostActivity().showLoading(false)
                    // The draft row is deleted on the IO dispatcher. The remaining steps switch
                    // back to the activity's lifecycle scope context for UI work.
                    getHostActivity().lifecycleScope.launch(Dispatchers.IO) {
                        mTopicEditorRepository.deleteDraft(model.punchId())
                        withContext(getHostActivity().lifecycleScope.coroutineContext) {
                            // A failed file delete is swallowed so the event, result and finish
                            // still happen.
                            try {
                                val file = File("${getDraftDir()}/${getSpaceActivity()?.id()}")
                                deleteFile(file)
                            } catch (e: Exception) {
                            }
                            EventBus.getDefault().post(
                                PunchPublishedEvent(
                                    getCoterie()?.identifier ?: "",
                                    topic
                                )
                            )
                            val intent = Intent()
                            intent.putExtra(IntentKeys.topicKey, topic)
                            // Returns the published topic to the caller under the topic key.
                            getHostActivity().setResult(Activity.RESULT_OK, intent)
                            getHostActivity().finish()

                            // 等待 toast 结束后，在顶层页面显示提示
                            delay(NewToast.enterDuration() + NewToast.showDuration())
                            getCoterie()?.identifier?.let { identifier ->
                                (MyApp.instance.topActivity.get() as? AppCompatActivity)?.showPublishToast(
                                    identifier,
                                    topic?.toast
                                )
                                identifier
                            }
                        }
                    }
                }

            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    // Only server errors carry a message to toast. Loading is hidden for every
                    // error.
                    if (t is ServerThrowable) {
                        toast(t.errorResponse().error.message)
                    }
                    getHostActivity().showLoading(false)
                }

            }).bindToEditorLifeCycle(getHostActivity())
    }
}
