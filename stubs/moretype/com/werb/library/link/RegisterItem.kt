// Stand-in for the MoreType RecyclerView library (not served): one registered item type, a layout
// and the holder class that binds it.
package com.werb.library.link

import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.action.MoreClickListener

class RegisterItem @JvmOverloads constructor(
    val layoutId: Int,
    val clazz: Class<out MoreViewHolder<*>>,
    val clickListener: MoreClickListener? = null,
    val injectValueMap: Map<String, Any>? = null
) {
    /** The data class the holder binds, read from its MoreViewHolder type argument. */
    internal val dataClass: Class<*> by lazy { MoreAdapter.typeArgument(clazz, MoreViewHolder::class.java) }
}
