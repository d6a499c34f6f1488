package com.renrorel.coterie.ui.editor

import android.view.View
import android.widget.RelativeLayout
import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.PunchNoteRequestModel
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Function3
import io.reactivex.r
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import retrofit2.Response

class EditorPNoteActivity : AppBaseActivity() {

    private var spaceActivity: SpaceActivity? = null

    private var typeEditorExtModel: TypeEditorExtModel? = null

    private var serverTopicId: String = ""

    /**
     * Every assignment, even of an equal value, runs HintProperty.afterChange and updates the
     * editor.
     */
    private var hint: String? by HintProperty(null, null, this)

    /**
     * Shows every new hint in the rich editor
     */
    class HintProperty(
            private val owner: Any?,
            initialValue: String?,
            private val activity: EditorPNoteActivity
    ) : ObservableProperty<String?>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: String?, newValue: String?) {
            (activity.findViewCached(ViewIds.id.editor) as KoalaRichEditorView).setHint(newValue)
        }
    }

    private fun refreshEditorHint(spaceActivity: SpaceActivity) {
        // Note type "1" and "2" get their own hints; any other value, or a null model, gets the
        // default hint.
        hint = when (typeEditorExtModel?.noteType()) {
            "1" -> getString(R.string.editor_title_default_sign_in_success_hint)
            "2" -> getString(R.string.editor_title_auto_end_tip_2)
            else -> getString(R.string.editor_title_auto_recode_times_tip)
        }
    }

    private fun loadDraft() {
    }

    private fun loadTopic() {}

    /**
     * Keeps the order and count of the labels, one id per label.
     */
    object LabelIdMapper : Function<List<Label>, List<String>> {
        override fun apply(t: List<Label>): List<String> = t.map { label -> label.id }
    }

    object LabelIdListMapper : Function<List<Label>, List<String>> {
        override fun apply(t: List<Label>) = t.map { label -> label.id }
    }

    class AttTypeToken : TypeToken<Att>()
    class LabelListTypeToken : TypeToken<List<Label>>()

    /**
     * Without a coterie the upload is sent with an empty identifier.
     */
    class PunchNoteTopicRequest(val model: TypeEditorExtModel, val editor: EditorPNoteActivity) : Function<UploadPunchNoteObject, r<Response<Topic>>> {
        override fun apply(t: UploadPunchNoteObject): r<Response<Topic>> {
            val coterie = editor.getCoterie()?.identifier ?: ""
            val activityId = model.activityId()
            return PunchReq.uploadPunchNote(coterie, activityId, t)
        }
    }

    class PunchNoteSender(val model: TypeEditorExtModel) : Function<PunchNoteRequestModel, r<Response<Topic>>> {
        override fun apply(t: PunchNoteRequestModel): r<Response<Topic>> {
            return PunchReq.updatePunchNote(model.activityId(), t)
        }
    }

    class PunchNoteZipper(val model: TypeEditorExtModel, val s: String)
        : Function3<List<String>, UploadAttachmentObject.Companion.Att, String, UploadPunchNoteObject> {
        /**
         * t1 is the label ids, t2 the attachment and t3 the string that goes fourth into the
         * upload object; s goes second.
         */
        override fun apply(t1: List<String>, t2: UploadAttachmentObject.Companion.Att, t3: String): UploadPunchNoteObject {
            val noteType = model.noteType()
            val punchType = model.punchType()
            return UploadPunchNoteObject(noteType, s, punchType, t3, t1, t2)
        }
    }

    internal object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // Only the message is logged; a null message is logged as "null".
            logError(t)
        }

        private fun logError(it: Throwable) {
            LogUtils.log("rxjava2.0", it.message.toString())
        }
    }


    /**
     * Handing RxJava an error consumer keeps a failed stream from reaching its default handler;
     * this one drops the error.
     */
    internal object QuietErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ignoreError(t)
        }

        private fun ignoreError(it: Throwable) {
        }
    }
    internal object IgnoredErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ignoreError(t)
        }

        private fun ignoreError(it: Throwable) {
        }
    }

    internal object SubjectErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ignoreError(t)
        }

        private fun ignoreError(it: Throwable) {

        }
    }

    /**
     * Private constructor: use the shared instance.
     */
    private class SilentErrorConsumer private constructor() : Consumer<Throwable> {

        override fun accept(t: Throwable?) {
            ignoreError(t)
        }

        private fun ignoreError(it: Throwable?) {

        }

        companion object {
            val instance = SilentErrorConsumer()
        }
    }

    class SpaceActivityConsumer(val outer: EditorPNoteActivity) : Consumer<SpaceActivity> {
        override fun accept(t: SpaceActivity) {
            onSpaceActivityLoaded(t)
        }

        private fun onSpaceActivityLoaded(it: SpaceActivity) {
            // Stored first so the subject callback and the hint below read this value.
            outer.spaceActivity = it

            // With no editor model, no subject handling runs, but the hint and loading below still
            // do.
            outer.typeEditorExtModel?.also { model ->
                if (model.noteType() == "1") {
                    // Fetch the subject for the punch date
                    model.punchDate()?.also { date ->
                        val disposable = PunchReq.getSubjectByDate(outer.getCoterie()?.identifier!!, model.activityId(), DateUtils.formatDate(date.toLong()))
                                .a(RequestHelper.ioMain())
                                .a(RequestHelper.handleResult(outer.getCoterie()?.identifier!!, true))
                                .a(Consumer<Subject> { subject ->
                                    model.setSubjectId(subject.id)
                                    // The punch title is shown only after the subject arrives; on
                                    // failure SubjectErrorConsumer drops the error and the title
                                    // stays as it was.
                                    outer.spaceActivity?.setSubject(subject)

                                    (outer.findViewCached(ViewIds.id.editorTitlePunch) as RelativeLayout).visibility = View.VISIBLE
                                }, SubjectErrorConsumer)
                        // Ties the request to this activity's lifecycle.
                        RequestHelper.bindLifecycle(disposable, outer)
                    }
                } else {
                    // For other note types the title is shown only if the space activity already
                    // carries a subject.
                    if (outer.spaceActivity?.subject() != null) {
                        (outer.findViewCached(ViewIds.id.editorTitlePunch) as RelativeLayout).visibility = View.VISIBLE
                    }
                }
            }

            // Just assigned above, so the hint is refreshed on every load.
            outer.spaceActivity?.also {
                outer.refreshEditorHint(it)
            }

            // A non-empty server topic id selects loadTopic, an empty one loadDraft; either runs
            // after the hint is set.
            if (outer.serverTopicId.isNotEmpty()) {
                outer.loadTopic()
            } else {
                outer.loadDraft()
            }
        }
    }

}
