/*
 * Shows and edits the label settings of a space, or of one of its areas when a partitionId is
 * passed. onCreate loads the two switch rows first, then the server's labels, then the add row.
 * The switches save through saveSwitch, label taps go through labelListener, and drags go through
 * touchHelper, which saves the new order once a row is dropped. Each successful rename, unpin,
 * reorder or addition posts the current labels as a LabelsHolder. The Edit menu, labelItem and the
 * drag handles all read the sorting flag.
 */
package com.renrorel.coterie.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.AreaLabelSet
import com.renrorel.coterie.api.request.AreaRecordPinnedLabel
import com.renrorel.coterie.api.request.AreaRenamePinnedLabel
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.LabelItem
import com.renrorel.coterie.model.SettingItemSwitch
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.disposeOnDestroy
import com.renrorel.coterie.network.req.LabelRequests
import com.renrorel.coterie.network.service.CoterieApi
import com.renrorel.coterie.network.service.json2RequestBody
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.label.AddTopLabelActivity
import com.renrorel.coterie.ui.home.coterie.LabelsHolder
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.LabelSettingHolder
import com.renrorel.coterie.widget.card.SettingSwitchHolder
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.DSLEditDialog
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_label_set.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The labels of a space (or of one of its areas): whether a post must carry a label, whether
 * members may set labels, and the list of labels, each opening its owner setting, then the row
 * that adds a top label. "Edit" lets the labels be renamed, unpinned and dragged into order; each
 * change goes to the feed's label row (LabelsHolder).
 */
class LabelSetActivity : AppBaseActivity() {

    private val identifier by lazy { intent?.getStringExtra(IntentKeys.Keys.identifierKey) ?: "" }

    /**
     * Null unless start was given one. The label list and the reorder request then carry null, and
     * saveSwitch writes every switch to the space.
     */
    private val partitionId by lazy { intent?.getStringExtra(partitionKey) }

    private val adapter = MoreAdapter()

    private val coterieApi by lazy {
        RetrofitFactory.createClient(AppEnvironment.agreementUrls.baseUrl()).create(CoterieApi::class.java)
    }

    /**
     * Null when the space is not cached or has no theme colour; rename then leaves the dialog's
     * colour unset.
     */
    private val themeColor by lazy { CoterieStore.getCoterie(identifier)?.space?.theme_color?.color() }

    /** Whether the labels show their drag, edit and delete handles. */
    private var sorting = false

    /**
     * New rows take the current sorting, so a label added or redrawn in Edit mode also shows its
     * handles.
     */
    private fun labelItem(label: Label) = LabelItem(label, openTopLabel = true, draggable = sorting, themeColor = themeColor)

    /** The labels in the order shown (the add row left out). */
    private fun labels() = adapter.a().filterIsInstance<LabelItem>().filterNot { it.isTopLabel() }.map { it.label }

    private fun labelsChanged() = EventBus.getDefault().post(LabelsHolder(labels()))

    /** The holders' edit and delete taps; a press on the drag handle starts dragging its row. */
    private val labelListener = object : com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // A position that no longer holds a LabelItem is ignored.
            val item = adapter.a().getOrNull(position) as? LabelItem ?: return
            when (view.id) {
                R.id.edit -> rename(item.label, position)
                R.id.delete -> AskDialog.newInstance().title(stringOf(R.string.cancel_top_label)).content(item.label.name).positive {
                    // The row is removed and the change posted only after the server accepts; on
                    // failure nothing changes.
                    LabelRequests.unpinTopLabel(identifier, item.label.id)
                        .compose(RequestHelper.applySchedulers())
                        .subscribe({ adapter.removeData(item); labelsChanged() }, {})
                        .disposeOnDestroy(this@LabelSetActivity)
                }.show(supportFragmentManager, AskDialog::class.java.simpleName)
            }
        }

        override fun onItemTouch(view: View, event: MotionEvent, position: Int): Boolean {
            // Starts the drag as soon as the handle is pressed, because long-press dragging is
            // off; the handle's tag must hold its ViewHolder. Returning false lets the event go
            // on.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) touchHelper.startDrag(view.tag as RecyclerView.ViewHolder)
            return false
        }
    }

    /**
     * An empty name shows a toast and leaves the dialog open. On success, UpdateLabelEvent carries
     * the tapped position, which updateTopLabel uses to change that row's name. The dialog closes
     * only on success, so after a failure it stays open for another try.
     */
    private fun rename(label: Label, position: Int) {
        val dialog = DSLEditDialog.newInstance()
        dialog.setTitle(stringOf(R.string.update_label))
        themeColor?.let { dialog.setThemeColor(it) }
        dialog.setOnConfirmListener { name ->
            if (name.isEmpty()) return@setOnConfirmListener ToastUtils.show(stringOf(R.string.add_label_empty))
            LabelRequests.renamePinnedLabel(identifier, label.id, AreaRenamePinnedLabel(name))
                .compose(RequestHelper.applySchedulers())
                .subscribe({
                    EventBus.getDefault().post(UpdateLabelEvent(name, position))
                    labelsChanged()
                    dialog.dismissAllowingStateLoss()
                }, {})
                .disposeOnDestroy(this)
        }
        dialog.show(supportFragmentManager, DSLEditDialog::class.java.simpleName)
    }

    /** Dragging moves a label among the labels; the order is saved once it is dropped. */
    private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        /** The rows as they were when the current drag began. */
        private var before = adapter.a().toList()

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) before = adapter.a().toList()
        }
        override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
            // A label can only swap with another label. The switch rows are not LabelItems and the
            // add row is a top label, so both stay in place. Swapping one step at a time as the
            // row passes the others keeps the labels in the order shown.
            val target = adapter.a().getOrNull(to.adapterPosition) as? LabelItem ?: return false
            if (target.isTopLabel()) return false
            java.util.Collections.swap(adapter.a(), from.adapterPosition, to.adapterPosition)
            adapter.notifyItemMoved(from.adapterPosition, to.adapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        // Drags start only from the handle, through onItemTouch.
        override fun isLongPressDragEnabled() = false

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Runs at the end of each drag, even one that moved nothing, and sends every label id
            // in the new order together with the area. On failure the snapshot replaces the list
            // and all rows redraw, which undoes the drag.
            LabelRequests.recordPinnedLabel(identifier, AreaRecordPinnedLabel(labels().map { it.id }, partitionId))
                .compose(RequestHelper.applySchedulers())
                .subscribe({ labelsChanged() }, {
                    adapter.a().clear()
                    adapter.a().addAll(before)
                    adapter.notifyDataSetChanged()
                })
                .disposeOnDestroy(this@LabelSetActivity)
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_label_set)
        midTitle.setText(R.string.label_setting_desc)
        adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_coterie_setting_switch, SettingSwitchHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.a(LabelSettingHolder::class.java, labelListener, mapOf("identifier" to identifier))
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.a(recyclerView)
        touchHelper.attachToRecyclerView(recyclerView)
        toolbar.menu.add(R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        toolbar.setOnMenuItemClickListener { menu ->
            sorting = !sorting
            menu.setTitle(if (sorting) R.string.finish else R.string.edit)
            adapter.a().filterIsInstance<LabelItem>().filterNot { it.isTopLabel() }.forEach { it.draggable = sorting }
            adapter.notifyDataSetChanged()
            true
        }
        val space = CoterieStore.getCoterie(identifier)?.space
        // The switches start from the cached space, and both show off when no space is cached.
        // Loading them before the labels keeps them at the top, where onMove cannot carry a label
        // past them.
        adapter.loadData(SettingItemSwitch(stringOf(R.string.label_set_must_choice), space?.label_required == true))
        adapter.loadData(SettingItemSwitch(stringOf(R.string.label_set_allow), space?.allow_custom_label == true))
        LabelRequests.getLabelList(identifier, partitionId)
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.handleErrors<LabelResponse>(identifier))
            .subscribe({ response ->
                adapter.loadData(response.labels.map { labelItem(it) })
                // Added after the labels so it comes last; labels added later go in just above it.
                adapter.loadData(LabelItem(Label(name = stringOf(R.string.add_top_label)), topLabel = true, openTopLabel = true, themeColor = themeColor))
            }, {})
            .disposeOnDestroy(this)
    }

    /** Saves one switch of the space: on the area when one is set, else on the space. */
    private fun saveSwitch(key: String, check: Boolean) {
        // Only the allow switch has an area-level request; label_required is written to the whole
        // space even when an area is set.
        val area = partitionId
        if (area != null && key == allowKey) {
            LabelRequests.setLabels(AreaLabelSet(identifier, area, check))
                .compose(RequestHelper.applySchedulers())
                .subscribe({}, {
                    // On failure the allow switch is put back. It is the last switch row because
                    // onCreate loads it second.
                    val index = adapter.a().indexOfLast { it is SettingItemSwitch }
                    if (index >= 0) adapter.replaceData(index, SettingItemSwitch(stringOf(R.string.label_set_allow), !check))
                })
                .disposeOnDestroy(this)
            return
        }
        // On success both flags of the cached space are copied from the reply, so later reads of
        // CoterieStore see what the server stored.
        coterieApi.updateSpace(identifier, JsonObject().json2RequestBody { addProperty(key, check) })
            .compose(RequestHelper.applySchedulers())
            .compose(RequestHelper.handleErrors<Coterie>(identifier))
            .subscribe({ CoterieStore.getCoterie(identifier)?.space?.apply { allow_custom_label = it.allow_custom_label; label_required = it.label_required } }, {})
            .disposeOnDestroy(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun postAllowCostom(event: AllowSettingEvent) = saveSwitch(allowKey, event.check)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun postMustSelete(event: PostMustSeleteEvent) {
        saveSwitch("label_required", event.check)
    }

    /** A label's owner changed (LabelRoleActivity): its row is redrawn. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyLabelOwenr(event: IdentifierLabel) {
        // Events for other spaces or without a label are ignored. The row is rebuilt from the
        // event's label with the current sorting.
        val label = event.label ?: return
        if (event.identifier != identifier) return
        val index = adapter.a().indexOfFirst { it is LabelItem && it.label.id == label.id }
        if (index >= 0) adapter.replaceData(index, labelItem(label))
    }

    /** A label was renamed: the row at position shows the new name. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTopLabel(event: UpdateLabelEvent) {
        // position is the row index captured when the edit began; a position that no longer holds
        // a LabelItem is skipped.
        val item = adapter.a().getOrNull(event.position) as? LabelItem ?: return
        item.label.name = event.name
        adapter.notifyItemChanged(event.position)
    }

    /** AddTopLabelActivity's new label goes in above the add row. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val label = data?.getSerializableExtra("label") as? Label ?: return
        // The label is used only for the add-label request code with RESULT_OK. Inserting at the
        // add row's index places it right before that row.
        if (requestCode != RequestCodes.addTopLabel() || resultCode != Activity.RESULT_OK) return
        adapter.loadData(adapter.a().indexOfFirst { it is LabelItem && it.isTopLabel() }, labelItem(label))
        labelsChanged()
    }

    companion object {
        private const val partitionKey = "partitionId"
        private const val allowKey = "allow_custom_label"

        fun start(activity: Activity, identifier: String, partitionId: String? = null) {
            val intent = Intent(activity, LabelSetActivity::class.java)
            intent.putExtra(IntentKeys.Keys.identifierKey, identifier)
            partitionId?.let { intent.putExtra(partitionKey, it) }
            activity.startActivity(intent)
        }
    }
}
