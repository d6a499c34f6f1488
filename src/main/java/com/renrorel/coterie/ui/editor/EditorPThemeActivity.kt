package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.extension.stringOf
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.m
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.model.CreateSubjectRequestModel
import com.renrorel.coterie.model.FixSubjectRequestModel
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent
import com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.coterie.widget.picker.listener.DatePickListener
import io.reactivex.b.f
import io.reactivex.b.g
import io.reactivex.r
import java.util.Date
import org.greenrobot.eventbus.c as EventBus
import retrofit2.q as Response

class EditorPThemeActivity : AbsEditorActivity() {

    /**
     * These forwarders let the nested handler and consumer classes call members of a given
     * activity instance.
     */
    companion object {

        fun applySaveFlag(activity: EditorPThemeActivity, response: m, date: Date, model: TypeEditorExtModel) {
            activity.applySaveFlag(response, date, model)
        }

        fun updateTipsForDate(activity: EditorPThemeActivity, date: Date, model: TypeEditorExtModel) {
            activity.updateTipsForDate(date, model)
        }

        fun getEditorModel(activity: EditorPThemeActivity): TypeEditorExtModel? {
            return activity.getEditorModel()
        }

        fun getPunchDate(activity: EditorPThemeActivity): Date? {
            return activity.getPunchDate()
        }

        fun setPunchDate(activity: EditorPThemeActivity, date: Date) {
            activity.setPunchDate(date)
        }
    }

    /**
     * 打卡日期选择事件
     */
    class DatePickHandler(private val activity: EditorPThemeActivity) : DatePickListener {
        override fun onDateSelected(date: Date, tag: View) {
            // The picked date is stored before any request starts, so the upload consumers can
            // later read it back through getPunchDate.
            setPunchDate(activity, date)

            val model = EditorPThemeActivity.getEditorModel(activity)

            if (model != null) {
                // An empty punchId means there is no punch to look up flags for, so the tips are
                // updated locally with no network call.
                if (model.punchId.isNotEmpty()) {

                    // access network request
                    val disposable = PunchReq.getSubjectFlag(activity.coterie3?.identifier ?: throw NullPointerException(), model.punchId, DateUtils.formatDate(date))
                            .a(RequestHelper.defaultScheduler())
                            .a(RequestHelper.handleError(activity.coterie3?.identifier ?: throw NullPointerException()))
                            .a(
                                    FlagResponseConsumer(model, this, date),
                                    FlagErrorConsumer(model, this, date)
                            )
                    RequestHelper.bindLifecycle(disposable, activity)

                } else {
                    updateTipsForDate(activity, date, model)
                }
            }

            // Only a date equal to today's formatted date labels the button as publish; any other
            // picked date turns it into a save action.
            if (DateUtils.formatDate(date) == DateUtils.formatDate(System.currentTimeMillis())) {
                activity.findViewById<AppCompatTextView>(ViewIds.Id.publish).text = stringOf(activity, R.string.publish)
            } else  {
                activity.findViewById<AppCompatTextView>(ViewIds.Id.publish).text = stringOf(activity, R.string.photo_save)
            }

            activity.findViewById<AppCompatTextView>(ViewIds.Id.tvPunchThemeDate).text = DateUtils.formatDate(date)
        }

        /**
         * response consumer
         */
        private class FlagResponseConsumer(
                private val model: TypeEditorExtModel,
                private val handler: DatePickHandler,
                private val date: Date) : f<com.google.gson.m> {
            override fun accept(t: com.google.gson.m) {
               applySaveFlag(handler.activity, t, date, model)
            }
        }

        /**
         * error consumer
         */
        private class FlagErrorConsumer(
                private val model: TypeEditorExtModel,
                private val handler: DatePickHandler,
                private val date: Date) : f<Throwable> {
            /**
             * A failed flag lookup falls back to the same local tip update used when punchId is
             * empty, so the tips still follow the picked date.
             */
            override fun accept(t: Throwable) {
                updateTipsForDate(handler.activity, date, model)
            }
        }

    }

    private class UploadResponseConsumer(private val model: TypeEditorExtModel, private val activity: EditorPThemeActivity) : f<com.google.gson.m> {
        override fun accept(t: com.google.gson.m) {
            // The punch date must be set before an upload result arrives; if it is still null,
            // this consumer throws a NullPointerException.
            val punchDate = getPunchDate(activity) ?: throw NullPointerException()
            applySaveFlag(activity, t, punchDate, model)
        }
    }

    private class UploadErrorConsumer(private val model: TypeEditorExtModel, private val activity: EditorPThemeActivity) : f<Throwable> {
        override fun accept(t: Throwable) {
            val punchDate =  getPunchDate(activity) ?: throw NullPointerException()
            updateTipsForDate(activity, punchDate, model)
        }
    }

    // region Kodein
    private class IdentifierProvider(private val binding: KodeinBinding): Function1<org.kodein.di.bindings.l<Any>, String> {
        override fun invoke(receiver: org.kodein.di.bindings.l<Any>): String {
            // A missing coterie3 yields an empty string, so this provider never returns null.
            return binding.activity.coterie3?.identifier ?: ""
        }
    }

    class IdentifierTypeToken: org.kodein.di.w<String>()
    class IdentifierTag : org.kodein.di.w<String>()

    private class KodeinBinding(val activity: EditorPThemeActivity) : Function1<org.kodein.di.Kodein.f, Unit> {
        override fun invoke(parent: org.kodein.di.Kodein.f) {
            // The identifier is bound under the tag "identifier"; lookups must use that same tag
            // to get it.
            val binder = (parent as org.kodein.di.Kodein.b).a(org.kodein.di.aa.a(IdentifierTag()), "identifier", null as Boolean?)
            @Suppress("UNCHECKED_CAST")
            val scopedBuilder = parent as org.kodein.di.Kodein.a.b<Any>
            val provider = IdentifierProvider(this)
            binder.a(org.kodein.di.bindings.y(scopedBuilder.b(), scopedBuilder.a(),
                    org.kodein.di.aa.a(IdentifierTypeToken()), null, true, provider))
        }
    }
    // endregion Kodein

    // region uploading dispose action

    private class CreateRequestBuilder(private val model: TypeEditorExtModel, private val date: Date,
                                       private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : io.reactivex.b.b<UploadAttachmentObject.Companion.Att, String, CreateSubjectRequestModel> {
        /**
         * The date goes through DateUtils.formatDate, the same format the flag request and the
         * publish label check use. A null coterie3 throws here because of the !! on it.
         */
        override fun a(t1: UploadAttachmentObject.Companion.Att, t2: String): CreateSubjectRequestModel {
            return CreateSubjectRequestModel(model.punchId, t2, serviceIdentifier,
                    DateUtils.formatDate(date), "1", activity.coterie3!!.identifier, t1)
        }
    }

    private class FixRequestBuilder(private val model: TypeEditorExtModel, private val date: Date,
                                       private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : io.reactivex.b.b<UploadAttachmentObject.Companion.Att, String, FixSubjectRequestModel> {
        /**
         * This builds the edit request, which carries subjectId as well as punchId, unlike the
         * create request.
         */
        override fun a(t1: UploadAttachmentObject.Companion.Att, t2: String): FixSubjectRequestModel {
            return FixSubjectRequestModel(model.punchId, model.subjectId, t2, serviceIdentifier,
                    DateUtils.formatDate(date), "1", activity.coterie3!!.identifier, t1)
        }
    }

    private class CreateRequestFunction(private val model: TypeEditorExtModel) : g<CreateSubjectRequestModel, r<Response<BaseResponse>>> {
        override fun apply(t: CreateSubjectRequestModel): r<Response<BaseResponse>> {
            return PunchReq.createSubject(model.punchId, t)
        }
    }

    private class FixRequestFunction(private val model: TypeEditorExtModel)
        : g<FixSubjectRequestModel, r<Response<BaseResponse>>> {
        override fun apply(t: FixSubjectRequestModel): r<Response<BaseResponse>> {
            return PunchReq.fixSubject(model.punchId, model.subjectId, t)
        }
    }

    /**
     * A failed create request ends here with no message, and the activity stays open.
     */
    private class IgnoreCreateErrorConsumer : f<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    private class CreateDoneAction(private val date: Date,
                                   private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : io.reactivex.b.a {
        /**
         * This only hides the loading indicator and does not close the activity.
         */
        override fun run() {
            activity.showLoadingDefault(false)
        }
    }

    private class CreateSuccessConsumer(private val date: Date,
                                        private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : f<BaseResponse> {
        /**
         * FinishPunchEvent is posted before finish(), with an empty identifier if coterie3 is
         * null.
         */
        override fun accept(t: BaseResponse) {
            // region FinishPunchEvent
            EventBus.a().c(FinishPunchEvent(activity.coterie3?.identifier ?: ""))
            // endregion FinishPunchEvent
            // close
            activity.finish()
        }
    }

    /**
     * A failed edit request ends here with no message, and the activity stays open.
     */
    private class IgnoreFixErrorConsumer : f<Throwable> {
        override fun accept(t: Throwable) {
        }
    }

    private class FixDoneAction(private val date: Date,
                                private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : io.reactivex.b.a {
        override fun run() {
            activity.showLoadingDefault(false)
        }
    }

    private class FixSuccessConsumer(private val date: Date,
                                     private val activity: EditorPThemeActivity, private val serviceIdentifier: String, private val title: String, private val badge: UploadAttachmentObject.Companion.Att)
        : f<BaseResponse> {
        /**
         * The update event carries the coterie identifier and the punch date, with the date in the
         * DateUtils.formatDate format.
         */
        override fun accept(t: BaseResponse) {
            EventBus.a().c(PunchSubjectUpdateEvent(activity.coterie3?.identifier ?: "", DateUtils.formatDate(date)))
            // close
            activity.finish()
        }
    }

    /**
     * This loads the subject's text and attachments into the editor view found by
     * ViewIds.Id.editor.
     */
    private class FillEditorConsumer(private val model: TypeEditorExtModel, private val activity: EditorPThemeActivity) : f<Subject> {
        override fun accept(subject: Subject) {
            DraftManager.fillDraft(activity, activity.findViewById<KoalaRichEditorView>(ViewIds.Id.editor),
                    subject.subjectText, subject.subjectAttachments, null, null, false)
        }
    }

    private class IgnoreErrorConsumer : f<Throwable> {
        override fun accept(t: Throwable) {
        }
    }
    // endregion uploading dispose action
}
