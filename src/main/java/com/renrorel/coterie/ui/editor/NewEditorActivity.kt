package com.renrorel.coterie.ui.editor

import android.Manifest
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.date
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.extension.formatDate as toDateString
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.network.bindAutoDispose
import com.renrorel.coterie.network.loadingTransformer
import com.renrorel.coterie.network.scheduler
import com.renrorel.coterie.network.req.PunchReq
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.home.coterie.setting.AddLabelEvent
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.EnableScrollView
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.DSLEditDialog
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.picker.listener.DatePickListener
import com.werb.azure.Azure
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.Date

class NewEditorActivity {
    private val draftDialog by lazy { ListDialog.newInstance() }
    private val fileDialog by lazy { ListDialog.newInstance() }
    private val goodsDialog by lazy { ListDialog.newInstance() }
    private val htmlVideoDialog by lazy { ListDialog.newInstance() }
    private val imageDialog by lazy { ListDialog.newInstance() }
    private val indexFiles: MutableList<FileData> by lazy { ArrayList<FileData>() }
    private val indexVotes: MutableList<Vote> by lazy { ArrayList<Vote>() }

    class EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    class ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            // A null message is logged as the text "null".
            LogUtils.log("Rxjava2.0", e.message.toString())
        }
    }

    class LabelConfirmCallback(private val dialog: DSLEditDialog) : (String) -> Unit {
        override fun invoke(label: String) {
            // An empty label shows a toast and posts no event; a label of only spaces is not empty
            // and is posted.
            if (label.isEmpty()) {
                dialog.context?.let { context ->
                    ToastUtils.show(context, dialog.context?.string(R.string.add_label_empty))
                }
                return
            }
            EventBus.getDefault().post(AddLabelEvent(label))
        }
    }

    class EditorScrollCallback(private val activity: NewEditorActivity) : (EnableScrollView) -> Unit {
        override fun invoke(scrollView: EnableScrollView) {
            // The scroll adjustment runs from the message queue at least 10 ms later, not inside
            // this callback.
            scrollView.postDelayed({
                activity.findViewById<KoalaRichEditorView>(R.id.editor).scrollView.adjustScroll()
            }, 10L)
        }
    }

    class MenuClickListener(private val activity: NewEditorActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // Taps are ignored while the font menu is open.
            if (activity.isFontMenuShown) return
            activity.hidePanels()

            val manager = activity.supportFragmentManager
            val listDialog = ListDialog.newInstance()
            val listener = object : MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    // The menu state is reset to -1 whichever item is tapped, before the dialog
                    // closes.
                    activity.setMenuState(-1)
                    listDialog.dismiss()
                    when (position) {
                        0 -> activity.showFontMenu()
                        3 -> activity.checkCharLimit()
                    }
                }
            }
            listDialog
                .adapter()
                .register(RegisterItem(R.layout.layout_menu_feed, MenuViewHolder::class.java, listener))

            val adapter = listDialog.adapter()
            adapter.loadData(MenuItem2(activity.string(R.string.upload_video)))
            listDialog.bindAdapter(adapter)

            adapter.loadData(MenuItem2(activity.string(R.string.add_video_url)))
            listDialog.bindAdapter(adapter)

            adapter.loadData(
                MenuItem2(
                    activity.string(R.string.cancel),
                    activity.color(R.color.color_758C94)
                )
            )
            // The tag is the simple class name, "ListDialog".
            listDialog.show(manager, ListDialog::class.java.simpleName)
        }
    }

    class AudioRecordClickListener(private val activity: NewEditorActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Taps are ignored while the font menu is open, so no permission request is made.
            if (activity.isFontMenuShown) return

            Azure(activity)
                .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { result ->
                    if (activity.isAudioInsertMode) {
                        if (result) {
                            // Only one audio clip is allowed; at one or more a toast is shown and
                            // the file panel is not opened.
                            if (activity.findViewById<KoalaRichEditorView>(R.id.editor).audioCount >= 1) {
                                ToastUtils.show(activity, activity.string(R.string.limit_audio_upload_one))
                                return@subscribe
                            }
                            activity.hidePanels()
                            activity.fileClick.show()
                            // Closing the file panel clicks the editor so it takes focus again.
                            activity.fileClick.setOnDismissListener {
                                activity.findViewById<KoalaRichEditorView>(R.id.editor)?.performClick()
                            }
                        }
                    } else {
                        activity.showPermissionDenied()
                    }
                }
                .request()
        }
    }

    class PublishClickListener(private val activity: NewEditorActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // A tap while submitting cancels instead: the state goes back to 0 and the button
            // reads finish again.
            if (activity.isSubmitting()) {
                activity.setCoterieSubmitState(0)
                activity.restoreSubmitState()
                activity.findViewById<AppCompatTextView>(R.id.publish).text = activity.string(R.string.finish)
            } else {
                activity.hidePanels()
                // The draft is saved from the current title, text and items before publishing
                // starts.
                activity.getViewModel().publishDraft(activity.draftTitleOf(), activity.draftTextOf(), activity.draftItemOf())
                activity.getViewModel().publish { activity.onPublished() }
            }
        }
    }

    class PublishDateListener(private val activity: NewEditorActivity, private val modelExtModel: TypeEditorExtModel?) : DatePickListener {
        override fun onDateSelected(date: Date, event: View?) {
            activity.setPublishDate(date)
            // A null ext model skips the flag lookup and tips, but the button label and date text
            // below are still updated.
            modelExtModel?.let { model ->
                if (model.subjectId.isNotEmpty()) {
                    // Needs the coterie to be loaded: its identifier is read with !! for both the
                    // request and the loading indicator.
                    PunchReq.getSubjectFlag(activity.getViewModel().coterie?.value?.identifier!!, model.subjectId, date.date())
                        .compose(scheduler())
                        .compose(loadingTransformer(activity.getViewModel().coterie?.value?.identifier!!))
                        .subscribe({ json ->
                            activity.applySaveFlag(json, date, model)
                        }, {
                            // If the flag request fails, the tips are still refreshed for the
                            // picked date, as when there is no subject.
                            activity.refreshExtTips(date, model)
                        })
                        .bindAutoDispose(activity)
                } else {
                    activity.refreshExtTips(date, model)
                }
            }
            // Compares day strings: a pick of today labels the button as publish, any other day as
            // save.
            if (date.date() == System.currentTimeMillis().toDateString()) {
                activity.findViewById<AppCompatTextView>(R.id.publish).text = activity.string(R.string.publish)
            } else {
                activity.findViewById<AppCompatTextView>(R.id.publish).text = activity.string(R.string.photo_save)
            }
            activity.findViewById<AppCompatTextView>(R.id.tvPunchThemeDate).text = date.date()
        }
    }

}
