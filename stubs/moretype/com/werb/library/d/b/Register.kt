// Stand-in for the MoreType RecyclerView library (not served): the adapter's register-by-class
// helpers as the minified code calls them statically (d.b.a.a with a default mask, d.b.a_2.a).
package com.werb.library.d.b

import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import com.werb.library.a.a as ClickListener

class a private constructor() {
    companion object {
        fun a(adapter: MoreAdapter, clazz: Class<out MoreViewHolder<*>>, listener: ClickListener?,
              injectValueMap: Map<String, Any>?, mask: Int, marker: Any?) {
            adapter.a(clazz, if (mask and 2 != 0) null else listener, if (mask and 4 != 0) null else injectValueMap)
        }
    }
}

class a_2 private constructor() {
    companion object {
        fun a(adapter: MoreAdapter, clazz: Class<out MoreViewHolder<*>>, listener: ClickListener? = null,
              injectValueMap: Map<String, Any>? = null) {
            adapter.a(clazz, listener, injectValueMap)
        }
    }
}
