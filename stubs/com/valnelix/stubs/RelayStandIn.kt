// Stand-in for the relay server, which cannot be had here: a small working one on a loopback port,
// with okhttp's MockWebServer doing the HTTP and WebSocket work. On /api/ws it pairs the app and the
// Deck in rooms: JOIN {roomId, role} -> JOINED, PEER_JOINED / PEER_LEFT to the other side of the
// room, RELAY frames forwarded to the other side, ERROR {code, message} for what it refuses. It also
// serves the update endpoint /api/ota/latest (the JSON given to offerUpdate, or 204 with none) and
// the update's APK at /api/ota/app.apk.
package com.valnelix.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class RelayStandIn : Closeable {
    private val server = MockWebServer()
    private val rooms = ConcurrentHashMap<String, MutableMap<String, WebSocket>>()
    @Volatile private var update: String? = null
    @Volatile private var apk = ByteArray(0)

    /** The WebSocket URL the app's relay setting points at. */
    val url: String get() = server.url("/api/ws").toString().replaceFirst("http", "ws")

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/ws" -> MockResponse().withWebSocketUpgrade(Peer())
                "/api/ota/latest" -> update?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(204)
                "/api/ota/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    /** What the update endpoint offers: an OtaUpdateAvailable JSON (null: nothing) and the APK's bytes. */
    fun offerUpdate(json: String?, apkBytes: ByteArray = ByteArray(0)) {
        update = json
        apk = apkBytes
    }

    override fun close() = server.shutdown()

    private inner class Peer : WebSocketListener() {
        private var room: MutableMap<String, WebSocket>? = null
        private var role = ""

        private fun others(self: WebSocket) = room.orEmpty().filterValues { it !== self }.values

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
                ?: return webSocket.error("BAD_FRAME", "not a JSON envelope")
            when (frame.type) {
                "JOIN" -> {
                    val roomId = frame.payload["roomId"]?.jsonPrimitive?.content.orEmpty()
                    val wanted = frame.payload["role"]?.jsonPrimitive?.content.orEmpty()
                    if (room != null) return webSocket.error("ALREADY_JOINED", "already in a room")
                    if (roomId.isBlank() || wanted.isBlank()) return webSocket.error("BAD_JOIN", "roomId and role are needed")
                    val peers = rooms.computeIfAbsent(roomId) { ConcurrentHashMap() }
                    if (peers.putIfAbsent(wanted, webSocket) != null) return webSocket.error("ROLE_TAKEN", "$wanted is already in $roomId")
                    room = peers
                    role = wanted
                    webSocket.send(envelope("JOINED", buildJsonObject { put("roomId", roomId); put("role", wanted) }))
                    others(webSocket).forEach { it.send(envelope("PEER_JOINED", buildJsonObject { put("role", wanted) })) }
                }
                "RELAY" -> {
                    if (room == null) return webSocket.error("NOT_JOINED", "JOIN a room first")
                    others(webSocket).forEach { it.send(text) }
                }
                else -> webSocket.error("UNKNOWN_TYPE", frame.type)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            leave(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

        private fun leave(webSocket: WebSocket) {
            if (room?.remove(role, webSocket) == true) {
                others(webSocket).forEach { it.send(envelope("PEER_LEFT", buildJsonObject { put("role", role) })) }
            }
        }
    }

    private fun WebSocket.error(code: String, message: String) {
        send(envelope("ERROR", buildJsonObject { put("code", code); put("message", message) }))
    }
}

