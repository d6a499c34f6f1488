// Stand-in for the minified cURL logger of the com.werb libraries (not served): an OkHttp
// interceptor that logs each request as a curl command line under its tag, then proceeds.
package com.werb.b

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

class a_2(private val tag: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val curl = StringBuilder("curl -X ").append(request.method())
        val headers = request.headers()
        for (i in 0 until headers.size()) {
            curl.append(" -H ").append(quote("${headers.name(i)}: ${headers.value(i)}"))
        }
        request.body()?.let { body ->
            body.contentType()?.let {
                if (headers.get("Content-Type") == null) curl.append(" -H ").append(quote("Content-Type: $it"))
            }
            // A multipart body carries files: it is left out rather than read twice.
            if (body.contentType()?.type() != "multipart") {
                val buffer = Buffer()
                body.writeTo(buffer)
                curl.append(" --data ").append(quote(buffer.readString(body.contentType()?.charset() ?: Charsets.UTF_8)))
            }
        }
        curl.append(' ').append(quote(request.url().toString()))
        Log.d(tag, curl.toString())
        return chain.proceed(request)
    }

    /** Single-quoted for a shell, each ' written as '\''. */
    private fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"
}
