package com.renrorel.coterie.widget.dialog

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
import com.werb.library.a_2

/**
 * A menu sheet at the bottom of the screen: the caller registers its rows' holders and loads its
 * items into [adapter]; each row's click listener decides what happens and dismisses the sheet.
 */
class ListDialog : BaseFragmentDialog() {

    var adapter: a_2 = a_2()
        set(value) {
            field = value
            recyclerView?.let { value.attachTo(it) }
        }

    val listAdapter: a_2
        get() = adapter

    private var recyclerView: RecyclerView? = null

    init {
        setDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setDialogGravity(Gravity.BOTTOM)
    }

    fun menuAdapter(): a_2 = adapter

    /** Shows [adapter]'s rows in this sheet. */
    fun attachAdapter(adapter: a_2) {
        this.adapter = adapter
    }

    fun bindAdapter(adapter: a_2) = attachAdapter(adapter)

    fun bindMenuAdapter(adapter: a_2) = attachAdapter(adapter)

    fun setMenuAdapter(adapter: a_2) = attachAdapter(adapter)

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            setBackgroundResource(R.color.color_FFFFFF)
        }
        recyclerView = list
        adapter.attachTo(list)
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
}
