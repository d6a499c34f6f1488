package com.renrorel.coterie.ui.editor.info

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.api.response.PermissionResponse
import com.renrorel.coterie.db.DraftNote
import com.renrorel.coterie.db.DraftTopic
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent
import io.reactivex.Observable

/**
 * What NewEditorActivity drives for each editor type (EditorFactory picks the implementation).
 * The holders stay null until a presenter creates them in its init block; the activity reads them
 * with `?.`. The hooks are no-ops here, each presenter overrides those it needs.
 */
abstract class EditorOptions(private val host: AppBaseActivity) {

    var coterieLive: MutableLiveData<Coterie>? = null
    var partitionLive: MutableLiveData<Partition>? = null
    /** The area picked for the post (the area list's PartitionEvent): the holder partitionLive is, while it holds an
     * area (not the "choose area" placeholder, whose id is empty). */
    var selectedPartition: MutableLiveData<Partition>?
        get() = partitionLive?.takeIf { !it.value?.id.isNullOrEmpty() }
        set(value) { partitionLive = value }
    var topicLabelLive: MutableLiveData<Label>? = null
    var labelsLive: MutableLiveData<List<Label>>? = null
    var draftTopicLive: MutableLiveData<DraftTopic>? = null
    var topicIdLive: MutableLiveData<String>? = null
    var topicLive: MutableLiveData<Topic>? = null
    var spaceActivityLive: MutableLiveData<SpaceActivity>? = null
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

    // Holders only some editors have: the punch note's draft and hint, the subject being edited,
    // the punch theme, and the live editor's launch options.
    var draftNoteLiveData: MutableLiveData<DraftNote>? = null
    var editorModelLiveData: MutableLiveData<TypeEditorExtModel>? = null
    var hintLiveData: MutableLiveData<String>? = null
    var textLiveData: MutableLiveData<String>? = null
    var tipsLiveData: MutableLiveData<String>? = null
    var punchModeLiveData: MutableLiveData<Boolean>? = null
    var punchThemeLiveData: MutableLiveData<CreatePunchThemeEvent>? = null
    var subjectLiveData: MutableLiveData<Subject>? = null
    var editParamLiveData: MutableLiveData<String>? = null
    var contentTypeLiveData: MutableLiveData<String>? = null
    var topicFlagLiveData: MutableLiveData<Boolean>? = null
    var anonymousFlagLiveData: MutableLiveData<Boolean>? = null
    var maxLengthLiveData: MutableLiveData<Int>? = null
    var tagValueLiveData: MutableLiveData<String>? = null

    // The presenters' other names for the holders above.
    var coterieLiveData: MutableLiveData<Coterie>?
        get() = coterieLive
        set(value) { coterieLive = value }
    val currentCoterieLiveData: MutableLiveData<Coterie>? get() = coterieLive
    var labelsLiveData: MutableLiveData<List<Label>>?
        get() = labelsLive
        set(value) { labelsLive = value }
    var labelLiveData: MutableLiveData<Label>?
        get() = topicLabelLive
        set(value) { topicLabelLive = value }
    var partitionLiveData: MutableLiveData<Partition>?
        get() = partitionLive
        set(value) { partitionLive = value }
    var spaceActivityLiveData: MutableLiveData<SpaceActivity>?
        get() = spaceActivityLive
        set(value) { spaceActivityLive = value }
    var topicLiveData: MutableLiveData<Topic>?
        get() = topicLive
        set(value) { topicLive = value }
    var titleLiveData: MutableLiveData<String>?
        get() = titleLive
        set(value) { titleLive = value }
    var loadingLiveData: MutableLiveData<Boolean>?
        get() = loadingLive
        set(value) { loadingLive = value }
    var loading: MutableLiveData<Boolean>?
        get() = loadingLive
        set(value) { loadingLive = value }
    var enabledLiveData: MutableLiveData<Boolean>?
        get() = enable
        set(value) { enable = value }
    var contentLiveData: MutableLiveData<String>?
        get() = creationContent
        set(value) { creationContent = value }
    var typeEditorExtLiveData: MutableLiveData<TypeEditorExtModel>?
        get() = editorModelLiveData
        set(value) { editorModelLiveData = value }

    @JvmName("spaceActivityHolder")
    fun getSpaceActivityLiveData() = spaceActivityLive
    @JvmName("topicHolder")
    fun getTopicLiveData() = topicLive
    @JvmName("labelsHolder")
    fun getLabelsLiveData() = labelsLive
    @JvmName("labelHolder")
    fun getLabelLiveData() = topicLabelLive
    fun getHintTextLiveData() = hintLiveData
    fun getInfoErrorLiveData() = toastLive
    fun getDraftLiveData() = draftNoteLiveData
    @JvmName("punchThemeHolder")
    fun getPunchThemeLiveData() = punchThemeLiveData
    fun typeEditorExtModel() = editorModelLiveData
    fun subject() = subjectLiveData
    fun hint() = hintLiveData
    fun draftNote() = draftNoteLiveData
    fun title() = titleLive
    fun label() = topicLabelLive
    fun coterie() = coterieLive
    fun editorEnabled() = enable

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

    /** Publishes once the picked files are up. */
    fun bindTripleObservables(tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
                              extTripleObservable: Observable<Triple<Any, Any, Any>>) = uploadTopic(tripleObservable, extTripleObservable)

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

    // What NewEditorActivity reads to set itself up: the editor type (the presenter EditorFactory
    // made for it) and the holders a presenter fills from the launching intent.
    fun isTopicEditor(): MutableLiveData<Boolean> = MutableLiveData(this is TopicEditorPresenter2)
    fun isIm2TopicEditor(): MutableLiveData<Boolean> = MutableLiveData(this is TopicEditorPresenter)
    fun isPunchEditor(): MutableLiveData<Boolean> = MutableLiveData(this is PunchEditorPresenter)
    fun isSubjectEditor(): MutableLiveData<Boolean> = MutableLiveData(this is EditorPresenter)

    var insertFlagLive: MutableLiveData<Boolean>? = null
    var imagesLive: MutableLiveData<List<String>>? = null
    var filesLive: MutableLiveData<List<String>>? = null
    var sharedTextLive: MutableLiveData<String>? = null
    var partitionIdLive: MutableLiveData<String>? = null
    var imageEnabledLive: MutableLiveData<Boolean>? = null
    var contentJsonLive: MutableLiveData<String>? = null
    /** True when the editor was opened to share pictures, files or text from outside. */
    var shareLive: MutableLiveData<Boolean>? = null

    /** True while more content follows an insert, so inserted media are not marked as the last item. */
    fun insertFlag() = insertFlagLive
    fun images() = imagesLive
    fun files() = filesLive
    fun sharedText() = sharedTextLive
    fun content() = creationContent
    fun partitionId() = partitionIdLive
    fun imageEnabled() = imageEnabledLive
    fun maxTextCount() = maxLengthLiveData
    fun contentJson() = contentJsonLive

    // The editor's emoji and colour panels, and the option panel that notifyChange closes.
    var showEmojiPanel: MutableLiveData<Boolean>? = null
    var showColorPanel: MutableLiveData<Boolean>? = null
    var optionPanelLive: MutableLiveData<Boolean>? = null
    fun optionPanelVisible() = optionPanelLive
    open fun notifyChange() {
        optionPanelLive?.value = false
    }
    fun isShareLiveData() = shareLive

    /** The live editor's notes (FileUploadPresenter) get the note setup. */
    fun isNoteEditor(): MutableLiveData<Boolean> = MutableLiveData(this is FileUploadPresenter)
    fun moreMenuVisible() = extraEnable
    fun coterieMode() = basic
    /** The files handed in; the "more" grid offers an attachment only while there are none. */
    fun attachment() = filesLive

    /** The post style picked for the partition; a new partition starts from style 0. */
    var selectedStyle: Int = 0
    fun selectStyle(style: Int) {
        selectedStyle = style
    }
}
