// Stand-in for the Koala HTTP library (not served): a request handed on to OkHttp. The answer's
// body is parsed with Gson into the listener's result type; an error answer's message is read
// from {"error": {"message": ...}}. The listener is called on the main thread, unless the task
// was cancelled by its tag. KoalaTask/Builder are the plain names, l/l.a_2 the minified ones.
package com.stainberg.koala.koalahttp

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.stainberg.koala.request.BaseRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class KoalaTask internal constructor(
    private val request: BaseRequest,
    internal val tag: Any?,
    private val listener: KoalaTaskListener<*, *>?,
) {
    private var call: Call? = null
    @Volatile private var cancelled = false

    fun execute() {
        b.a().add(this)
        val call = j.a().c().newCall(request.toOkHttp())
        this.call = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(null, -1, e.message ?: e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val text = response.body()?.use { it.string() }.orEmpty()
                if (!response.isSuccessful) {
                    deliver(null, response.code(), errorMessage(text) ?: response.message())
                    return
                }
                val result = try {
                    resultType()?.let { Gson().fromJson<Any>(text, it) }
                } catch (e: RuntimeException) {
                    deliver(null, response.code(), e.message ?: e.toString())
                    return
                }
                deliver(result, response.code(), response.message())
            }
        })
    }

    internal fun cancel() {
        cancelled = true
        call?.cancel()
    }

    private fun deliver(result: Any?, code: Int, message: String) {
        main.post {
            b.a().remove(this)
            if (cancelled) return@post
            @Suppress("UNCHECKED_CAST")
            (listener as KoalaTaskListener<Any?, Any?>?)?.a(result, request, code, message)
        }
    }

    /** The first type argument that the listener's class gives KoalaTaskListener. */
    private fun resultType(): Type? {
        var type: Type? = listener?.javaClass?.genericSuperclass
        while (type != null) {
            if (type is ParameterizedType && type.rawType == KoalaTaskListener::class.java) {
                return type.actualTypeArguments[0]
            }
            type = ((if (type is ParameterizedType) type.rawType else type) as? Class<*>)?.genericSuperclass
        }
        return null
    }

    private fun errorMessage(text: String): String? = try {
        JsonParser().parse(text).asJsonObject.getAsJsonObject("error")?.get("message")?.asString
    } catch (e: RuntimeException) {
        null
    }

    open class Builder {
        internal var request: BaseRequest? = null
        internal var tag: Any? = null
        internal var listener: KoalaTaskListener<*, *>? = null

        fun request(request: BaseRequest) = apply { this.request = request }

        fun tag(tag: String) = apply { this.tag = tag }

        fun listener(listener: KoalaTaskListener<*, *>) = apply { this.listener = listener }

        fun build() = KoalaTask(checkNotNull(request) { "no request" }, tag, listener)
    }

    private companion object {
        val main = Handler(Looper.getMainLooper())
    }
}

/** The minified KoalaTask: b() executes it. */
class l internal constructor(request: BaseRequest, tag: Any?, listener: KoalaTaskListener<*, *>?) :
    KoalaTask(request, tag, listener) {

    fun b() = execute()

    /** The minified KoalaTask.Builder: a(request), a(tag), a(listener), then a() builds. */
    class a_2 : Builder() {
        fun a(request: BaseRequest) = apply { this.request = request }

        fun a(tag: String) = apply { this.tag = tag }

        fun a(listener: KoalaTaskListener<*, *>) = apply { this.listener = listener }

        fun a() = l(checkNotNull(request) { "no request" }, tag, listener)
    }

    companion object {
        @JvmStatic
        fun a() = a_2()
    }
}
