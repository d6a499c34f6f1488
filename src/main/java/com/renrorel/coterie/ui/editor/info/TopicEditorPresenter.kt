/*
 * Drives the topic editor. It reads the coterie from the launching intent, restores and then
 * removes any stored draft, and turns the editor's content into an UploadTopic saved through
 * TopicEditorRepository. State flows through LiveData fields created in init, which
 * AreaDetailConsumer and LabelsConsumer also write to. The coterie field is set by handleIntent
 * and read by every loader, so handleIntent must run before loadData and the partition loaders, or
 * they return early. Picking a partition (onRequestResult with position 0) triggers the area,
 * permission, activity and label requests, and each subscription is passed to
 * RequestHelper.bindToActivity.
 */
package com.renrorel.coterie.ui.editor.info

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.R
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.db.UploadTopic
import com.renrorel.coterie.extension.stringOf as getStringRes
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
import com.renrorel.coterie.network.req.CoterieRequests as CoterieReq
import com.renrorel.coterie.network.req.LabelRequests as LabelReq
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.service.ActivityLauncher
import com.renrorel.coterie.utils.Config
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LabelPermissions
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.extension.showToast
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

/**
 * 话题编辑页的数据加载与提交
 */
class TopicEditorPresenter(private val activity: AppBaseActivity) :
    EditorOptions(activity) {
    /**
     * Shared with SaveDraftOnSubscribe, which removes drafts through it.
     */
    internal val mTopicEditorRepository = TopicEditorRepository()
    /**
     * Last partition whose detail was requested; it is compared with selectedPartition to skip
     * repeat area-detail loads.
     */
    private var partition: Partition? = null
    private var coterie: Coterie? = null

    /**
     * The LiveData this class writes to are created here; all writes elsewhere use ?., so without
     * this they would be skipped silently.
     */
    init {
        loadingLive = MutableLiveData()
        draftTopicLive = MutableLiveData()
        coterieLive = MutableLiveData()
        labelsLive = MutableLiveData()
        partitionLive = MutableLiveData()
        permissionByName = MutableLiveData()
        spaceActivityLive = MutableLiveData()
    }

    override fun getActivity(): AppBaseActivity {
        return activity
    }

    override fun handleIntent(intent: Intent?) {
        intent?.data?.let {
            // Parses the JSON in the coterie query parameter of the intent's data URI; with no
            // data URI the coterie field is left unchanged.
            coterie = Config.GSON.fromJson<Coterie>(it.getQueryParameter(IntentKeys.coterie), CoterieTypeToken().type)
        }
    }

    override fun loadData() {
        coterie?.let { c ->
            coterieLive?.value = c
        }

        // The CoterieStore entry, not the intent's coterie, decides whether the coterie uses open
        // areas; a missing identifier looks up the key "".
        val c = CoterieStore.getCoterie(coterie?.identifier ?: "")

        if (c != null && c.isOpenArea) {
            // Open-area coteries start with a placeholder partition whose id is empty and whose
            // name is the choice_area string, so uploadTopic sends an empty partitionId until one
            // is chosen.
            partitionLive?.let { it.value = Partition("").also { it.name = getActivity().getStringRes(R.string.choice_area) } }
        } else {
            partitionLive?.value = null
        }

        // Set before the draft query and cleared when that query ends.
        loadingLive?.value = true
        coterie?.identifier?.let {
            // The query runs on the io scheduler and delivers on the main thread; a failure, such
            // as an empty result, goes to EmptyResultIgnorer and leaves draftTopicLive unchanged.
            val d = mTopicEditorRepository
                    .findDraftTopicByGroup(it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { loadingLive?.value = false }
                    .subscribe({ t ->
                        this.draftTopicLive?.value = t

                        // The draft just restored is removed from storage in the background right
                        // away; its result and any error are ignored.
                        Completable.create(SaveDraftOnSubscribe(t, this))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ }, { })

                    }, EmptyResultIgnorer)

            RequestHelper.bindToActivity(d, activity)
        }
    }

    override fun uploadTopic(tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {
        // Maps the (labels, files, content) triple into an UploadTopic; titleLive supplies the
        // title and a restored draft supplies the id, so the upload reuses that draft's id.
        // Failures anywhere in the chain are only logged through LogErrorConsumerB.
        val d = tripleObservable.map {
            val draftTopic = UploadTopic()

            draftTopic.title = titleLive?.value ?: ""
            draftTopicLive?.value?.id?.let { id -> draftTopic.id = id }
            draftTopic.topicId = ""
            draftTopic.partitionId = partitionLive?.value?.id ?: ""
            draftTopic.content = it.third
            draftTopic.groupId = coterie?.identifier ?: ""
            // Labels and files are stored as Gson JSON strings.
            draftTopic.tags = Config.GSON.toJson(it.first)
            draftTopic.fileList = Config.GSON.toJson(it.second)
            draftTopic.isUpload = 2
            draftTopic.type = "1"
            return@map draftTopic
        }
                .compose(RequestHelper.uploadScheduler<UploadTopic>())
                .doOnNext {
                    val current = Thread.currentThread()
                    LogUtils.log("rxjava2.0", "doOnNext current thread = " + current.name)
                    // Each mapped topic is saved through the repository before the result is
                    // handed to the main thread.
                    mTopicEditorRepository.saveUploadTopic(it)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val current = Thread.currentThread()
                    LogUtils.log("rxjava2.0", "subscribe current thread = " + current.name)
                    // The activity is launched, given RESULT_OK and finished only when the coterie
                    // has an identifier; otherwise the editor stays open after saving.
                    coterie?.identifier?.let { identifier ->
                        ActivityLauncher.launch(activity, identifier)
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    }

                }, LogErrorConsumerB)

        RequestHelper.bindToActivity(d, activity)
    }

    override fun saveDraft(tripleObservable: Observable<Triple<List<Label>, Att, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {
    }

    override fun uploadFiles(uploadFiles: List<FileData>, tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {
    }

    override fun clearDraft() {
        // With a loaded draft, the activity finishes only after the background removal completes;
        // if removal fails, IgnoreErrorConsumer drops the error and the activity is not finished.
        draftTopicLive?.value?.let {
            Completable.create(SaveDraftOnSubscribe(it, this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action { activity.finish() }, IgnoreErrorConsumer)
        } ?: kotlin.run {
            // No draft was loaded, so there is nothing to remove before closing.
            activity.finish()
        }
    }

    override fun onRequestResult(position: Int) {
        // Only position 0 reacts; every other position is ignored.
        if (position == 0) {
            refreshPartitionState()
        }
    }

    private fun refreshPartitionState() {
        // For example, a cached partition of null and a selection id of "p1" cache p1 and load its
        // detail; a second call with p1 skips the detail load but repeats the three requests
        // below.
        selectedPartition?.value?.let { selected ->
            if (selected.id != partition?.id) {
                partition = selectedPartition?.value

                partition?.id?.let {
                    loadAreaDetail(it)
                }
            }
        }

        // These run on every call, even when the partition is unchanged or null; each callee
        // decides how to treat a null id.
        loadPermission(partition?.id)
        loadSpaceActivity(partition?.id)
        loadLabels(partition?.id)
    }

    private fun loadPermission(pId: String?) {
        val coterie = coterie ?: return
        val groupId = coterie.identifier ?: return

        // Asks whether the user has the create_daka permission in the group, scoped to pId when
        // given; errors are dropped by IgnorePermissionErrorConsumer and permissionByName keeps
        // its old value.
        val d = CoterieReq
                .checkPermission(groupId, pId, Permissions.create_daka.name)
                .compose(RequestHelper.requestScheduler())
                .compose(RequestHelper.loadingTransformer(groupId))
                .subscribe({
                    permissionByName?.value = it
                }, IgnorePermissionErrorConsumer)

        RequestHelper.bindToActivity(d, activity)
    }

    /**
     * 加载空间活动状态
     */
    private fun loadSpaceActivity(pId: String?) {
        val coterie = coterie ?: return
        val groupId = coterie.identifier ?: return

        // A null pId is sent as ""; unlike the other requests, loadingTransformer is given the
        // extra flags true and false here.
        val d = AreaReq
                .getAreaActivities(groupId, pId ?: "")
                .compose(RequestHelper.requestScheduler())
                .compose(RequestHelper.loadingTransformer(groupId, true, false))
                .subscribe({
                    spaceActivityLive?.value = it
                }, {
                    // Only ServerThrowable is handled: code "-1" clears spaceActivityLive, while
                    // any other code shows the server message as a toast and keeps the old value.
                    // Other errors are ignored.
                    if (it is ServerThrowable) {
                        if (it.error.error.code != "-1") {
                            it.error.error.message.showToast()
                        } else {
                            spaceActivityLive?.value = null
                        }
                    }
                })

        RequestHelper.bindToActivity(d, activity)
    }

    private fun loadAreaDetail(partitionId: String) {
        val coterie = coterie ?: return
        val groupId = coterie.identifier ?: return

        // On success AreaDetailConsumer caches the detail and publishes its partition; errors are
        // dropped by IgnoreAreaErrorConsumer.
        val d = AreaReq
                .getAreaDetail(groupId, partitionId)
                .compose(RequestHelper.requestScheduler())
                .compose(RequestHelper.loadingTransformer(groupId))
                .subscribe(AreaDetailConsumer(groupId, this, partitionId), IgnoreAreaErrorConsumer)

        RequestHelper.bindToActivity(d, activity)
    }

    private fun loadLabels(partitionId: String?) {
        val coterie = coterie ?: return
        val groupId = coterie.identifier ?: return
        // Without a CoterieStore entry, no labels are published.
        val c = CoterieStore.getCoterie(groupId) ?: return

        // Open-area coteries fetch labels per partition from the server and filter them in
        // LabelsConsumer; others build the list locally from pinned_labels.
        if (c.isOpenArea) {
            val d = LabelReq
                    .getLabelList(groupId, partitionId ?: "")
                    .compose(RequestHelper.requestScheduler())
                    .compose(RequestHelper.loadingTransformer(groupId))
                    .subscribe(LabelsConsumer(c, groupId, this, partitionId), LogErrorConsumer)

            RequestHelper.bindToActivity(d, activity)
        } else {
            // This is the same role adjustment as in LabelsConsumer: take the role shown in
            // coterieLive, then promote a member who is listed in the cached partition's admin
            // ids.
            val me = c.me?.also { user ->
                coterieLive?.value?.me?.let { user.role = it.role }
            }

            if (me != null && me.role == UserRole.member) {
                val partition = AreaCache.getArea(partitionId ?: "")

                if (partition?.partition_admin_ids?.contains(me.id ?: "") == true) {
                    me.role = UserRole.partition_admin
                }
            }

            // A null pinned_labels yields an empty list; for each kept label, the result of
            // clone() is marked pinned before being added.
            labelsLive?.value = ArrayList<Label>().apply {
                c.pinned_labels?.filter {
                    LabelPermissions.check(it, me) &&
                            it.type_name == LabelType.normal.name
                }?.forEach {
                    val clone = it.clone()
                    clone.pinned = true

                    this.add(clone)
                }
            }
        }
    }
}
