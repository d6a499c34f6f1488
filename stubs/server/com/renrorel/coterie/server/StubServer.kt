// Stand-in for the app's API server (it can't be had): a small in-memory server on 127.0.0.1 that
// answers the Retrofit endpoints from a seed JSON file and from what the app sends. The app is
// pointed at it with the system property "coterie.server" set to the base URL start() returns.
package com.renrorel.coterie.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubServer(private val port: Int = 0) {
    private var server: HttpServer? = null
    private val router = Router()
    lateinit var store: Store
        private set

    /** How many requests are being answered now, and when the last one was (System.nanoTime). */
    val answering = java.util.concurrent.atomic.AtomicInteger()
    @Volatile var lastAnswered = 0L

    init {
        accountRoutes(router) { store }
        spaceRoutes(router) { store }
        topicRoutes(router) { store }
        courseRoutes(router) { store }
        mallRoutes(router) { store }
        punchRoutes(router) { store }
        settingRoutes(router) { store }
        chatRoutes(router) { store }
        homeRoutes(router) { store }
        labelRoutes(router) { store }
        searchRoutes(router) { store }
        liveRoutes(router) { store }
        userRoutes(router) { store }
        walletRoutes(router) { store }
        topicActionRoutes(router) { store }
        joinRoutes(router) { store }
        spaceInfoRoutes(router) { store }
        punchMoreRoutes(router) { store }
        vipRoutes(router) { store }
        uploadRoutes(router) { store }
        videoCardRoutes(router) { store }
        imRoutes(router) { store }
    }

    /** Starts with the seed file and returns the base URL, e.g. http://127.0.0.1:PORT/. */
    fun start(seedFile: File): String = start(seedFile.readText())

    fun start(seedJson: String): String {
        store = Store(JsonParser.parseString(seedJson).asJsonObject).also(::syncTeams)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            // the IM stand-in's fetch of new messages, a few times a second, is not counted
            val counted = exchange.requestURI.path != "/im/messages"
            if (counted) answering.incrementAndGet()
            try { exchange.use { serve(it) } } finally { if (counted) { lastAnswered = System.nanoTime(); answering.decrementAndGet() } }
        }
        http.start()
        server = http
        store.base = "http://127.0.0.1:${http.address.port}"
        return "http://127.0.0.1:${http.address.port}/"
    }

    /** Puts the running server's state back to [seedFile]'s. */
    fun reset(seedFile: File) {
        val sessions = store.users.mapValues { it.value.get("token") }
        store = Store(JsonParser.parseString(seedFile.readText()).asJsonObject).also(::syncTeams).also { it.base = store.base }
        // the app keeps its login from one test class to the next, and so does the server
        sessions.forEach { (id, token) -> store.users[id]?.run { if (token == null) remove("token") else add("token", token) } }
    }

    /** The token of the seed's current user. */
    val currentToken: String? get() = store.users[store.currentUserId]?.string("token")

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        if (serveFile(exchange)) return
        val (status, body) = try {
            // The fixed mock hosts of network/req arrive with their path prefix (mock/195/api/...).
            val path = exchange.requestURI.rawPath.trim('/').replace(Regex("^mock/\\d+/api/"), "")
            val match = router.find(exchange.requestMethod, path)
                ?: throw ApiError(404, "not_found", "No such endpoint: ${exchange.requestMethod} /$path")
            val call = Call(match.second, parseQuery(exchange.requestURI.rawQuery), readBody(exchange),
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("token ")?.trim(),
                "http://127.0.0.1:${exchange.localAddress.port}")
            200 to (synchronized(store) { match.first(call) } ?: JsonObject())
        } catch (e: Exception) {
            // A request the handler can't read (a missing field, a body that is not JSON) answers 400.
            val error = e as? ApiError ?: ApiError(400, "-1", e.toString())
            error.status to JsonObject().apply {
                add("error", JsonObject().apply {
                    addProperty("code", error.code)
                    addProperty("message", error.message)
                })
            }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The object store of the uploads (UploadRoutes): a PUT keeps the bytes under its path, a GET
     * of a kept path gives them back. */
    private fun serveFile(exchange: HttpExchange): Boolean {
        val path = exchange.requestURI.rawPath.trim('/')
        val bytes = when (exchange.requestMethod) {
            "PUT" -> exchange.requestBody.readBytes().also { synchronized(store) { store.files[path] = it } }.let { ByteArray(0) }
            "GET" -> synchronized(store) { store.file(path) } ?: return false
            else -> return false
        }
        exchange.use {
            it.responseHeaders.add("ETag", "\"${path.hashCode()}\"")
            it.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) it.responseBody.write(bytes)
        }
        return true
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { part -> part.substringBefore('=').decode() to part.substringAfter('=', "").decode() }

    /** A JSON body as it is; a form body as an object of its fields; a multipart body too, its files
     * kept in the object store and given as {"url": ...} (the shape of an avatar or icon). */
    private fun readBody(exchange: HttpExchange): JsonObject {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (!boundary.isNullOrEmpty()) return readMultipart(exchange.requestBody.readBytes(), boundary, exchange.localAddress.port)
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) return JsonObject()
        if (text.trimStart().startsWith("{")) return JsonParser.parseString(text).asJsonObject
        return JsonObject().apply { parseQuery(text).forEach { (k, v) -> addProperty(k, v) } }
    }

    private fun readMultipart(bytes: ByteArray, boundary: String, port: Int): JsonObject {
        // ISO-8859-1 keeps one char per byte, so the file parts come back byte for byte.
        val text = String(bytes, Charsets.ISO_8859_1)
        return JsonObject().apply {
            text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.forEach { part ->
                val head = part.substringBefore("\r\n\r\n")
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (fileName == null) {
                    addProperty(name, String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
                } else {
                    val path = "uploads/${store.newId("f")}/$fileName"
                    synchronized(store) { store.files[path] = content.toByteArray(Charsets.ISO_8859_1) }
                    add(name, JsonObject().apply { addProperty("url", "http://127.0.0.1:$port/$path") })
                }
            }
        }
    }

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")
}

/** An answer with the error body the app reads: {"error": {"code": ..., "message": ...}}. */
class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

/** One request: path parameters, query, body (JSON or form) and the token it was sent with. */
class Call(val params: Map<String, String>, val query: Map<String, String>, val body: JsonObject, val token: String?,
           /** The server's own base, e.g. http://127.0.0.1:PORT (for the urls of uploads). */
           val base: String = "") {
    fun path(name: String) = params.getValue(name)
    fun query(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun int(name: String, default: Int) = query(name)?.toIntOrNull() ?: default
    fun str(name: String): String? = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString
}

typealias Handler = (Call) -> JsonElement?

/** Routes by method and path pattern ("v2/{identifier}/topics"); of the patterns that fit, the one
 * with the fewest parameters wins, so "v2/spaces/reorder" goes before "v2/spaces/{identifier}". */
class Router {
    private val routes = mutableListOf<Triple<String, List<String>, Handler>>()

    fun get(pattern: String, handler: Handler) = add("GET", pattern, handler)
    fun post(pattern: String, handler: Handler) = add("POST", pattern, handler)

    private fun add(method: String, pattern: String, handler: Handler) {
        routes += Triple(method, pattern.split('/'), handler)
    }

    fun find(method: String, path: String): Pair<Handler, Map<String, String>>? {
        val segments = path.split('/').map { URLDecoder.decode(it, "UTF-8") }
        return routes.filter { (m, pattern) ->
            m == method && pattern.size == segments.size &&
                pattern.indices.all { pattern[it].startsWith("{") || pattern[it] == segments[it] }
        }.minByOrNull { (_, pattern) -> pattern.count { it.startsWith("{") } }?.let { (_, pattern, handler) ->
            handler to pattern.indices.filter { pattern[it].startsWith("{") }
                .associate { pattern[it].trim('{', '}') to segments[it] }
        }
    }
}
