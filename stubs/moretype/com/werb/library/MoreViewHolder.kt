// Stand-in for the MoreType RecyclerView library (not served): the typed view holder that
// MoreAdapter binds, under its plain name MoreViewHolder and its minified name c_2.
package com.werb.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.werb.library.action.MoreClickListener
import kotlinx.android.extensions.LayoutContainer

abstract class MoreViewHolder<T>(open override val containerView: View) :
    RecyclerView.ViewHolder(containerView), LayoutContainer {

    internal var clickListener: MoreClickListener? = null

    /** The values registered with this holder's type (register's injectValueMap). */
    val injectValueMap: MutableMap<String, Any> = HashMap()

    abstract fun bindData(data: T, payloads: List<Any>)

    /** Called when the adapter recycles this holder. */
    open fun unBindData() {}

    /** Clicks on [view] go to the click listener registered with this holder's type. */
    fun addOnClickListener(view: View) {
        view.setOnClickListener { clickListener?.a(it, adapterPosition) }
    }

    fun addOnLongClickListener(view: View) {
        view.setOnLongClickListener { clickListener?.onItemLongClick(it, adapterPosition) ?: false }
    }

    /** Touches on [view] go to the click listener registered with this holder's type. */
    fun addOnTouchListener(view: View) {
        view.setOnTouchListener { v, event -> clickListener?.onItemTouch(v, event, adapterPosition) ?: false }
    }

    fun b(view: View) = addOnClickListener(view)

    fun c(view: View) = addOnLongClickListener(view)

    fun a(view: View) = addOnTouchListener(view)
}

/** The minified spelling of [MoreViewHolder]: bindData is a, the container view is a(). */
abstract class c_2<T>(containerView: View) : MoreViewHolder<T>(containerView) {

    private var views: HashMap<Int, View>? = null

    abstract fun a(data: T, payloads: List<Any>)

    final override fun bindData(data: T, payloads: List<Any>) = a(data, payloads)

    /** Binds [data] to a holder used outside a list, with no payloads (the extra arguments are never passed). */
    fun a(data: T, vararg none: Any) = a(data, emptyList())

    open fun a(): View = itemView

    /** Finds a child view of the container by id, caching what it finds. */
    open fun a(id: Int): View? {
        val cache = views ?: HashMap<Int, View>().also { views = it }
        return cache[id] ?: a().findViewById<View>(id)?.also { cache[id] = it }
    }

    open fun k_() {}

    final override fun unBindData() = k_()
}
