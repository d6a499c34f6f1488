package com.renrorel.coterie.ui.editor

import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.commonErrorHandler
import com.renrorel.coterie.network.defaultSchedulers
import com.renrorel.coterie.network.req.LabelRequests as LabelReq
import com.renrorel.coterie.ui.common.photopicker.data.AddLabelModel
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.label.AddLabelViewType
import com.renrorel.coterie.ui.editor.label.LabelViewType
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.home.coterie.setting.AddLabelEvent
import com.renrorel.coterie.utils.LabelPermissions
import com.renrorel.coterie.widget.FlowLayoutManager
import com.renrorel.coterie.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener
import kotlinx.android.synthetic.main.activity_new_editor.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import java.util.Date

@Suppress("TooManyFunctions", "LargeClass", "DEPRECATION")
open class NewEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.EditorCallbacks.TextChangeCallback,
    KoalaRichEditorView.EditorCallbacks.ImageCallback, KoalaRichEditorView.EditorCallbacks.VideoCallback,
    KoalaRichEditorView.EditorCallbacks.LinkCallback, KoalaRichEditorView.EditorCallbacks.FileCallback,
    KoalaRichEditorView.EditorCallbacks.AudioCallback, KoalaRichEditorView.EditorCallbacks.HeadingCallback,
    KoalaRichEditorView.EditorCallbacks.FormatCallback, KodeinAware {

    private lateinit var mEditorOptionImpl: EditorOptions
    private var draftDate: Date? = null
    private var askDialog: AskDialog? = null

    override val kodein: Kodein = Kodein { configureBindings(this) }

    private var selectionStart = -1
    private var selectionEnd = -1
    private var editorStateIndexO = -1
    private var pendingIndex = -1

    private lateinit var labelClickListener: MoreClickListener
    private lateinit var addLabelClickListener: MoreClickListener

    private lateinit var labelItemDecoration: RecyclerView.ItemDecoration
    private lateinit var gridItemDecoration: RecyclerView.ItemDecoration

    /**
     * Closes the first bottom panel that is currently shown.
     */
    fun hideBottomPanels() {
        if (mEditorOptionImpl.showFontPanel?.value == true) {
            hideFontPanel()
        } else if (mEditorOptionImpl.showInsertPanel?.value == true) {
            hideInsertPanel()
        } else if (mEditorOptionImpl.showEmojiPanel?.value == true) {
            hideEmojiPanel()
        } else if (mEditorOptionImpl.showColorPanel?.value == true) {
            hideFontPanel()
        } else if (mEditorOptionImpl.showLabelPanel?.value == true) {
            hideLabelPanel()
        }
    }

    /**
     * Sets the shared label limit before the layout toggle and adapter registration below, so
     * everything after it runs with the limit in place. The default allows five labels.
     */
    private fun initLabel(limit: Int = 5) {
        AbsEditorActivity.setLabelLimit(limit)
        toggleLabelLayout()
        // Both view types are registered before attachTo, so the adapter knows how to bind every
        // item once it is attached.
        getMediaAdapter().apply {
            register(
                LabelViewType::class.java,
                labelClickListener,
                mapOf("identifier" to (mEditorOptionImpl.coterie?.value?.identifier ?: ""))
            )
            register(AddLabelViewType::class.java, addLabelClickListener)
            attachTo(recycle_labels)
        }
        // The same toggle runs at start-up, so each tap on the expand row switches between the two
        // layouts.
        labelUpLayout.setOnClickListener { toggleLabelLayout() }
    }

    // Switches the label list between the single-row and the wrapping layout.
    private fun toggleLabelLayout() {
        if (recycle_labels.layoutManager is LinearLayoutManager) {
            recycleLabelLayout.setPadding(0, 0, dpToPx(13f), 0)
            ivDropDown.animate().rotation(0f).setDuration(100L).start()
            recycle_labels.layoutManager = FlowLayoutManager().apply {
                setMaxLines(5.5f)
                setHorizontalSpacing(dpToPx(10f))
                setVerticalSpacing(dpToPx(10f))
            }
            // One decoration is removed before the other is added, so the spacing of the two
            // layouts never applies at once.
            recycle_labels.removeItemDecoration(labelItemDecoration)
            recycle_labels.addItemDecoration(gridItemDecoration)
        } else {
            recycleLabelLayout.setPadding(0, 0, dpToPx(37f), 0)
            ivDropDown.animate().rotation(180f).setDuration(100L).start()
            recycle_labels.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            recycle_labels.removeItemDecoration(gridItemDecoration)
            recycle_labels.addItemDecoration(labelItemDecoration)
        }
    }

    fun setLabels(labels: List<Label>?) {
        // Drops labels already in the list whose id matches an incoming one, so reloading never
        // shows a label twice. With null input nothing is removed, and only the refresh below
        // runs.
        val iterator = getMediaAdapter().list.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next is Label && labels?.any { it.id == next.id } == true) {
                iterator.remove()
            }
        }
        getMediaAdapter().notifyDataSetChanged()
        // Marks every incoming label as selected, including ones the filter below leaves out. This
        // changes the caller's objects.
        labels?.forEach {
            it.isClicked = true
        }
        if (labels != null) {
            getMediaAdapter().apply {
                // Only normal labels that the current member passes LabelPermissions for are
                // inserted, at the front of the list.
                loadData(0, labels.filter {
                    it.type_name == LabelType.normal.name && LabelPermissions.check(
                        it,
                        CoterieStore.getCoterie(mEditorOptionImpl.coterie?.value?.identifier ?: "")?.me
                    )
                })
            }
            val count = getMediaAdapter().list.filter {
                it is Label && it.isClicked
            }.size
            val addModelIndex = getMediaAdapter().list.indexOfLast {
                it is AddLabelModel
            }
            // An index above 0 means an add entry exists and is not first. For example, three
            // selected labels give the add entry a count of 3, sent as the change payload.
            if (addModelIndex > 0) {
                (getMediaAdapter().list[addModelIndex] as? AddLabelModel)?.count = count
                getMediaAdapter().notifyItemChanged(addModelIndex, count)
            }

            recycle_labels.scrollToPosition(0)
            observeLabelLayout()
        }
    }

    // Shows the expand button only while the single-row list cannot display every label.
    private fun observeLabelLayout() {
        recycle_labels.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Waits until the list has been measured, then removes the listener, so each call
                // checks only once.
                if (recycle_labels.measuredHeight > 0) {
                    recycle_labels.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val layoutManager = recycle_labels.layoutManager
                    // Only the single-row layout changes the expand row. While the wrapping layout
                    // is shown, its visibility stays as it was.
                    if (layoutManager is LinearLayoutManager) {
                        if (layoutManager.orientation == LinearLayoutManager.HORIZONTAL) {
                            val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
                            // If 8 labels are loaded and the last fully visible position is 5, the
                            // expand row stays visible. It is hidden once position 7 is fully
                            // shown.
                            labelUpLayout.visibility =
                                if (lastVisible == layoutManager.itemCount - 1) View.GONE else View.VISIBLE
                        }
                    }
                }
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addLabelEvent(event: AddLabelEvent) {
        Log.d("MyEventBus", this::class.java.name + " AddLabelEvent " + event)
        val existLabels = getMediaAdapter().list.filter { (it as? Label)?.name == event.name() }
        // A label with the same name is moved to the front and selected instead of being created
        // again.
        if (existLabels.isNotEmpty()) {
            existLabels.forEach {
                getMediaAdapter().removeData(it)
            }
            getMediaAdapter().apply {
                existLabels.forEach {
                    (it as? Label)?.isClicked = true
                }
                loadData(0, existLabels)
            }
        } else {
            // No request is made without a coterie identifier. On failure, the stack trace is only
            // printed.
            mEditorOptionImpl.coterie?.value?.identifier?.let { cid ->
                LabelReq.createLabel(cid, event.name(), mEditorOptionImpl.partition?.value?.id)
                        .compose(defaultSchedulers())
                        .compose(commonErrorHandler(cid))
                        .subscribe({
                            val label = it as Label
                            getMediaAdapter().run {
                                loadData(0, label.apply { isClicked = true })
                                val size = list.count {
                                    it is Label && it.isClicked
                                }
                                val indexOfLast = list.indexOfLast {
                                    it is AddLabelModel
                                }
                                if (indexOfLast > 0) {
                                    (list[indexOfLast] as? AddLabelModel)?.count = size
                                    notifyDataSetChanged()
                                }

                                observeLabelLayout()
                            }

                        }, { it.printStackTrace() })
                        .bindLifecycle(this@NewEditorActivity)
            }
        }

        // These steps run right away, before any create request has answered.
        recycle_labels.scrollToPosition(0)
        hideBottomPanels()
        editor.performClick()
    }

    private fun initTopicDialog() {
        initPartitionDialog()
        val dialog = AskDialog.newInstance()
        dialog.setTitle(stringRes(R.string.drop_share))
        // Confirming deletes the draft before the screen is closed.
        dialog.setConfirmAction(stringRes(R.string.remove)) {
            deleteDraft()
            finish()
        }
        askDialog = dialog
    }

}
