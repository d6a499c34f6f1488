// Stand-in for the MoreType RecyclerView library (not served): register holder classes whose
// layout is named by their annotation.
package com.werb.library.extension.adapter

import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import kotlin.reflect.KClass
import com.werb.library.action.MoreClickListener

fun MoreAdapter.register(clazz: KClass<out MoreViewHolder<*>>, listener: MoreClickListener? = null,
                         extras: Map<String, Any>? = null) = a(clazz.java, listener, extras)

fun MoreAdapter.registerHolder(clazz: Class<out MoreViewHolder<*>>, listener: MoreClickListener? = null,
                               data: Map<String, Any>? = null) = a(clazz, listener, data)
