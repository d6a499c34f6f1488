package com.renrorel.coterie.ui.editor.info

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.db.DraftNote
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.PunchNoteRequestModel
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.model.event.FinishPunchNoteEvent
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.req.SpaceActivityRequest
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.UploadAttachmentObject
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.utils.LabelPermissions
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.au
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File

open class PunchEditorPresenter(
    val activity: AppBaseActivity,
    private val viewModel: TopicEditorRepository
) {
    private val areaRepository by lazy { AreaRepository(activity) }

    private var coterie: Coterie? = null
    private var label: Label? = null
    private var spaceActivity: SpaceActivity? = null
    private var partition: Partition? = null
    var editorExt: TypeEditorExtModel? = null

    val coterieLive: MutableLiveData<Coterie>? = MutableLiveData()
    val labelsLive: MutableLiveData<MutableList<Label>>? = MutableLiveData()
    val partitionLive: MutableLiveData<Partition>? = MutableLiveData()
    val draftNoteLive: MutableLiveData<DraftNote>? = MutableLiveData()

    /**
     * If external storage is unavailable the path starts with the text "null".
     */
    fun getDraftDir(): String =
            activity.getExternalFilesDir(null)?.absolutePath + "/coterie_drafts"

    fun attachFile(file: File) {
        file.deleteRecursively()
    }

    fun parseData(
        coterieJson: String?,
        labelJson: String?,
        spaceActivityJson: String?,
        editorExtJson: String?,
        partitionJson: String?
    ) {
        val gson = Gson()
        // Gson returns null for a null string, so a missing input leaves its field null.
        coterie = gson.fromJson(coterieJson, object : TypeToken<Coterie>() {}.type)
        label = gson.fromJson(labelJson, object : TypeToken<Label>() {}.type)
        spaceActivity = gson.fromJson(spaceActivityJson, object : TypeToken<SpaceActivity>() {}.type)
        editorExt = gson.fromJson(editorExtJson, object : TypeToken<TypeEditorExtModel>() {}.type)
        partition = gson.fromJson(partitionJson, object : TypeToken<Partition>() {}.type)
    }

    fun deleteDraft() {
        // With no draft held there is nothing to delete, and delete errors are ignored.
        val draftNote = draftNoteLive?.value ?: return
        Completable.create {
            viewModel.deleteDraftNote(draftNote)
            it.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ }, { })
    }

    fun saveDraft(draftNote: DraftNote) {
        // Insert or update is chosen by whether a draft is held in draftNoteLive.
        if (draftNoteLive?.value == null) {
            // a new draft takes the id assigned on insert
            viewModel.insertDraftNote(draftNote)
                .subscribe({ note -> draftNote.id = note.id }, { })
        } else {
            viewModel.updateDraftNote(draftNote)
                .subscribe({ }, { e -> LogUtils.log("rxjava2.0", e.message.toString()) })
        }
    }

    fun loadData(coterieId: String?, areaId: String?) {
        if (!coterieId.isNullOrEmpty()) {
            // Labels are fetched only after the coterie detail succeeds, since filtering needs the
            // user's role from it.
            areaRepository.getCoterieDetail(coterieId)
                .subscribe({ response ->
                    areaRepository.getLabels(coterieId)
                        .subscribe({ labelResponse ->
                            val me = response.me?.apply {
                                // A role already held in coterieLive overrides the role in the
                                // fresh response.
                                coterieLive?.value?.me?.let { role = it.role }
                            }
                            // members who administer the area's partition get the partition admin role
                            if (me != null && me.role == UserRole.member) {
                                // Without an areaId the cache is looked up with an empty key.
                                val area = AreaCache.getArea(areaId ?: "")
                                if (area?.partition_admin_ids?.contains(me.id) == true) me.role = UserRole.partition_admin
                            }
                            // Only normal labels the user may use are offered, all pinned, with
                            // the one passed in preselected; a null label list sets labelsLive to
                            // null.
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
            areaRepository.getAreaDetail(areaId)
                .subscribe({ detail ->
                    AreaCache.save(areaId, detail)
                    partition = detail.partition
                    partitionLive?.value = detail.partition
                }, { })
        }
    }

    fun sendPunchNote(
        title: String,
        model: TypeEditorExtModel,
        labelsSource: Observable<Triple<List<Label>, List<FileData>, String>>,
        attachmentSource: Observable<Triple<Any?, Any?, Any?>>
    ) {
        // zip pairs the first emission of each source, so the request is built only after both
        // have emitted, and an error in either fails the whole send.
        Observable.zip(
            labelsSource,
            attachmentSource,
            BiFunction<Triple<List<Label>, List<FileData>, String>, Triple<Any?, Any?, Any?>, PunchNoteRequestModel> { t1, t2 ->
                val labels = ArrayList<String>()
                t1.first.forEach { labels.add(it.id) }
                PunchNoteRequestModel(
                    coterie?.identifier ?: "",
                    title,
                    t1.third,
                    labels,
                    t2.first as UploadAttachmentObject.Companion.Att
                )
            })
            .flatMap { punchNoteRequestModel ->
                SpaceActivityRequest.updatePunchNote(model.spaceActivityId, punchNoteRequestModel)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.body()!! }
            .subscribe({
                onTopicReceived(it)
            }) { throwable ->
                if (throwable is ServerThrowable) {
                    ToastUtils.show(throwable.error.error.message)
                }
                // Loading is hidden on every failure, but only server errors show a message.
                activity.showLoadingDefault(false)
            }
    }

    private fun onTopicReceived(topic: com.renrorel.coterie.model.Topic) {
        // the draft is removed off the main thread, the screen is closed on the activity's scope
        activity.lifecycleScope.launch(au.c()) {
            draftNoteLive?.value?.let { draftNote -> viewModel.deleteDraftNote(draftNote) }

            // lifecycleScope runs on the main dispatcher, so the file removal, event post and
            // finish() happen back on the main thread.
            withContext(activity.lifecycleScope.coroutineContext) {
                // Failure to remove the draft files is ignored so the screen still closes.
                try {
                    // With no parsed space activity the folder name becomes the text "null".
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
}
