package com.renrorel.coterie.ui.editor.info

import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.renrorel.coterie.AreaCache as AreaDetailCache
import com.renrorel.coterie.CoterieStore as CoterieDetailCache
import com.renrorel.coterie.R
import com.renrorel.coterie.db.DraftNote
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.network.applyIoSchedulers
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.handleApiError
import com.renrorel.coterie.network.req.AreaRequests as AreaReq
import com.renrorel.coterie.network.req.LabelRequests as LabelReq
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.editor.viewmodel.DraftViewModel
import com.renrorel.coterie.utils.Config
import com.renrorel.coterie.utils.Constants
import com.renrorel.coterie.utils.LabelPermissions as LabelHelper

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

class PunchEditorPresenter(override val activity: AppBaseActivity) : EditorOptions(activity) {

    private val viewModel = DraftViewModel()
    private var editorModel: TypeEditorExtModel? = null
    private var coterie: Coterie? = null
    private var label: Label? = null
    private var contentText: String? = null
    private var spaceActivity: SpaceActivity? = null
    private var partition: Partition? = null

    init {
        // Sets up the live data fields declared in EditorOptions.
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

    override fun onStatusChanged(status: Int) {

    }

    override fun parseIntent(intent: Intent?) {
        intent?.run {
            data?.let {
                // Every field comes from a query parameter of the intent URI. An absent parameter
                // yields null, which Gson returns as null.
                coterie = Config.GSON.fromJson<Coterie>(
                    it.getQueryParameter(Constants.COTERIE),
                    object : TypeToken<Coterie>() {}.type
                )
                label = Config.GSON.fromJson<Label>(
                    it.getQueryParameter(Constants.LABEL),
                    object : TypeToken<Label>() {}.type
                )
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
        coterie?.run { coterieLiveData?.value = this }
        contentText?.run { textLiveData?.value = this }
        editorModel?.run { editorModelLiveData?.value = this }

        // Marks the shared editor as being in punch mode.
        punchModeLiveData?.value = true
        loadCoterieDetail(coterie?.identifier)

        // Without a space activity an empty id is sent.
        val req = PunchReq.activityDetail(
            coterie?.identifier ?: "", spaceActivity?.id ?: ""
        ).compose(applySchedulers())
            .compose(handleApiError(coterie?.identifier ?: ""))
            .subscribe(Consumer {
                spaceActivity = it
                hintLiveData?.value = buildHintText(it)
                // Area detail and then labels load only after the activity detail succeeds. Errors
                // there are swallowed.
                loadAreaDetail(partition?.id)
            }, Consumer {})

        bindLifecycle(req, activity)
    }

    override fun submitPunch(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
        editorModel?.let { model ->
            val contentText = contentText
            // In this branch contentText is not body text. It is passed to editPunch as the punch
            // id, so its presence means an existing punch is edited rather than a new one created.
            if (contentText != null) {
                // zip fires only once both sources have emitted. The ext triple is discarded, so
                // it only gates when the request is sent.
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
                        activity.finish()
                    }, Consumer {
                        it.printStackTrace()
                    })

                bindLifecycle(req, activity)

            } else {
                val summ = model.punchDate
                // A missing or empty punchDate falls back to the current time in whole seconds,
                // e.g. 5000 ms gives "5". The value is fixed here, before the zip emits.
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
                    .compose(handleApiError(coterie?.identifier, true, false))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        activity.finish()
                    }, Consumer {
                        // On failure the loading state is cleared so the user can submit again.
                        loadingLiveData?.value = false
                    })
                bindLifecycle(req, activity)
            }
        }
    }

    override fun persistDraft(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {

        val req = tripleObservable.map { triple ->
            val draft = DraftNote().apply {
                // Keeps the id of the draft that was loaded into the editor.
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
                // Copies the id of a stored draft for the same activityId onto this draft before
                // it is saved, so the save carries that id.
                viewModel.queryDraft(it.activityId)
                    .subscribe(Consumer { id ->
                        it.id = id
                    }, Consumer {})

                viewModel.save(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                activity.finish()
            }, Consumer {
                it.printStackTrace()
            })
        bindLifecycle(req, activity)
    }

    override fun discardDraft() {
        val draft = draftNoteLiveData?.value

        // No draft was loaded, so there is nothing to delete.
        if (draft == null) {
            activity.finish()
            return
        }

        Completable.create { emitter ->
            viewModel.delete(draft)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
                try {
                    // Removes the draft files kept under this coterie's folder. Any failure is
                    // ignored so the activity still closes.
                    val file = File("$draftRootPath/${coterie?.identifier}")
                    deleteDir(file)
                } catch (ignored: Exception) {
                }
                activity.finish()
            }, Consumer {})

    }

    override fun saveToBundle(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        outState: Bundle
    ) {
        super.saveToBundle(tripleObservable, outState)
        // Drops everything the superclass wrote. Only the keys put below survive the save.
        outState.clear()
        outState.putString(Constants.TABS, "PUNCH_EDITOR")
        coterie?.run { outState.putString(Constants.COTERIE, Gson().toJson(this)) }
        label?.run { outState.putString(Constants.LABEL, Gson().toJson(this)) }
        contentText?.run { outState.putString(Constants.CONTENT_TEXT, this) }
        spaceActivity?.run { outState.putString(Constants.SPACE_ACTIVITY, Gson().toJson(this)) }
        editorModel?.run { outState.putString(Constants.TYPE_EDITOR_EXT_MODEL, Gson().toJson(this)) }
        partition?.run { outState.putString(Constants.PARTITION, Gson().toJson(this)) }

        // Saving state also writes the draft to storage but, unlike persistDraft, does not finish
        // the activity.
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
                viewModel.save(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
            }, Consumer {
                it.printStackTrace()
            })
        bindLifecycle(req, activity)

    }

    override fun restoreFromBundle(outState: Bundle) {
        super.restoreFromBundle(outState)
        outState.run {
            // A missing key reads as "", which Gson parses to null. An absent entry therefore
            // restores as null, not as an empty object.
            coterie = Config.GSON
                .fromJson<Coterie>(getString(Constants.COTERIE, ""), object : TypeToken<Coterie>() {}.type)
            label = Config.GSON.fromJson<Label>(getString(Constants.LABEL, ""), object : TypeToken<Label>() {}.type)
            contentText = getString(Constants.CONTENT_TEXT)
            spaceActivity = Config.GSON
                .fromJson<SpaceActivity>(getString(Constants.SPACE_ACTIVITY, ""), object : TypeToken<SpaceActivity>() {}.type)
            editorModel = Config.GSON
                .fromJson<TypeEditorExtModel>(getString(Constants.TYPE_EDITOR_EXT_MODEL, ""), object : TypeToken<TypeEditorExtModel>() {}.type)
            partition = Config.GSON
                .fromJson<Partition>(getString(Constants.PARTITION, ""), object : TypeToken<Partition>() {}.type)

        }
    }

    private fun loadAreaDetail(partitionId: String?) {
        val identifier = coterie?.identifier ?: return
        val req = AreaReq.getAreaDetail(identifier, partitionId)
            .compose(applySchedulers())
            .compose(handleApiError(identifier))
            .subscribe(Consumer {
                // Cached under "" when there is no partition. loadPinnedLabels reads this cache,
                // so it must run after the put.
                AreaDetailCache.save(partitionId ?: "", it)
                loadPinnedLabels(partitionId)
            }, Consumer {})
        bindLifecycle(req, activity)
    }

    private fun loadPinnedLabels(partitionId: String?) {
        val identifier = coterie?.identifier ?: return
        // Without a cached coterie detail no labels are shown at all.
        val response = CoterieDetailCache.getCoterie(identifier) ?: return

        // Open-area coteries fetch labels per partition. Otherwise the coterie's pinned labels are
        // used.
        if (response.isOpenArea) {
            val req = LabelReq.getLabelList(identifier, partitionId ?: "")
                .compose(applySchedulers())
                .compose(handleApiError(identifier))
                .subscribe(Consumer { labels ->
                    labelsLiveData?.value = labels.filter { l ->
                        LabelHelper.check(l, response.me)
                            && l.type_name == LabelType.normal.name
                    }.map {
                        // Flags are set on clones, so the objects received from the request are
                        // left unchanged.
                        it.clone().apply {
                            // Preselects the label passed in through the intent.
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
                // The role from the current coterie overrides the role stored with the cached
                // detail.
                currentCoterieLiveData?.value?.me?.let { role = it.role }
            }

            // Members listed as admins of this partition act as partition admins
            if (me != null && me.role == UserRole.member) {
                AreaDetailCache.getArea(partitionId ?: "")?.run {
                    // Promotion happens before the isAvailable filter below, so partition admins
                    // see labels available to that role.
                    if (partition_admin_ids?.contains(me.id) == true) me.role = UserRole.partition_admin
                }
            }

            labelsLiveData?.let { data ->
                val list = arrayListOf<Label>()
                response.pinned_labels?.filter { l ->
                    LabelHelper.check(l, me)
                        && l.type_name == LabelType.normal.name
                }?.forEach {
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


        // A count whose text is "0" means that part is not required. Any other value adds the
        // required-text line.
        if (spaceActivity.textCount.toString() != "0") {
            hintBuilder.append(
                String.format(
                    getResString(R.string.must_text_format),
                    spaceActivity.textCount
                )
            )
        }

        // Number of required media kinds, from 0 to 3.
        val mediaCount = (if (spaceActivity.recordCount.toString() != "0") 1 else 0) +
                (if (spaceActivity.imageCount.toString() != "0") 1 else 0) + (if (spaceActivity.videoCount.toString() != "0") 1 else 0)

        // Joins the required kinds. All three give record + "、" + image + and + video. Record and
        // video give record + and + video. Prompt 01 opens the line when text is also required,
        // prompt 02 otherwise.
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
            // With nothing required at all the hint asks the user to choose. With only text
            // required the media part is empty.
            if (hintBuilder.isEmpty()) getResString(R.string.select_choice) else ""
        }

        hintBuilder.append(mediaText)
        return hintBuilder.toString()
    }
}
