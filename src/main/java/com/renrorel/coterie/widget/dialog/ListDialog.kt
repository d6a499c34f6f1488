package com.renrorel.coterie.widget.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.werb.library.MoreAdapter

/**
 * A menu sheet at the bottom of the screen: the caller registers its rows' holders and loads its
 * items into [adapter]; each row's click listener decides what happens and dismisses the sheet.
 */
class ListDialog : BaseFragmentDialog() {

    var adapter: MoreAdapter = MoreAdapter()
        set(value) {
            field = value
            recyclerView?.let { value.attachTo(it) }
        }

    val listAdapter: MoreAdapter
        get() = adapter

    private var recyclerView: RecyclerView? = null
    private var bindViewBlock: (() -> Unit)? = null
    private var dismissBlock: (() -> Unit)? = null
    private var cancelBlock: (() -> Unit)? = null

    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setDialogGravity(Gravity.BOTTOM)
    }

    fun menuAdapter(): MoreAdapter = adapter

    /** Shows [adapter]'s rows in this sheet. */
    fun attachAdapter(adapter: MoreAdapter) {
        this.adapter = adapter
    }

    fun bindAdapter(adapter: MoreAdapter) = attachAdapter(adapter)

    fun bindMenuAdapter(adapter: MoreAdapter) = attachAdapter(adapter)

    fun setMenuAdapter(adapter: MoreAdapter) = attachAdapter(adapter)

    fun listAdapter(): MoreAdapter = adapter

    /** Runs [block] each time the sheet's view is made. */
    fun onBindView(block: () -> Unit) {
        bindViewBlock = block
    }

    fun setOnItemLongClick(block: () -> Unit) = onBindView(block)

    /** Runs [block] when the sheet closes, however it closes. */
    fun onDismiss(block: () -> Unit) {
        dismissBlock = block
    }

    fun setOnDismiss(block: () -> Unit) = onDismiss(block)

    /** Runs [block] when the sheet is cancelled (back key or a touch outside). */
    fun onCancel(block: () -> Unit) {
        cancelBlock = block
    }

    fun setOnCancel(block: () -> Unit) = onCancel(block)

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissBlock?.invoke()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelBlock?.invoke()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            setBackgroundResource(R.color.color_FFFFFF)
        }
        recyclerView = list
        adapter.attachTo(list)
        bindViewBlock?.invoke()
        return list
    }

    override fun onDestroyView() {
        recyclerView = null
        super.onDestroyView()
    }

    private var title: String? = null

    /** A title shown above the rows; set before the sheet is shown. */
    fun setTitle(value: String?) {
        title = value
    }

    fun setTitleText(value: String?) = setTitle(value)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val list = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val text = title ?: return list
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.color.color_FFFFFF)
            addView(TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                setPadding(0, 36, 0, 36)
            })
            addView(list)
        }
    }

    companion object {
        fun newInstance() = ListDialog()

        fun create() = ListDialog()
    }

    val itemCount: Int get() = adapter.itemCount
}
