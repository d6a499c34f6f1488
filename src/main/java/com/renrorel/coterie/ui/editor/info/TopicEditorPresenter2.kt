/*
 * Backs a topic editor screen by turning launch arguments into LiveData the view observes, and by
 * turning the view's label, file and content streams into stored upload or draft records.
 * handleIntent reads the arguments from the intent URI, and restoreState reads them from a Bundle,
 * into the private fields. One of them must run before loadData, which only reads those fields and
 * then either fetches the edited topic or looks up the coterie's local draft. uploadTopic and
 * saveDraft zip the editor's triple with an extra triple, build a record, save it through
 * TopicEditorRepository and then finish the activity. A partition chosen elsewhere arrives through
 * onRequestResult, which reloads area detail, permissions, activities and labels.
 */
package com.renrorel.coterie.ui.editor.info

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.room.EmptyResultSetException

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.db.UploadTopic
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.req.AreaRequests as AreaReq
import com.renrorel.coterie.network.req.LabelRequests as LabelReq
import com.renrorel.coterie.network.req.TopicReq
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.PermissionChecker
import com.renrorel.coterie.ui.service.ActivityLauncher
import com.renrorel.coterie.utils.Config
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LabelPermissions
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList

/**
 * Implements EditorOptions and creates the LiveData fields it declares. Screen state lives in
 * those LiveData fields, and launch state lives in the private fields below.
 */
class TopicEditorPresenter2(private val activity: AppBaseActivity): EditorOptions(activity) {

    /**
     * Returns the constructor's AppBaseActivity, which supplies string resources and every
     * bindLifecycle call.
     */
    override fun getActivity() = activity

    /**
     * Used only by loadPermissions, despite its name.
     */
    private val coterieRepository = PermissionChecker()
    /**
     * These fields, down to partition except repository, are the launch arguments. They stay null
     * (fromLink stays false) until handleIntent or restoreState fills them, and saveState writes
     * them back.
     */
    private var selectedIds: ArrayList<String>? = null
    private var tagNames: ArrayList<String>? = null
    private var label: Label? = null
    /**
     * When non-null the editor edits an existing topic: loadData fetches its detail, and
     * uploadTopic prefers this id over the draft's topicId.
     */
    private var topicId: String? = null
    private var coterie: Coterie? = null     // 当前小圈子
    private val repository: TopicEditorRepository = TopicEditorRepository()
    private var fromLink: Boolean = false
    private var content: String? = null
    /**
     * Replaced by refreshPartitionState, loadAreaDetail and the topic detail response.
     * refreshPartitionState compares its id with selectedPartition to decide whether the area
     * changed.
     */
    private var partition: Partition? = null

    /**
     * The parent's LiveData fields are nullable and every write below uses ?.value, so without
     * this block each assignment would be silently skipped.
     */
    init {
        enable = MutableLiveData()
        initGroup = MutableLiveData()
        creationContent = MutableLiveData()
        moments = MutableLiveData()
        tags = MutableLiveData()
        coterieLive = MutableLiveData()
        topicLabelLive = MutableLiveData()
        partitionLive = MutableLiveData()
        labelsLive = MutableLiveData()
        draftTopicLive = MutableLiveData()
        topicIdLive = MutableLiveData()
        topicLive = MutableLiveData()
        spaceActivityLive = MutableLiveData()
        extraEnable = MutableLiveData()
        toastLive = MutableLiveData()
        basic = MutableLiveData()
        permissionByName = MutableLiveData()
        permissionLive = MutableLiveData()
        titleLive = MutableLiveData()
    }

    /**
     * zipWith pairs the nth item of each stream, so one UploadTopic is built for each pair and
     * nothing is built once either stream completes. Only the second element of the extra triple,
     * the vote, is used.
     */
    override fun uploadTopic(tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
                             extTripleObservable: Observable<Triple<Any, Any, Any>>) {
        val tripleFlowable = tripleObservable
            .zipWith(extTripleObservable, BiFunction<Triple<List<Label>, List<FileData>, String>,
                    Triple<Any, Any, Any>, UploadTopic> { labelFileJson, t2 ->

                UploadTopic().apply {
                    val strippedTitle = this@TopicEditorPresenter2.titleLive?.value?.trim()
                    // The trimmed title has its newlines replaced by spaces, so " Hi\nthere "
                    // becomes "Hi there"; a null title becomes "".
                    title = strippedTitle?.replace("\n", " ") ?: ""
                    // Carries the loaded draft's id into the upload record.
                    draftTopicLive?.value?.let {
                        this.id = it.id
                    }
                    // Falls back from the field to the loaded draft's topicId, then to "".
                    this.topicId = this@TopicEditorPresenter2.topicId ?: draftTopicLive?.value?.topicId ?: ""
                    // Upload reads partitionLive, while drafts read `partition`. These differ when
                    // loadData put a placeholder partition into partitionLive while
                    // `partition` stayed null.
                    this.partitionId = partitionLive?.value?.id ?: ""
                    this.content = labelFileJson.third
                    this.vote = Config.GSON.toJson(t2.second)
                    this.groupId = coterie?.identifier ?: ""
                    this.tags = Config.GSON.toJson(labelFileJson.first)
                    this.fileList = Config.GSON.toJson(labelFileJson.second)
                    this.isUpload = 2
                }
            }).compose(RequestHelper.observableTransformer())
            .doOnNext {
                // Saving happens in doOnNext, before the main-thread subscriber, so the record is
                // stored before the activity closes.
                repository.saveUploadTopic(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Without a coterie, nothing is launched, no result is set and the activity stays
                // open.
                val identifier = this.coterie?.identifier ?: return@subscribe
                ActivityLauncher.start(activity as Context, identifier)
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }) { error: Throwable ->
                LogUtils.e("Rxjava2.0", error.message.toString())
            }
        RequestHelper.bindLifecycle(tripleFlowable, activity as FragmentActivity)
    }

    /**
     * Same zip as uploadTopic, but the second element is an Att and the title keeps its newlines.
     * Unlike the upload record, this draft gets no topicId or isUpload, and its partitionId comes
     * from the partition field.
     */
    override fun saveDraft(tripleObservable: Observable<Triple<List<Label>, Att, String>>,
                           extTripleObservable: Observable<Triple<Any, Any, Any>>) {
        val tripleFlowable = tripleObservable
            .zipWith(extTripleObservable, BiFunction<Triple<List<Label>, Att, String>, Triple<Any, Any, Any>, DraftTopic>
            { labelFileJson, t2 ->
                DraftTopic().apply {
                    val strippedTitle = this@TopicEditorPresenter2.titleLive?.value?.trim()
                    title = strippedTitle ?: ""
                    draftTopicLive?.value?.let {
                        this.id = it.id
                    }
                    this.content = labelFileJson.third
                    this.groupId = coterie?.identifier ?: ""
                    this.vote = Config.GSON.toJson(t2.second)
                    this.tags = Config.GSON.toJson(labelFileJson.first)
                    this.attachments = Config.GSON.toJson(labelFileJson.second)
                    this.partitionId = this@TopicEditorPresenter2.partition?.id ?: ""
                }
            }).compose(RequestHelper.observableTransformer())
            .doOnNext { it ->
                val thisDoOnNext: DraftTopic = it
                val string: String = "doOnNext current thread = ${Thread.currentThread().name}"
                LogUtils.log("rxjava2.0", string)
                // 沿用该圈子已有草稿的 id
                val single = repository.findDraftTopicByGroup(thisDoOnNext.groupId)
                    .subscribe({
                        thisDoOnNext.id = it.id
                    }) {
                    }

                repository.saveDraftTopic(thisDoOnNext)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val string = "subscribe current thread = ${Thread.currentThread().name}"
                LogUtils.log("rxjava2.0", string)
                // The activity closes only on success; an error is just logged.
                activity.finish()

            }) { it ->
                LogUtils.log("rxjava2.0", it.message.toString())
            }
        RequestHelper.bindLifecycle(tripleFlowable, activity as FragmentActivity)
    }

    /**
     * Depends on handleIntent or restoreState having filled the fields. coterie and topicId are
     * published only when they are non-null.
     */
    override fun loadData() {

        coterie?.let {
            coterieLive?.value = it
        }

        // 帖子 id 有值，表明编辑帖子
        topicId?.let {
            topicIdLive?.value = it
        }


        // Picks the partition to show in this order: the field if set; otherwise, when the cached
        // coterie has open areas, a placeholder named with the choice_area string; otherwise null.
        // The topic detail response below can later replace it.
        if (partition != null) {
            partitionLive?.value = partition
        } else {
            // With no coterie the lookup key is "". A null result makes the isOpenArea test false,
            // so partitionLive becomes null.
            val coterieDetail = CoterieStore.getCoterie(coterie?.identifier ?: "")
            if (coterieDetail?.isOpenArea() == true) {
                val p = Partition("").apply {
                    name = getActivity().resString(R.string.choice_area)
                }
                partitionLive?.value = p
            } else {
                partitionLive?.value = null
            }
        }


        // initGroup tells the view whether the editor came from a link, and the editor is always
        // enabled here.
        initGroup?.value = fromLink
        enable?.value = true
        if (fromLink) { // 从外部深度链接进入
            // For a link, non-empty content wins. selectedIds and tagNames are published only when
            // content is null or empty, and each only when it is itself non-empty.
            if (content.isNullOrEmpty()) {
                if (!selectedIds.isNullOrEmpty()) {
                    moments?.value = selectedIds // 设置标签
                }

                if (!tagNames.isNullOrEmpty()) {
                    tags?.value = tagNames
                }
            } else {
                creationContent?.value = content // 设置新建帖内容
            }
        } else { // 展示草稿箱内容
            // A non-empty topicId means editing. Without a coterie, a toast is shown and nothing
            // else loads.
            if (!topicId.isNullOrEmpty()) {
                val gid = coterie?.identifier
                if (gid == null) {
                    toastLive?.value = getActivity().resString(R.string.coterie_info_error)
                    return
                }

                // On success the title and topic are shown, and a partition on the topic replaces
                // both the field and partitionLive. Errors get no handling in this subscriber.
                val topicRequest = TopicReq.topicDetail(gid, topicId ?: "", true)
                    .compose(RequestHelper.delayTransformer())
                    .compose(RequestHelper.coterieErrorTransformer(gid))
                    .subscribe({ topic ->
                        this@TopicEditorPresenter2.topicLive?.value = topic
                        titleLive?.value = topic.title
                        topic?.partition?.let {
                            partition = it
                            partitionLive?.value = it
                        }

                    }) {
                    }

                RequestHelper.bindLifecycle(topicRequest, activity as FragmentActivity)
            } else {
                // With no topicId, the coterie's local draft is looked up. Room's
                // EmptyResultSetException signals that no draft row exists, and only then is the
                // launch label shown. Any other error shows nothing.
                val zipSource = coterie?.identifier?.let {
                    repository.findDraftTopicByGroup(it)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            draftTopicLive?.value = it
                        }) {
                            if (it is EmptyResultSetException) {
                                if (label != null) {
                                    topicLabelLive?.value = label
                                }
                            }
                        }
                }

                // zipSource is null only when there is no coterie. In that case the launch label
                // is published and no draft lookup runs.
                if (zipSource == null) {
                    if (label != null) {
                        topicLabelLive?.value = label
                    }
                    return
                }

                RequestHelper.bindLifecycle(zipSource, activity as FragmentActivity)
            }

        }

    }

    /**
     * A null intent or URI leaves every field untouched. A missing query parameter reaches
     * Gson.fromJson as null, which yields null for that field, while fromLink defaults to false.
     */
    override fun handleIntent(intent: Intent?) {
        if (intent != null) {
            val uri = intent.data
            uri?.run {
                fromLink = getBooleanQueryParameter(IntentKeys.Keys.fromLinkKey, false) // 判断是否来自外部移动端系统
                content = getQueryParameter(IntentKeys.Keys.contentKey) // 是否有内容（（可能出现需要编辑的情况）
                selectedIds = Config.GSON.fromJson(getQueryParameter(IntentKeys.Keys.selectedIdsKey), IdListTypeToken().type)
                tagNames = Config.GSON.fromJson(getQueryParameter(IntentKeys.Keys.tagNamesKey), TagListTypeToken().type)
                coterie = Config.GSON.fromJson(getQueryParameter(IntentKeys.Keys.coterieKey), CoterieTypeToken().type)
                label = Config.GSON.fromJson(getQueryParameter(IntentKeys.Keys.labelKey), LabelTypeToken().type)
                topicId = getQueryParameter(IntentKeys.Keys.topicIdKey)
                partition = Config.GSON.fromJson(getQueryParameter(IntentKeys.Keys.partitionKey), PartitionTypeToken().type)
            }
        }
    }

    /**
     * Reads the keys written by saveState. Absent JSON keys fall back to "", which Gson decodes
     * to null, so the matching field becomes null.
     */
    override fun restoreState(outState: Bundle) {
        // The parent restores its part first, and then every field here is overwritten. Absent
        // content and topicId keys give null.
        super.restoreState(outState)

        fromLink = outState.getBoolean(IntentKeys.Keys.fromLinkKey, false) // 判断是否来自外部移动端系统
        content = outState.getString(IntentKeys.Keys.contentKey) // 是否有内容（（可能出现需要编辑的情况）
        selectedIds = Config.GSON.fromJson(outState.getString(IntentKeys.Keys.selectedIdsKey, ""),
            SavedIdListTypeToken().type)
        tagNames = Config.GSON.fromJson(outState.getString(IntentKeys.Keys.tagNamesKey, ""),
            SavedTagListTypeToken().type)
        coterie = Config.GSON.fromJson(outState.getString(IntentKeys.Keys.coterieKey, ""),
            SavedCoterieTypeToken().type)
        label = Config.GSON.fromJson(outState.getString(IntentKeys.Keys.labelKey, ""), SavedLabelTypeToken().type)
        topicId = outState.getString(IntentKeys.Keys.topicIdKey)
        partition = Config.GSON.fromJson(outState.getString(IntentKeys.Keys.partitionKey, ""),
            SavedPartitionTypeToken().type)

    }

    /**
     * Only request code 0 is handled; every other code is ignored.
     */
    override fun onRequestResult(requestCode: Int) {
        when (requestCode) {
            0 -> refreshPartitionState()
        }
    }

    /**
     * Adopts the selected partition only when its id differs from the current one. For example,
     * current "a" with selected "b" makes partition "b", fetches detail for "b", and the three
     * loads below use "b". A null selection keeps "a", but the loads still run.
     */
    private fun refreshPartitionState() {

        val p = selectedPartition?.value
        if (p != null && p.id != partition?.id) {
            partition = selectedPartition?.value
            partition?.id?.let {
                loadAreaDetail(it)
            }
        }



        // These loads always run, even when the partition is unchanged, and they use partition?.id
        // as it stands before loadAreaDetail responds.
        val names = arrayOf(Permissions.create_daka.name, Permissions.mall_topic_create.name)
        loadPermissions(names, partition?.id)
        loadAreaActivity(partition?.id)
        loadAreaLabels(partition?.id)
    }

    override fun uploadFiles(uploadFiles: List<FileData>, tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
                                 extTripleObservable: Observable<Triple<Any, Any, Any>>) {
    }

    /**
     * When a draft is loaded, it is deleted on the io scheduler. Then, on the main thread, the
     * coterie's folder under draftFileDir is removed and the activity finishes. Exceptions from
     * the folder removal are swallowed, and an error from the delete leaves the activity open.
     */
    override fun clearDraft() {
        val subscribe = draftTopicLive?.value?.let { draftTopic ->
            Completable.create {
                repository.deleteDraftTopic(draftTopic)
                it.onComplete()
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    try {
                        val file = File(draftFileDir() + "/${coterie?.identifier}")
                        deleteDir(file)
                    } catch (e: Exception) {
                    }
                    activity.finish()
                }) {
                }
        }
        // subscribe is null exactly when draftTopicLive has no value, and then the activity
        // finishes at once.
        subscribe ?: activity.finish()
    }

    /**
     * Returns without touching labelsLive when there is no coterie or CoterieStore has no entry
     * for it. Open-area coteries fetch the area's labels from the server; other coteries use their
     * pinned_labels. Both branches then keep only visible labels of the normal type.
     */
    private fun loadAreaLabels(areaId: String?) {
        val gid = coterie?.identifier ?: return
        val coterie = CoterieStore.getCoterie(gid) ?: return
        if (coterie.isOpenArea() == true) {
            LabelReq.getLabelList(gid, areaId ?: "")
                    .compose(RequestHelper.singleTransformer())
                    .compose(RequestHelper.coterieErrorTransformer(gid))
                    .subscribe({
                        val thisAllLabels: LabelResponse = it
                        // The stored member's role is overwritten by coterieLive's member role
                        // when one is present.
                        val me = coterie.me?.apply {
                            coterieLive?.value?.me?.let { role = it.role }
                        }
                        if (me != null && me.role == UserRole.member) {
                            // A plain member is promoted to partition_admin when AreaCache lists
                            // their id among the area's partition_admin_ids. Roles other than
                            // member are never changed.
                            val adminIds = AreaCache.getArea(areaId ?: "")?.partition_admin_ids
                            if (adminIds != null && adminIds.contains(me.id ?: "")) {
                                me.role = UserRole.partition_admin
                            }
                        }
                        // For example, with labels A (visible, normal) and B (another type), only
                        // A is kept. A is marked clicked when its id equals the launch label's id.
                        // The server's Label objects are modified in place.
                        labelsLive?.value = thisAllLabels.labels.orEmpty().filter { label ->
                            LabelPermissions.isVisible(label, me) && label.type_name == LabelType.normal.name
                        }.onEach { label ->
                            label.clicked = (label.id == this@TopicEditorPresenter2.label?.id)
                            label.pinned = true
                        }.toMutableList()
                    }, { LogUtils.log("Rxjava2.0", it.message.toString()) })
                    .also {
                        RequestHelper.bindLifecycle(it, activity as FragmentActivity)
                    }
        } else {
            val me = coterie.me?.apply {
                coterieLive?.value?.me?.let { role = it.role }
            }
            if (me != null && me.role == UserRole.member) {
                val adminIds = AreaCache.getArea(areaId ?: "")?.partition_admin_ids
                if (adminIds != null && adminIds.contains(me.id ?: "")) {
                    me.role = UserRole.partition_admin
                }
            }
            // Pinned labels are cloned before the flags are set, so the coterie's own list keeps
            // its values.
            labelsLive?.value = arrayListOf<Label>().also { list ->
                coterie.pinned_labels?.filter { LabelPermissions.isVisible(it, me) && it.type_name == LabelType.normal.name }
                        ?.forEach {
                            list.add(it.clone().apply {
                                clicked = (id == this@TopicEditorPresenter2.label?.id)
                                pinned = true
                            })
                        }
            }
        }
    }


    /**
     * Caches the area response under the coterie id and replaces the partition field and
     * partitionLive with its partition. Errors are dropped.
     */
    private fun loadAreaDetail(areaId: String) {
        val gid = coterie?.identifier ?: return
        AreaReq.getAreaDetail(gid, areaId)
            .compose(RequestHelper.singleTransformer())
            .compose(RequestHelper.coterieErrorTransformer(gid))
            .subscribe({
                AreaCache.save(gid, it)
                partition = it.partition
                partitionLive?.value = it.partition
            }, {

            }).also {
                RequestHelper.bindLifecycle(it, activity as FragmentActivity)
            }
    }

    /**
     * A null areaId is sent as "". A server error code of "-1" clears the activity; any other
     * server error shows its message as a toast. Other throwables are not handled here.
     */
    private fun loadAreaActivity(areaId: String?) {
        val gid = coterie?.identifier ?: return
        AreaReq.getAreaActivities(gid, areaId ?: "")
                .compose(RequestHelper.singleTransformer())
                .compose(RequestHelper.coterieErrorTransformer(gid, true, false))
                .subscribe({
                    spaceActivityLive?.value = it
                }, {
                    when (it) {
                        is ServerThrowable -> {
                            if (it.response.error.code == "-1") { // 表示没有活动
                                spaceActivityLive?.value = null
                            } else {
                                ToastUtils.show(it.response.error.message)
                            }
                        }
                    }
                })
                .also {
                    RequestHelper.bindLifecycle(it, activity as FragmentActivity)
                }
    }

    /** Where NewEditorActivity copies a draft's files, a folder for each coterie. */
    private fun draftFileDir() = LogUtils.getCacheDir(MyApp.instance) + "/draft"

    /**
     * deleteRecursively removes children before the folder itself and reports failures through its
     * Boolean result rather than by throwing.
     */
    private fun deleteDir(dir: File) {
        dir.deleteRecursively()
    }

    /**
     * Does nothing without a coterie. The result reaches permissionLive through the checker's
     * callback.
     */
    private fun loadPermissions(permissions: Array<String>, partitionId: String?) {
        val gid = coterie?.identifier ?: return
        coterieRepository.requestPermissions(gid, partitionId, permissions) {
            permissionLive?.value = it
        }
    }

    /**
     * Writes the launch fields to the Bundle and also stores a draft built from the current editor
     * content. The draft is stored only when a coterie identifier exists.
     */
    override fun saveState(tripleObservable: Observable<Triple<List<Label>, Att, String>>,
                                      outState: Bundle) {
        super.saveState(tripleObservable, outState)

        // Clearing after super.saveState discards anything the parent wrote. Null fields are not
        // written, so restoreState falls back to its defaults for them.
        outState.clear()
        // This page marker is the one extra key; restoreState does not read it.
        outState.putString(IntentKeys.Keys.pageKey, "TOPIC_EDITOR")
        outState.putBoolean(IntentKeys.Keys.fromLinkKey, fromLink) // 判断是否来自外部移动端系统
        content?.let {
            outState.putString(IntentKeys.Keys.contentKey, it) // 是否有内容（（可能出现需要编辑的情况）
        }
        // Lists and objects are stored as JSON strings, which restoreState decodes with
        // Config.GSON and the Saved type tokens.
        selectedIds?.let { outState.putString(IntentKeys.Keys.selectedIdsKey, Gson().toJson(it)) }
        tagNames?.let { outState.putString(IntentKeys.Keys.tagNamesKey, Gson().toJson(it)) }
        coterie?.let { outState.putString(IntentKeys.Keys.coterieKey, Gson().toJson(it)) }
        label?.let { outState.putString(IntentKeys.Keys.labelKey, Gson().toJson(it)) }
        topicId?.let { outState.putString(IntentKeys.Keys.topicIdKey, it) }
        partition?.let {
            outState.putString(IntentKeys.Keys.partitionKey, Gson().toJson(it))
        }

        // Builds the same DraftTopic as saveDraft, except that there is no extra triple, so no
        // vote is stored. The activity is not finished, and success or failure is only logged.
        coterie?.identifier?.let { identifier ->
            val request = tripleObservable
                    .map { triple ->
                        DraftTopic().apply {
                            val strippedTitle = this@TopicEditorPresenter2.titleLive?.value?.trim()
                            title = strippedTitle ?: ""
                            draftTopicLive?.value?.let {
                                this.id = it.id
                            }
                            this.content = triple.third
                            this.groupId = identifier
                            this.tags = Config.GSON.toJson(triple.first)
                            this.attachments = Config.GSON.toJson(triple.second)
                            this.partitionId = this@TopicEditorPresenter2.partition?.id ?: ""
                        }
                    }
                    .compose(RequestHelper.observableTransformer())
                    .doOnNext { draftTopic ->
                        val single = repository.findDraftTopicByGroup(draftTopic.groupId)
                            .subscribe({
                                draftTopic.id = it.id
                            }) {
                            }
                        repository.saveDraftTopic(draftTopic)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        LogUtils.log("rxjava2.0", "onSaveInstanceState = succeed")
                    }) {
                        LogUtils.log("rxjava2.0", "onSaveInstanceState = failed ${it.message}")
                    }
            RequestHelper.bindLifecycle(request, activity as FragmentActivity)
        }


    }

    /**
     * Subclassing TypeToken keeps the generic argument at runtime, so Gson builds
     * ArrayList<String> and the model types instead of raw maps. These private tokens serve
     * handleIntent.
     */
    private class IdListTypeToken : TypeToken<ArrayList<String>>()
    private class TagListTypeToken : TypeToken<ArrayList<String>>()
    private class CoterieTypeToken : TypeToken<Coterie>()
    private class LabelTypeToken : TypeToken<Label>()
    private class PartitionTypeToken: TypeToken<Partition>()

    /**
     * Public tokens used by restoreState; they describe the same types as the private tokens
     * above.
     */
    class SavedIdListTypeToken : TypeToken<ArrayList<String>>()
    class SavedTagListTypeToken : TypeToken<ArrayList<String>>()
    class SavedCoterieTypeToken : TypeToken<Coterie>()
    class SavedLabelTypeToken : TypeToken<Label>()
    class SavedPartitionTypeToken : TypeToken<Partition>()
}
