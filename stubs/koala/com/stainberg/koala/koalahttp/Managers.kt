// Stand-in for the Koala HTTP library (not served): b keeps the running tasks and cancels those
// of a tag; j holds the OkHttp client that the tasks share.
package com.stainberg.koala.koalahttp

import okhttp3.OkHttpClient

class b private constructor() {
    private val tasks = mutableListOf<KoalaTask>()

    internal fun add(task: KoalaTask) = synchronized(tasks) { tasks += task }

    internal fun remove(task: KoalaTask) = synchronized(tasks) { tasks -= task }

    /** Cancels every running task whose tag equals [tag]: its listener is not called. */
    fun a(tag: Any?) {
        val matched = synchronized(tasks) { tasks.filter { it.tag == tag }.also { tasks -= it } }
        matched.forEach { it.cancel() }
    }

    companion object {
        private val instance = b()

        @JvmStatic
        fun a() = instance
    }
}

class j private constructor() {
    private val client = OkHttpClient()

    fun c(): OkHttpClient = client

    companion object {
        private val instance = j()

        @JvmStatic
        fun a() = instance
    }
}
