/*
 * Runs the punch-note editor screen: it pulls a coterie, a label, a space activity, an editor
 * model and a partition out of intent query parameters, Gson strings or a saved Bundle into
 * private fields, and pushes them into LiveData fields inherited from EditorOptions. Loading
 * chains network requests whose results fill the coterie and area caches, the label list and the
 * hint text. Sending uses one of several RxJava pipelines that merge a label/file/text triple with
 * an attachment triple, call the punch API, then delete the stored draft and its draft folder,
 * post an EventBus event and finish the activity. handleIntent, parseData or restoreState must
 * fill the fields before loadData, onSpaceActivityLoaded or the send methods read them, because
 * those methods fall back to empty ids or return early when a field is null.
 */
package com.renrorel.coterie.ui.editor.info

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.room.EmptyResultSetException
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.showExpAndLevelDialog as showPublishToast
import com.renrorel.coterie.extension.formatDate as toDateText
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
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSucceedEvent
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.show as toast
import com.renrorel.coterie.widget.NewToast
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import retrofit2.Response
import java.io.File
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.db.DraftNote
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.PunchNoteRequestModel
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.model.event.FinishPunchNoteEvent
import com.renrorel.coterie.network.req.SpaceActivityRequest
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.utils.LabelPermissions
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.Completable
import android.os.Bundle
import com.renrorel.coterie.AreaCache as AreaDetailCache
import com.renrorel.coterie.CoterieStore as CoterieDetailCache
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.network.applyIoSchedulers
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.handleApiError
import com.renrorel.coterie.network.req.AreaRequests as AreaReq
import com.renrorel.coterie.network.req.LabelRequests as LabelReq
import com.renrorel.coterie.ui.editor.viewmodel.DraftViewModel
import com.renrorel.coterie.utils.Config
import com.renrorel.coterie.utils.Constants
import com.renrorel.coterie.utils.LabelPermissions as LabelHelper
import io.reactivex.functions.Action

/**
 * The constructor's activity is handed to EditorOptions and also kept as the host that every
 * request is bound to, that shows loading and that gets finished after a send, a save or a clear.
 */
class PunchEditorPresenter(private val activity: AppBaseActivity) : EditorOptions(activity) {
    /**
     * The parameter named activity shadows the host property, so every call on the host inside
     * this method goes through getHostActivity(); the parameter is only the loaded space activity.
     */
    fun onSpaceActivityLoaded(activity: SpaceActivity) {
        setSpaceActivity(activity)
        // Area detail is requested only when the activity has an area id, while the pinned labels
        // below are loaded from cache right away either way; loadAreaDetail reloads them again
        // once its detail arrives.
        val areaId = activity.areaId()
        if (areaId != null) {
            loadAreaDetail(areaId)
        }
        // Returns without touching the labels if the coterie detail has not been cached yet.
        loadPinnedLabels(activity.areaId())
        val model = getEditorModel()
        // With no editor model the activity is published unchanged; a model only matters when it
        // asks for a subject lookup.
        if (model == null) {
            getSpaceActivityLiveData()?.value = getSpaceActivity()
        } else {
            // 类型为 "1" 时按日期加载 subject，完成后再刷新
            if (model.type() == "1" && model.timestamp() != null) {
                // A null coterie throws here, while the request is being built and before anything
                // subscribes, so this branch needs the coterie already set; timestamp() is parsed
                // to a Long and formatted with toDateText before it is sent.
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
                        // doFinally runs after the subscriber's success or error handler, so
                        // observers always get the activity exactly once, with subject already set
                        // from the response or cleared to null.
                        getSpaceActivityLiveData()?.value = getSpaceActivity()
                    }
                    .subscribe({ subject ->
                        model.setSubjectId(subject.id)
                        // The subject's id is also written back into the editor model, so a later
                        // publish sends it as the model's subjectId.
                        getSpaceActivity()?.subject = subject
                    }, {
                        // A failed lookup clears any subject the activity carried, so a stale one
                        // is not shown.
                        getSpaceActivity()?.subject = null
                    })
                    .bindToEditorLifeCycle(getHostActivity())
            } else {
                getSpaceActivityLiveData()?.value = getSpaceActivity()
            }
        }
        getSpaceActivity()?.let {
            // Uses the activity as it is right now; the subject lookup above changes only its
            // subject, which buildHintText does not read.
            getHintTextLiveData()?.value = buildHintText(it)
        }

        // 内容不为空时加载话题详情，否则读取本地草稿
        val contentText = getContentText()
        // Non-empty content text comes from the intent and leads to an existing topic being
        // loaded; empty or null text leads to the draft lookup instead.
        if (!contentText.isNullOrEmpty()) {
            getCoterie()?.identifier?.let {
                val text = getContentText() ?: ""
                // When the topic carries labels they replace the label list, overwriting whatever
                // loadPinnedLabels placed there; errors from this request are left to errorHandler
                // and nothing more is done.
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
                // Without a coterie identifier no topic can be fetched, so an error text is
                // emitted for the screen to show.
                getInfoErrorLiveData()?.value = getHostActivity().resString(R.string.coterie_info_error)
            }
        } else {
            val model = getEditorModel()
            // Drafts are looked up by the model's punchId; without a model or a punchId the draft
            // lookup is skipped.
            if (model != null && model.punchId() != null) {
                mTopicEditorRepository.findDraftNote(model.punchId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        getDraftLiveData()?.value = it
                    }, {
                        // A Room Single query that finds no row fails with
                        // EmptyResultSetException; only in that case does the preselected label
                        // get shown, and any other error leaves the screen as it is.
                        if (it is EmptyResultSetException) {
                            if (getLabel() != null) {
                                getLabelLiveData()?.value = getLabel()
                            }
                        }
                    })
                    .bindToEditorLifeCycle(getHostActivity())
            } else {
                // No draft can exist to restore, so the label passed in with the intent is shown
                // directly.
                if (getLabel() != null) {
                    getLabelLiveData()?.value = getLabel()
                }
            }
        }
    }

    /**
     * combineLatest emits whenever either source emits, once both have emitted at least once, so
     * every later emission from either source leads to another addPunchScore request.
     */
    fun publish(
        subjectID: String,
        contentObserver: Observable<Triple<List<Label>, List<FileData>, String>>,
        folderObserver: Observable<Triple<Any?, Any?, Any?>>
    ) {
        // Throws if no editor model is set, so callers must have filled it through handleIntent,
        // parseData or restoreState first.
        val model = getEditorModel()!!

        Observable.combineLatest(contentObserver, folderObserver, object :
            BiFunction<Triple<List<Label>, List<FileData>, String>, Triple<Any?, Any?, Any?>, UploadPunchNoteObject> {
            override fun apply(
                t1: Triple<List<Label>, List<FileData>, String>,
                t2: Triple<Any?, Any?, Any?>
            ): UploadPunchNoteObject {
                val type = model.type()
                // Both the subjectID argument and the model's own subjectId are sent; the latter
                // may have been set earlier by the date-based subject lookup in
                // onSpaceActivityLoaded.
                val subjectId = model.subjectId()
                val content = t1.third
                val labels = ArrayList<String>()
                // Only label ids are sent; for example labels with ids a and b become the list [a,
                // b].
                for (label in t1.first) {
                    labels.add(label.id)
                }
                // The first item of the folder triple must be an Att; any other type throws
                // ClassCastException inside the operator, and that reaches the error consumer
                // below.
                val att = t2.first as UploadAttachmentObject.Companion.Att
                // The partition id is null when loadData or the intent never supplied a partition.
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
                    // A missing coterie yields an empty identifier rather than an exception here.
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
                // On success the loading indicator is hidden first; deleting the draft row then
                // runs on the IO dispatcher, and the rest switches back to the host's
                // lifecycleScope context before it touches the UI.
                override fun accept(topic: Topic) {
                    getHostActivity().showLoading(false)
                    getHostActivity().lifecycleScope.launch(Dispatchers.IO) {
                        mTopicEditorRepository.deleteDraft(model.punchId())
                        withContext(getHostActivity().lifecycleScope.coroutineContext) {
                            try {
                                // The draft folder is named after the space activity id; with no
                                // activity the template turns null into the text "null", and any
                                // exception from deleting it is swallowed so the event, the result
                                // and finish still happen.
                                val file = File("${getDraftDir()}/${getSpaceActivity()?.id}")
                                attachFile(file)
                            } catch (e: Exception) {
                            }
                            EventBus.getDefault().post(
                                PunchPublishedEvent(
                                    getCoterie()?.identifier ?: "",
                                    topic
                                )
                            )
                            // The topic goes back as the activity result under topicKey, so the
                            // screen that started the editor can read it with RESULT_OK.
                            val intent = Intent()
                            intent.putExtra(IntentKeys.topicKey, topic)
                            getHostActivity().setResult(Activity.RESULT_OK, intent)
                            getHostActivity().finish()

                            // 等待 toast 结束后，在顶层页面显示提示
                            GlobalScope.launch(Dispatchers.Main) {
                                delay(NewToast.animationDuration + NewToast.displayDuration)
                                // The dialog is shown on whatever activity MyApp reports as the
                                // top one after the delay, and only when that activity is an
                                // AppCompatActivity and a coterie identifier exists.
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
                }

            }, object : Consumer<Throwable> {
                // Only ServerThrowable errors show their server message; every error hides the
                // loading indicator so the screen can be used again.
                override fun accept(t: Throwable) {
                    if (t is ServerThrowable) {
                        toast(t.errorResponse.error.message)
                    }
                    getHostActivity().showLoading(false)
                }

            }).bindToEditorLifeCycle(getHostActivity())
    }

    /**
     * Created on first use, since only loadData needs it.
     */
    private val areaRepository by lazy { AreaRepository(activity) }

    /**
     * The private fields below hold the screen's current inputs; they are written by handleIntent,
     * parseData, restoreState and some request callbacks, and read by every load and send path.
     */
    private var coterie: Coterie? = null

    private var label: Label? = null

    private var spaceActivity: SpaceActivity? = null

    private var partition: Partition? = null

    var editorExt: TypeEditorExtModel? = null

    /**
     * Gives outside code a view of the inherited draftNoteLiveData; its value is the draft that
     * deleteDraft, saveDraft and onTopicReceived act on.
     */
    val draftNoteLive: MutableLiveData<DraftNote>? get() = draftNoteLiveData

    /**
     * If external storage is unavailable, getExternalFilesDir returns null and Kotlin's nullable
     * string concatenation produces "null/coterie_drafts".
     */
    fun getDraftDir(): String =
            activity.getExternalFilesDir(null)?.absolutePath + "/coterie_drafts"

    /**
     * Deletes the file or the whole directory tree at this path; deleteRecursively reports failure
     * by returning false rather than by throwing, and that result is ignored here.
     */
    fun attachFile(file: File) {
        file.deleteRecursively()
    }

    /**
     * Each argument is a Gson string; Gson returns null for a null string, so a missing argument
     * clears the matching field instead of keeping its old value.
     */
    fun parseData(
        coterieJson: String?,
        labelJson: String?,
        spaceActivityJson: String?,
        editorExtJson: String?,
        partitionJson: String?
    ) {
        val gson = Gson()
        coterie = gson.fromJson(coterieJson, object : TypeToken<Coterie>() {}.type)
        label = gson.fromJson(labelJson, object : TypeToken<Label>() {}.type)
        spaceActivity = gson.fromJson(spaceActivityJson, object : TypeToken<SpaceActivity>() {}.type)
        // The editor-ext JSON goes into editorModel, the field every send path reads; contentText
        // is not set by this method.
        editorModel = gson.fromJson(editorExtJson, object : TypeToken<TypeEditorExtModel>() {}.type)
        partition = gson.fromJson(partitionJson, object : TypeToken<Partition>() {}.type)
    }

    fun deleteDraft() {
        // Returns when no draft has been loaded, since there is then no row to delete.
        val draftNote = draftNoteLive?.value ?: return
        // The delete runs on the io scheduler and both outcomes are ignored, so a failure leaves
        // the draft row in place without any notice.
        Completable.create {
            viewModel.deleteDraftNote(draftNote)
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { })
    }

    fun saveDraft(draftNote: DraftNote) {
        // A draft counts as new when no stored draft has been loaded into the LiveData; in that
        // case the inserted row's id is copied back onto the object the caller passed.
        if (draftNoteLive?.value == null) {
            // a new draft takes the id assigned on insert
            viewModel.insertDraftNote(draftNote)
                .subscribe({ note -> draftNote.id = note.id }, { })
        } else {
            // Update failures are only logged, under the tag rxjava2.0.
            viewModel.updateDraftNote(draftNote)
                .subscribe({ }, { e -> LogUtils.log("rxjava2.0", e.message.toString()) })
        }
    }

    /**
     * The coterie branch nests its requests, so labels are fetched only after the coterie detail
     * has arrived; each branch runs only when its id is non-empty.
     */
    fun loadData(coterieId: String?, areaId: String?) {
        if (!coterieId.isNullOrEmpty()) {
            areaRepository.getCoterieDetail(coterieId)
                .subscribe({ response ->
                    areaRepository.getLabels(coterieId)
                        .subscribe({ labelResponse ->
                            val me = response.me?.apply {
                                // The role from the coterie already held in coterieLive, when
                                // there is one, overrides the role in the fresh response; apply
                                // changes the response's own me object.
                                coterieLive?.value?.me?.let { role = it.role }
                            }
                            // members who administer the area's partition get the partition admin role
                            if (me != null && me.role == UserRole.member) {
                                // The area is read from AreaCache under areaId, so the promotion
                                // only happens if the area detail was cached before this callback
                                // runs, for example by an earlier loadData.
                                val area = AreaCache.getArea(areaId ?: "")
                                if (area?.partition_admin_ids?.contains(me.id) == true) me.role = UserRole.partition_admin
                            }
                            // Keeps only normal labels that the user's role may use; onEach flags
                            // the response's own label objects in place, marking the preselected
                            // label clicked and every kept label pinned.
                            labelsLive?.value = labelResponse.labels?.filter {
                                LabelPermissions.canUse(it, me) && it.type_name == LabelType.normal.name
                            }?.onEach {
                                it.clicked = it.id == label?.id
                                it.pinned = true
                            }?.toMutableList()
                        }, { e -> LogUtils.log("Rxjava2.0", e.message.toString()) })
                }, { })
        }

        // 获取 名称空间信息
        if (!areaId.isNullOrEmpty()) {
            // The area detail is cached under areaId and its partition becomes the current one,
            // which publish and the draft builders later read.
            areaRepository.getAreaDetail(areaId)
                .subscribe({ detail ->
                    AreaCache.save(areaId, detail)
                    partition = detail.partition
                    partitionLive?.value = detail.partition
                }, { })
        }
    }

    /**
     * zip pairs the first emission of each source with the first of the other, and so on, so one
     * request is made per pair, unlike the combineLatest used in publish.
     */
    fun sendPunchNote(
        title: String,
        model: TypeEditorExtModel,
        labelsSource: Observable<Triple<List<Label>, List<FileData>, String>>,
        attachmentSource: Observable<Triple<Any?, Any?, Any?>>
    ) {
        Observable.zip(
            labelsSource,
            attachmentSource,
            BiFunction<Triple<List<Label>, List<FileData>, String>, Triple<Any?, Any?, Any?>, PunchNoteRequestModel> { t1, t2 ->
                val labels = ArrayList<String>()
                // Label objects are reduced to their ids before the request model is built.
                t1.first.forEach { labels.add(it.id) }
                // The coterie identifier falls back to an empty string; title, content text, label
                // ids and the Att cast from the attachment triple make up the request.
                PunchNoteRequestModel(
                    coterie?.identifier ?: "",
                    title,
                    t1.third,
                    labels,
                    t2.first as UploadAttachmentObject.Companion.Att
                )
            })
            .flatMap { punchNoteRequestModel ->
                SpaceActivityRequest.updatePunchNote(model.activityId, punchNoteRequestModel)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.body()!! }
            .subscribe({
                // The response body is unwrapped with !! just above, so a response without a body
                // throws there and goes to the error handler instead of here.
                onTopicReceived(it)
            }) { throwable ->
                if (throwable is ServerThrowable) {
                    ToastUtils.show(throwable.error.error.message)
                }
                // Every failure hides the loading view; only ServerThrowable also shows the
                // server's error message.
                activity.showLoadingDefault(false)
            }
    }

    private fun onTopicReceived(topic: com.renrorel.coterie.model.Topic) {
        // the draft is removed off the main thread, the screen is closed on the activity's scope
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // Here the draft row is removed through viewModel, using the draft held in
            // draftNoteLive; publish removes it through mTopicEditorRepository by punchId instead.
            draftNoteLive?.value?.let { draftNote -> viewModel.deleteDraftNote(draftNote) }

            withContext(activity.lifecycleScope.coroutineContext) {
                try {
                    // As in publish, the folder path ends in the text "null" when there is no
                    // space activity, and a failed delete does not stop the event or finish.
                    val file = File(getDraftDir() + "/" + spaceActivity?.id)
                    attachFile(file)
                } catch (e: Exception) {
                }
                //发送消息
                EventBus.getDefault().post(FinishPunchNoteEvent(topic))
                activity.showLoadingDefault(false)
                activity.finish()
            }
        }
    }

    /**
     * Handles draft rows for loadData-style paths: insert, update, delete and the activityId
     * lookup used when saving.
     */
    private val viewModel = DraftViewModel()

    /**
     * Used by onSpaceActivityLoaded and publish to find and delete drafts by punchId.
     */
    private val mTopicEditorRepository = TopicEditorRepository()

    // The intent's fields as onSpaceActivityLoaded and publish read them.
    private fun getHostActivity() = activity
    private fun getCoterie() = coterie
    private fun getLabel() = label
    private fun getPartition() = partition
    private fun getEditorModel() = editorModel
    private fun getContentText() = contentText
    private fun getSpaceActivity() = spaceActivity
    private fun setSpaceActivity(value: SpaceActivity?) {
        spaceActivity = value
    }

    private var editorModel: TypeEditorExtModel? = null

    /**
     * Set only from the intent or the saved Bundle; uploadTopic uses its presence to choose
     * between editing an existing punch and creating a new one.
     */
    private var contentText: String? = null

    /**
     * Kotlin runs the EditorOptions constructor before this block, and this block only after the
     * property initializers above it, so these inherited LiveData fields are assigned only once
     * this subclass is being built.
     */
    init {
        punchModeLiveData = MutableLiveData<Boolean>()
        draftNoteLiveData = MutableLiveData<DraftNote>()
        textLiveData = MutableLiveData<String>()
        topicLiveData = MutableLiveData<Topic>()
        coterieLiveData = MutableLiveData<Coterie>()
        labelLiveData = MutableLiveData<Label>()
        partitionLiveData = MutableLiveData<Partition>()
        labelsLiveData = MutableLiveData<List<Label>>()
        spaceActivityLiveData = MutableLiveData<SpaceActivity>()
        editorModelLiveData = MutableLiveData<TypeEditorExtModel>()
        hintLiveData = MutableLiveData<String>()
        loadingLiveData = MutableLiveData<Boolean>()
        titleLiveData = MutableLiveData<String>()
        tipsLiveData = MutableLiveData<String>()
    }

    /**
     * Status results are not acted on by this editor.
     */
    override fun onRequestResult(status: Int) {

    }

    override fun handleIntent(intent: Intent?) {
        // Nothing changes when the intent or its data URI is null, so the fields keep whatever
        // they held before.
        intent?.run {
            data?.let {
                // Each value comes from a query parameter of the data URI; a missing parameter
                // gives null, which Gson turns into a null field.
                coterie = Config.GSON.fromJson<Coterie>(
                    it.getQueryParameter(Constants.COTERIE),
                    object : TypeToken<Coterie>() {}.type
                )
                label = Config.GSON.fromJson<Label>(
                    it.getQueryParameter(Constants.LABEL),
                    object : TypeToken<Label>() {}.type
                )
                // The content text is taken as plain text, not parsed as JSON.
                contentText = it.getQueryParameter(Constants.CONTENT_TEXT)
                spaceActivity = Config.GSON.fromJson<SpaceActivity>(
                    it.getQueryParameter(Constants.SPACE_ACTIVITY),
                    object : TypeToken<SpaceActivity>() {}.type
                )
                editorModel = Config.GSON.fromJson<TypeEditorExtModel>(
                    it.getQueryParameter(Constants.TYPE_EDITOR_EXT_MODEL),
                    object : TypeToken<TypeEditorExtModel>() {}.type
                )
                partition = Config.GSON.fromJson<Partition>(
                    it.getQueryParameter(Constants.PARTITION),
                    object : TypeToken<Partition>() {}.type
                )
            }
        }
    }

    override fun loadData() {
        // Only values that are present are pushed, so a null field leaves its LiveData without a
        // value.
        coterie?.run { coterieLiveData?.value = this }
        contentText?.run { textLiveData?.value = this }
        editorModel?.run { editorModelLiveData?.value = this }

        punchModeLiveData?.value = true
        // Fills the coterie cache that loadPinnedLabels reads; it runs alongside the activity
        // request below, and if its detail is not cached when loadPinnedLabels runs, that call
        // returns without setting labels.
        loadCoterieDetail(coterie?.identifier)

        // A missing coterie or activity falls back to empty ids; errors from this request are
        // ignored after handleApiError.
        val req = PunchReq.activityDetail(
            coterie?.identifier ?: "", spaceActivity?.id ?: ""
        ).compose(applySchedulers())
            .compose(handleApiError(coterie?.identifier ?: ""))
            .subscribe(Consumer {
                // The fetched activity replaces the one from the intent before it is emitted and
                // used for the hint text.
                spaceActivity = it
                // the editor's punch mode reads the activity from here
                spaceActivityLiveData?.value = it
                hintLiveData?.value = buildHintText(it)
                // The area detail is requested for the current partition id, and its callback then
                // reloads the pinned labels under that id.
                loadAreaDetail(partition?.id)
            }, Consumer {})

        bindLifecycle(req, activity)
    }

    override fun uploadTopic(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
        // Without an editor model nothing is sent at all.
        editorModel?.let { model ->
            val contentText = contentText
            if (contentText != null) {
                // With content text present this edits an existing punch; the text is carried
                // through the pair as the id argument of editPunch.
                val req = Observable.zip(tripleObservable, extTripleObservable,
                    BiFunction { triple: Triple<List<Label>, List<FileData>, String>, _: Triple<Any, Any, Any> ->
                        Pair(contentText, triple)
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .flatMap { (id, triple) ->
                        PunchReq.editPunch(
                            coterie?.identifier ?: "", id, model.activityId,
                            triple.third, triple.first, triple.second
                        )
                    }
                    .compose(handleApiError(coterie?.identifier, true, false))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        // On success the edit branch finishes without setting an activity result
                        // or posting an event.
                        activity.finish()
                    }, Consumer {
                        it.printStackTrace()
                        // On failure the loading flag is turned off so the user can try again; the
                        // screen stays open.
                        loadingLiveData?.value = false
                    })

                bindLifecycle(req, activity)

            } else {
                val summ = model.punchDate
                // A null or empty punchDate falls back to the current time in whole seconds; for
                // example 1234567890123 ms becomes "1234567890", while any other punchDate is sent
                // as it is.
                val punchTime = if (summ.isNullOrEmpty()) "${System.currentTimeMillis() / 1000}" else model.punchDate.toString()
                val req = Observable.zip(tripleObservable, extTripleObservable,
                    BiFunction { triple: Triple<List<Label>, List<FileData>, String>, _: Triple<Any, Any, Any> ->
                        Pair(punchTime, triple)
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .flatMap { (time, triple) ->
                        PunchReq.punch(
                            coterie?.identifier ?: "", model.activityId, time,
                            triple.third, triple.first, triple.second
                        )
                    }
                    .compose(handleApiError<Topic>(coterie?.identifier, true, false))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        // as publish hands the note back: to the screen that opened the editor, and
                        // to the feed and calendar showing the check-in
                        activity.setResult(Activity.RESULT_OK, Intent().putExtra(IntentKeys.TOPIC, it))
                        // orEmpty sends an empty identifier when no coterie is set, so the event
                        // is still posted.
                        EventBus.getDefault().post(PunchSucceedEvent(coterie?.identifier.orEmpty(), it))
                        activity.finish()
                    }, Consumer {
                        loadingLiveData?.value = false
                    })
                bindLifecycle(req, activity)
            }
        }
    }

    override fun saveDraft(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {

        // Builds one DraftNote for each emitted triple, reusing the id of the draft already loaded
        // so the save can replace that row.
        val req = tripleObservable.map { triple ->
            val draft = DraftNote().apply {
                draftNoteLiveData?.value?.let { id = it.id }
                groupId = coterie?.identifier ?: ""
                content = triple.third
                // Without an editor model the activity, subject, date, card type and partition
                // fields are not set at all.
                editorModel?.let { model ->
                    activityId = model.activityId
                    subjectId = model.subjectId
                    punchDate = model.punchDate ?: ""
                    cardType = model.cardType
                    partitionId = partition?.id ?: ""
                }
                // Labels and attachments are stored as Gson JSON strings in the draft's tags and
                // attachments fields.
                tags = Config.GSON.toJson(triple.first)
                attachments = Config.GSON.toJson(triple.second)
            }
            draft
        }.compose(applyIoSchedulers())
            .doOnNext {
                // queryDraft looks for a stored draft with the same activityId and copies its id
                // onto this draft whenever it emits; insertDraftNote is then awaited with
                // blockingGet, holding the io thread until the write completes.
                viewModel.queryDraft(it.activityId)
                    .subscribe(Consumer { id ->
                        it.id = id
                    }, Consumer {})

                viewModel.insertDraftNote(it).blockingGet()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // Saving a draft closes the editor; on failure the stack trace is printed and the
                // screen stays open.
                activity.finish()
            }, Consumer {
                it.printStackTrace()
            })
        bindLifecycle(req, activity)
    }

    override fun clearDraft() {
        val draft = draftNoteLiveData?.value

        // With no stored draft there is nothing to delete, so the editor closes at once.
        if (draft == null) {
            activity.finish()
            return
        }

        // The row is deleted on the io scheduler, and the folder delete and finish run on the main
        // thread; a failed row delete reaches the empty error consumer, so the screen then stays
        // open.
        Completable.create { emitter ->
            viewModel.deleteDraftNote(draft)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
                try {
                    // Removes the draft files kept under this activity's folder. Any failure is
                    // ignored so the activity still closes.
                    val file = File("${getDraftDir()}/${spaceActivity?.id}")
                    attachFile(file)
                } catch (ignored: Exception) {
                }
                activity.finish()
            }, Consumer {})

    }

    override fun saveState(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        outState: Bundle
    ) {
        // clear() right after the call discards anything super.saveState put into the bundle, so
        // only the keys written below survive.
        super.saveState(tripleObservable, outState)
        outState.clear()
        // The TABS key marks the bundle as belonging to this punch editor.
        outState.putString(Constants.TABS, "PUNCH_EDITOR")
        // Null fields are simply left out of the bundle; restoreState then reads the empty default
        // and Gson gives null back.
        coterie?.run { outState.putString(Constants.COTERIE, Gson().toJson(this)) }
        label?.run { outState.putString(Constants.LABEL, Gson().toJson(this)) }
        contentText?.run { outState.putString(Constants.CONTENT_TEXT, this) }
        spaceActivity?.run { outState.putString(Constants.SPACE_ACTIVITY, Gson().toJson(this)) }
        editorModel?.run { outState.putString(Constants.TYPE_EDITOR_EXT_MODEL, Gson().toJson(this)) }
        partition?.run { outState.putString(Constants.PARTITION, Gson().toJson(this)) }

        // Builds and inserts a draft the same way saveDraft does, but never finishes the activity,
        // so each state save also writes a draft row.
        val req = tripleObservable.map { triple ->
            val draft = DraftNote().apply {
                draftNoteLiveData?.value?.let { id = it.id }
                groupId = coterie?.identifier ?: ""
                content = triple.third
                editorModel?.let { model ->
                    activityId = model.activityId
                    subjectId = model.subjectId
                    punchDate = model.punchDate ?: ""
                    cardType = model.cardType
                    partitionId = partition?.id ?: ""
                }
                tags = Config.GSON.toJson(triple.first)
                attachments = Config.GSON.toJson(triple.second)
            }
            draft
        }.compose(applyIoSchedulers())
            .doOnNext {
                viewModel.queryDraft(it.activityId)
                    .subscribe(Consumer { id ->
                        it.id = id
                    }, Consumer {})
                viewModel.insertDraftNote(it).blockingGet()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
            }, Consumer {
                // Failures are only printed; saving state does not depend on the draft write
                // succeeding.
                it.printStackTrace()
            })
        bindLifecycle(req, activity)

    }

    override fun restoreState(outState: Bundle) {
        // The base state is restored first, and then every field is overwritten from the keys that
        // saveState wrote.
        super.restoreState(outState)
        outState.run {
            // A missing key yields an empty string, which Gson parses to null, so a field that was
            // absent when saved comes back null.
            coterie = Config.GSON
                .fromJson<Coterie>(getString(Constants.COTERIE, ""), object : TypeToken<Coterie>() {}.type)
            label = Config.GSON.fromJson<Label>(getString(Constants.LABEL, ""), object : TypeToken<Label>() {}.type)
            // Without a default, getString returns null when the text was not saved.
            contentText = getString(Constants.CONTENT_TEXT)
            spaceActivity = Config.GSON
                .fromJson<SpaceActivity>(getString(Constants.SPACE_ACTIVITY, ""), object : TypeToken<SpaceActivity>() {}.type)
            editorModel = Config.GSON
                .fromJson<TypeEditorExtModel>(getString(Constants.TYPE_EDITOR_EXT_MODEL, ""), object : TypeToken<TypeEditorExtModel>() {}.type)
            partition = Config.GSON
                .fromJson<Partition>(getString(Constants.PARTITION, ""), object : TypeToken<Partition>() {}.type)

        }
    }

    /** Caches the coterie's detail, which loadPinnedLabels reads. */
    private fun loadCoterieDetail(identifier: String?) {
        // A null or empty identifier skips the load; the loaded detail is kept in
        // CoterieDetailCache and the callback here does nothing.
        if (identifier.isNullOrEmpty()) return
        bindLifecycle(CoterieDetailCache.loadCoterie(identifier) {}, activity)
    }

    private fun loadAreaDetail(partitionId: String?) {
        // Returns early without a coterie identifier, since the area request needs it.
        val identifier = coterie?.identifier ?: return
        val req = AreaReq.getAreaDetail(identifier, partitionId ?: "")
            .compose(applySchedulers())
            .compose(handleApiError(identifier))
            .subscribe(Consumer {
                // The detail is cached under the same id that is then passed to loadPinnedLabels,
                // so its admin lookup finds the entry just saved; a null id becomes an
                // empty-string key in both places.
                AreaDetailCache.save(partitionId ?: "", it)
                loadPinnedLabels(partitionId)
            }, Consumer {})
        bindLifecycle(req, activity)
    }

    private fun loadPinnedLabels(partitionId: String?) {
        val identifier = coterie?.identifier ?: return
        // Returns when the coterie detail is not cached, so a call made before loadCoterieDetail
        // finishes has no effect.
        val response = CoterieDetailCache.getCoterie(identifier) ?: return

        // Open areas fetch their label list from the server for this partition; otherwise the
        // coterie's cached pinned labels are used.
        if (response.isOpenArea) {
            val req = LabelReq.getLabelList(identifier, partitionId ?: "")
                .compose(applySchedulers())
                .compose(handleApiError(identifier))
                .subscribe(Consumer { labels ->
                    labelsLiveData?.value = labels.labels.filter { l ->
                        LabelHelper.check(l, response.me)
                            && l.type_name == LabelType.normal.name
                    }.map {
                        // Each label is cloned before it is flagged, so the fetched label objects
                        // themselves are not marked clicked or pinned.
                        it.clone().apply {
                            isClicked = this.id == label?.id
                            this.isPinned = true
                        }
                    }
                }, Consumer {
                    it.printStackTrace()
                })
            bindLifecycle(req, activity)
        } else {
            val me = response.me?.apply {
                // The role from currentCoterieLiveData, when present, replaces the cached role;
                // apply changes the cached me object itself.
                currentCoterieLiveData?.value?.me?.let { role = it.role }
            }

            // Members listed as admins of this partition act as partition admins
            if (me != null && me.role == UserRole.member) {
                // A plain member whose id appears in the cached area's partition_admin_ids is
                // raised to partition_admin before the labels are filtered.
                AreaDetailCache.getArea(partitionId ?: "")?.run {
                    if (partition_admin_ids?.contains(me.id) == true) me.role = UserRole.partition_admin
                }
            }

            labelsLiveData?.let { data ->
                val list = arrayListOf<Label>()
                // A null pinned_labels list still emits an empty list, which clears any labels
                // shown before.
                response.pinned_labels?.filter { l ->
                    LabelHelper.check(l, me)
                        && l.type_name == LabelType.normal.name
                }?.forEach {
                    // Clones again keep the cached labels unflagged; only the clone matching the
                    // preselected label is marked clicked.
                    list.add(it.clone().apply {
                        isClicked = it.id == label?.id
                        isPinned = true
                    })
                }
                data.value = list
            }
        }
    }

    private fun buildHintText(spaceActivity: SpaceActivity): String {
        val hintBuilder = StringBuilder()

        // A count is treated as set when its text is not "0"; a text requirement adds the
        // formatted must_text_format line first.
        if (spaceActivity.textCount.toString() != "0") {
            hintBuilder.append(
                String.format(
                    getResString(R.string.must_text_format),
                    spaceActivity.textCount
                )
            )
        }

        // Counts how many of record, image and video are required; for example record 0, image 3
        // and video 2 give 2.
        val mediaCount = (if (spaceActivity.recordCount.toString() != "0") 1 else 0) +
                (if (spaceActivity.imageCount.toString() != "0") 1 else 0) + (if (spaceActivity.videoCount.toString() != "0") 1 else 0)

        // With two or more media kinds the prompt is joined from parts: record, image and video
        // give record, then the ideographic comma 、, then image, and, video; record and image
        // alone give record, and, image.
        val mediaText = if (mediaCount > 1) {
            (if (spaceActivity.textCount.toString() != "0") getResString(R.string.text_punch_note_prompt_01) else getResString(R.string.text_punch_note_prompt_02)) +
                    (if (spaceActivity.recordCount.toString() != "0") getResString(R.string.record) + (if (spaceActivity.imageCount.toString() != "0" && spaceActivity.videoCount.toString() != "0") "、" else if (spaceActivity.imageCount.toString() == "0" && spaceActivity.videoCount.toString() == "0") " " else getResString(
                        R.string.and
                    )) else "") +
                    (if (spaceActivity.imageCount.toString() != "0") getResString(R.string.image) + (if (spaceActivity.videoCount.toString() != "0") getResString(
                        R.string.and
                    ) else "") else "") +
                    (if (spaceActivity.videoCount.toString() != "0") getResString(R.string.video) else "")
        } else if (mediaCount == 1) {
            (if (spaceActivity.textCount.toString() != "0") getResString(R.string.text_punch_note_prompt_03) else getResString(R.string.text_punch_note_prompt_02)) +
                    (if (spaceActivity.recordCount.toString() != "0") getResString(R.string.record) else "") +
                    (if (spaceActivity.imageCount.toString() != "0") getResString(R.string.image) else "") +
                    (if (spaceActivity.videoCount.toString() != "0") getResString(R.string.video) else "")
        } else {
            // With no media required, select_choice is shown only when there is no text
            // requirement either; otherwise the text line stands alone.
            if (hintBuilder.isEmpty()) getResString(R.string.select_choice) else ""
        }

        hintBuilder.append(mediaText)
        // For example textCount 50, record 0, image 3, video 2 gives the must_text_format line for
        // 50, then prompt_01 followed by image, and, video.
        return hintBuilder.toString()
    }

}
