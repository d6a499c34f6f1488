/*
 * Small cancellable dialog that offers to open a topic's detail or to close, and tints both
 * buttons with the coterie's theme color when one is found. coterieId must be assigned before the
 * view is created, because the color lookup happens there.
 */
package com.renrorel.coterie.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R

open class AreaUpdateDialog : BaseFragmentDialog() {
    private var onDetailClick: (() -> Unit)? = null
    var coterieId = ""

    init {
        setCancelOnTouchOutside(true)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_topic_area_update, container, false)
        val tvGoTopicDetail = view.findViewById<AppCompatTextView>(R.id.tvGoTopicDetail)
        val tvClose = view.findViewById<AppCompatTextView>(R.id.tvClose)
        // If no coterie or theme color is found for coterieId, both buttons keep their layout text
        // colors.
        CoterieStore.getCoterie(coterieId)?.apply {
            space?.theme_color?.apply {
                tvGoTopicDetail.setTextColor(color())
                tvClose.setTextColor(color())
            }
        }
        tvGoTopicDetail.setOnClickListener {
            // Dismisses before running the callback, so the callback runs with the dialog already
            // closing.
            dismiss()
            onDetailClick?.invoke()
        }
        tvClose.setOnClickListener {
            dismiss()
        }
        return view
    }

    fun setOnDetailClickListener(onClick: () -> Unit) {
        onDetailClick = onClick
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun create(): AreaUpdateDialog {
            return AreaUpdateDialog()
        }
    }
}
