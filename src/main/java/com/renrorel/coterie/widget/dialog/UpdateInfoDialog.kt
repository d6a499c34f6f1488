/*
 * Centered dialog that presents an update notice: a header image, a title, the button text and a
 * list of text items. Callers set notice, forceUpdate, countOnShow and the two click callbacks
 * before the view is created, because createContentView reads them while building it. The list
 * runs on a MoreAdapter bound to the RecyclerView, and a CoverScrollListener toggles a gradient
 * cover as the list scrolls.
 */
package com.renrorel.coterie.widget.dialog

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.loadBackgroud
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.setVisible as visibility
import com.renrorel.coterie.model.vo.UpdateNotice
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.layout_update_info_dialog.view.*

class UpdateInfoDialog : BaseFragmentDialog() {
    var onUpdateClick: (() -> Unit)? = null
    var onCancelClick: (() -> Unit)? = null
    var notice = UpdateNotice()
    // When true, the close button is hidden and its click does nothing.
    var forceUpdate = false
    // When false, notice.updateCount() runs each time the content view is created.
    var countOnShow = false

    private val adapter = MoreAdapter()

    init {
        setDialogWidth(MyApp.instance.dp2px(288f))
        setDialogGravity(Gravity.CENTER)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_update_info_dialog, container, false)

        adapter.apply {
            a(UpdateTextItem::class.java)
        }

        adapter.a(view.recyclerview)

        // Clearing first leaves exactly one CoverScrollListener attached.
        view.recyclerview.clearOnScrollListeners()
        val layoutManager = view.recyclerview.layoutManager
        view.recyclerview.addOnScrollListener(CoverScrollListener(layoutManager,view))


        view.recyclerviewCover.loadBackgroud(intArrayOf(resColor(R.color.color_FFFFFF_00),resColor(R.color.color_FFFFFF)),
            orientation = GradientDrawable.Orientation.TOP_BOTTOM)
        // The starting visibility follows whether the vertical scrollbar is enabled, and after
        // that CoverScrollListener takes over on each scroll.
        view.recyclerviewCover.visibility = if (view.recyclerview.isVerticalScrollBarEnabled) View.VISIBLE else View.GONE

        GlideLoader.with(hostActivity()).load(notice.image).error(R.drawable.update_notece_error).into(view.headIV)
        view.titleTV.text = notice.title
        view.update.text = notice.button

        // When texts is null, no items are handed to the adapter.
        notice.texts?.let { adapter.b(it.toList()) }

        view.close.visibility(!forceUpdate)
        view.close.setOnClickListener {
            // forceUpdate is checked again at click time, so setting it after creation still
            // blocks closing even though the button stays visible.
            if (!forceUpdate) {
                dismiss()
                onCancelClick?.invoke()
            }
        }

        view.update.setOnClickListener {
            onUpdateClick?.invoke()
        }

        if (!countOnShow) {
            notice.updateCount()
        }

        return view
    }
}
