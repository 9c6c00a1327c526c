/*
 * Stand-in for the fleet server that issues terminal keys: a small JSON-RPC server on 127.0.0.1,
 * written from the SDK's request and response models. It takes a POSTed BaseRequest (method, id,
 * params as an array, version), checks the api_key_for_vendor and vendor_id headers, when a call
 * carries them, against the vendor it was started with (a call with neither, as the SDK's raw
 * callApi sends, is answered by its method), and answers a BaseResponse (id, result, error, msg,
 * errorCode).
 * "getAuthKey" (params[0]: terminal_id, country_code) gives the terminal's key, 64 hex characters
 * issued at random on first request and kept; "updateAuthKey" (params[0]: registration,
 * country_code) replaces it with a fresh one. A body that is not JSON gets HTTP 400.
 */
package com.syleno.blesdk.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class FleetServer(private val vendorId: String, private val vendorKey: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val keys = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/jsonrpc/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The key this server issued to the terminal, issuing one first if it has none. */
    fun keyFor(terminalId: String): String = keys.getOrPut(terminalId) { newKey() }

    @OptIn(ExperimentalStdlibApi::class)
    private fun newKey(): String = ByteArray(32).also { random.nextBytes(it) }.toHexString()

    private fun handle(exchange: HttpExchange) {
        val request = try {
            JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        } catch (e: RuntimeException) {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        val id = request.get("id")
        val param = request.getAsJsonArray("params")?.firstOrNull() as? JsonObject
        val response = JsonObject().apply { add("id", id) }
        fun field(name: String) = param?.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        fun fail(code: Int, text: String) {
            response.addProperty("error", text)
            response.addProperty("errorCode", code)
        }
        fun succeed(key: String) {
            response.addProperty("result", key)
            response.addProperty("msg", "OK")
            response.addProperty("errorCode", 0)
        }
        val method = request.get("method")?.asString
        val terminalField = mapOf("getAuthKey" to "terminal_id", "updateAuthKey" to "registration")[method]
        val terminal = terminalField?.let { field(it) }
        val vendor = listOf("vendor_id", "api_key_for_vendor").map { exchange.requestHeaders.getFirst(it) }
        when {
            vendor.any { it != null } && vendor != listOf(vendorId, vendorKey) -> fail(401, "Unknown vendor")
            terminalField == null -> fail(-32601, "Unknown method $method")
            terminal == null || field("country_code") == null -> fail(-32602, "Missing params")
            method == "getAuthKey" -> succeed(keyFor(terminal))
            else -> succeed(newKey().also { keys[terminal] = it })
        }
        val body = Gson().toJson(response).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
