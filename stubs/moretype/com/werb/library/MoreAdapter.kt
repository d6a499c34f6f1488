// Stand-in for the MoreType RecyclerView library (not served): the adapter that maps each data
// item to a registered view holder type. The code calls it MoreAdapter; its members
// under their plain names and the minified ones (a, b, c, d, e).
package com.werb.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.werb.library.link.LayoutID
import com.werb.library.link.RegisterItem
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import com.werb.library.action.MoreClickListener

open class MoreAdapter : RecyclerView.Adapter<MoreViewHolder<Any>>() {

    val list: MutableList<Any> = mutableListOf()
    private val registered = mutableListOf<RegisterItem>()
    private val links = mutableListOf<com.werb.library.d.d<*>>()
    private val viewTypes = mutableListOf<RegisterItem>()
    private var recyclerView: RecyclerView? = null

    // registration

    fun register(item: RegisterItem): MoreAdapter {
        registered.removeAll { it.layoutId == item.layoutId && it.clazz == item.clazz }
        registered.add(item)
        return this
    }

    fun a(item: RegisterItem) = register(item)

    /** Registers a holder class whose layout is named by its annotation. */
    fun a(clazz: Class<out MoreViewHolder<*>>, listener: MoreClickListener? = null,
          injectValueMap: Map<String, Any>? = null) =
        register(RegisterItem(layoutOf(clazz), clazz, listener, injectValueMap))

    fun register(clazz: Class<out MoreViewHolder<*>>, listener: MoreClickListener? = null,
                 injectValueMap: Map<String, Any>? = null) = a(clazz, listener, injectValueMap)

    /** The same registration with the holder's values named extras, as some screens pass them. */
    @JvmName("registerWithExtras")
    fun a(clazz: Class<out MoreViewHolder<*>>, extras: Map<String, Any>, listener: MoreClickListener? = null) =
        a(clazz, listener, extras)

    fun multiRegister(link: com.werb.library.d.d<*>): MoreAdapter {
        links.add(link)
        return this
    }

    fun a(link: com.werb.library.d.d<*>) = multiRegister(link)

    /** Starts a fresh set of registrations: the view types made from the last set go too. */
    fun e() {
        registered.clear()
        links.clear()
        viewTypes.clear()
    }

    /** Starts a fresh set of registrations, for this adapter alone. */
    fun userSoleRegister() = e()

    /** Tells [listener] the number of items each time the data changes. */
    fun a(listener: (Int) -> Unit) {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = listener(itemCount)
            override fun onItemRangeInserted(positionStart: Int, count: Int) = listener(itemCount)
            override fun onItemRangeRemoved(positionStart: Int, count: Int) = listener(itemCount)
        })
    }

    fun attachTo(view: RecyclerView): MoreAdapter {
        recyclerView = view
        // a list whose layout names no layout manager scrolls vertically
        if (view.layoutManager == null) view.layoutManager = LinearLayoutManager(view.context)
        view.adapter = this
        return this
    }

    fun a(view: RecyclerView) = attachTo(view)

    /** The RecyclerView this adapter is attached to. */
    fun b(): RecyclerView? = recyclerView

    // data

    fun a(): MutableList<Any> = list

    fun getData(position: Int): Any = list[position]

    fun a(position: Int): Any = getData(position)

    fun a(data: Any): Int = list.indexOf(data)

    fun loadData(data: Any) {
        list.add(data)
        notifyItemInserted(list.size - 1)
    }

    fun loadData(data: List<Any>) {
        val start = list.size
        list.addAll(data)
        notifyItemRangeInserted(start, data.size)
    }

    fun b(data: Any) = loadData(data)

    fun b(data: List<Any>) = loadData(data)

    fun loadData(index: Int, data: Any) {
        val at = index.coerceIn(0, list.size)
        list.add(at, data)
        notifyItemInserted(at)
    }

    fun loadData(index: Int, data: List<Any>) {
        val at = index.coerceIn(0, list.size)
        list.addAll(at, data)
        notifyItemRangeInserted(at, data.size)
    }

    fun a(index: Int, data: Any) = loadData(index, data)

    fun a(index: Int, data: List<Any>) = loadData(index, data)

    /** Keeps the items before [index], puts [data] after them and dispatches the difference. */
    fun a(index: Int, data: List<Any>, diff: Class<out com.werb.library.d.g>) {
        val old = ArrayList(list)
        val new = ArrayList<Any>(list.subList(0, index.coerceIn(0, list.size))).apply { addAll(data) }
        val callback = diff.getDeclaredConstructor(List::class.java, List::class.java)
            .apply { isAccessible = true }.newInstance(old, new)
        val result = DiffUtil.calculateDiff(callback)
        list.clear()
        list.addAll(new)
        result.dispatchUpdatesTo(this)
    }

    fun replaceData(index: Int, data: Any) {
        list[index] = data
        notifyItemChanged(index)
    }

    fun b(index: Int, data: Any) = replaceData(index, data)

    fun removeData(position: Int) {
        if (position !in list.indices) return
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    fun b(position: Int) = removeData(position)

    fun removeData(data: Any) = removeData(list.indexOf(data))

    fun c(data: Any) = removeData(data)

    /** Removes every item from [from] to the end. */
    fun removeAllData(from: Int = 0) {
        if (from !in list.indices) return
        val count = list.size - from
        list.subList(from, list.size).clear()
        notifyItemRangeRemoved(from, count)
    }

    fun c(from: Int) = removeAllData(from)

    fun c() = removeAllData()

    fun d() = removeAllData()

    // RecyclerView.Adapter

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int {
        val item = registerItemOf(list[position])
        val index = viewTypes.indexOfFirst { it.layoutId == item.layoutId && it.clazz == item.clazz }
        if (index >= 0) return index
        viewTypes.add(item)
        return viewTypes.size - 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreViewHolder<Any> {
        val item = viewTypes[viewType]
        val view = LayoutInflater.from(parent.context).inflate(item.layoutId, parent, false)
        val constructor = item.clazz.declaredConstructors.first {
            it.parameterTypes.size == 1 && it.parameterTypes[0].isAssignableFrom(View::class.java)
        }
        constructor.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val holder = constructor.newInstance(view) as MoreViewHolder<Any>
        item.injectValueMap?.let {
            inject(holder, it)
            holder.injectValueMap.putAll(it)
        }
        return holder
    }

    override fun onBindViewHolder(holder: MoreViewHolder<Any>, position: Int) =
        onBindViewHolder(holder, position, mutableListOf())

    override fun onBindViewHolder(holder: MoreViewHolder<Any>, position: Int, payloads: MutableList<Any>) {
        val data = list[position]
        holder.clickListener = registerItemOf(data).clickListener
        holder.bindData(data, payloads)
    }

    override fun onViewRecycled(holder: MoreViewHolder<Any>) = holder.unBindData()

    /** Binds a holder made outside the list (createViewHolder) to the item at [position]. */
    fun a(holder: MoreViewHolder<*>, position: Int) {
        @Suppress("UNCHECKED_CAST")
        onBindViewHolder(holder as MoreViewHolder<Any>, position)
    }

    // type lookup

    private fun registerItemOf(data: Any): RegisterItem {
        for (link in links) {
            if (typeArgument(link.javaClass, com.werb.library.d.d::class.java).isInstance(data)) {
                @Suppress("UNCHECKED_CAST")
                return (link as com.werb.library.d.d<Any>).a(data)
            }
        }
        return registered.firstOrNull { it.dataClass == data.javaClass }
            ?: registered.firstOrNull { it.dataClass.isInstance(data) }
            ?: globals.firstOrNull { it.dataClass.isInstance(data) }
            ?: throw IllegalStateException("no view holder registered for ${data.javaClass.name}")
    }

    private fun inject(holder: Any, values: Map<String, Any>) {
        var type: Class<*>? = holder.javaClass
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                val key = field.getAnnotation(com.werb.library.inject.Inject::class.java)?.value ?: continue
                if (values.containsKey(key)) {
                    field.isAccessible = true
                    field.set(holder, values[key])
                }
            }
            type = type.superclass
        }
    }

    companion object {

        /** Registrations every adapter falls back on (the app's common rows), kept across e(). */
        val globals = mutableListOf<RegisterItem>()

        internal fun layoutOf(clazz: Class<*>): Int =
            clazz.getAnnotation(LayoutID::class.java)?.value
                ?: throw IllegalArgumentException("${clazz.name} names no layout")

        /** The class given for the first type parameter of [target] in [clazz]'s supertypes. */
        internal fun typeArgument(clazz: Class<*>, target: Class<*>): Class<*> {
            val bound = HashMap<TypeVariable<*>, Type>()
            var type: Type? = clazz
            while (type != null) {
                val raw = rawClass(type) ?: break
                if (type is ParameterizedType) {
                    val args = type.actualTypeArguments
                    raw.typeParameters.forEachIndexed { i, v ->
                        val arg = args[i]
                        bound[v] = if (arg is TypeVariable<*>) bound[arg] ?: arg else arg
                    }
                }
                if (raw == target) return rawClass(bound[raw.typeParameters[0]] ?: Any::class.java) ?: Any::class.java
                type = (raw.genericInterfaces.firstOrNull { rawClass(it)?.let(target::isAssignableFrom) == true })
                    ?: raw.genericSuperclass
            }
            return Any::class.java
        }

        private fun rawClass(type: Type): Class<*>? = when (type) {
            is Class<*> -> type
            is ParameterizedType -> type.rawType as Class<*>
            is WildcardType -> rawClass(type.upperBounds[0])
            else -> null
        }
    }
}
