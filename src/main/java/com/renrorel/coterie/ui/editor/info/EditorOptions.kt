package com.renrorel.coterie.ui.editor.info

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.api.response.PermissionResponse
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.main.FileData
import io.reactivex.Observable

/**
 * What NewEditorActivity drives for each editor type (EditorFactory picks the implementation).
 * The holders stay null until a presenter creates them in its init block; the activity reads them
 * with `?.`. The hooks are no-ops here, each presenter overrides those it needs.
 */
abstract class EditorOptions(private val host: AppBaseActivity) {

    var coterieLive: MutableLiveData<Coterie>? = null
    var partitionLive: MutableLiveData<Partition?>? = null
    var selectedPartition: MutableLiveData<Partition>? = null
    var topicLabelLive: MutableLiveData<Label>? = null
    var labelsLive: MutableLiveData<List<Label>>? = null
    var draftTopicLive: MutableLiveData<DraftTopic>? = null
    var topicIdLive: MutableLiveData<String>? = null
    var topicLive: MutableLiveData<Topic>? = null
    var spaceActivityLive: MutableLiveData<SpaceActivity?>? = null
    var permissionLive: MutableLiveData<PermissionResponse>? = null
    var titleLive: MutableLiveData<String>? = null
    var toastLive: MutableLiveData<String>? = null
    var loadingLive: MutableLiveData<Boolean>? = null
    var enable: MutableLiveData<Boolean>? = null
    var initGroup: MutableLiveData<Boolean>? = null
    var creationContent: MutableLiveData<String>? = null
    var moments: MutableLiveData<List<String>>? = null
    var tags: MutableLiveData<List<String>>? = null
    var extraEnable: MutableLiveData<Boolean>? = null
    var basic: MutableLiveData<Boolean>? = null
    var permissionByName: MutableLiveData<GetPermissionByNameResponse>? = null

    open fun getActivity(): AppBaseActivity = host

    /** Reads the launching intent's parameters; runs on every create, restored or not. */
    open fun handleIntent(intent: Intent?) {}

    /** Pushes what handleIntent read into the holders and starts the loads; runs after the observers are attached. */
    open fun loadData() {}

    /** Publishes the editor's labels, files and content (the ext triple carries the vote). */
    open fun uploadTopic(tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
                         extTripleObservable: Observable<Triple<Any, Any, Any>>) {}

    /** Stores the editor's content as a draft. */
    open fun saveDraft(tripleObservable: Observable<Triple<List<Label>, Att, String>>,
                       extTripleObservable: Observable<Triple<Any, Any, Any>>) {}

    /** Uploads the picked files before publishing. */
    open fun uploadFiles(uploadFiles: List<FileData>,
                         tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
                         extTripleObservable: Observable<Triple<Any, Any, Any>>) {}

    /** Drops the stored draft and leaves. */
    open fun clearDraft() {}

    /** A result came back for one of the editor's requests. */
    open fun onRequestResult(requestCode: Int) {}

    open fun saveState(tripleObservable: Observable<Triple<List<Label>, Att, String>>, outState: Bundle) {}

    open fun restoreState(outState: Bundle) {}

    open fun release() {}
}
