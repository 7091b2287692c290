// Stand-in for the desktop Deck, which cannot be had here (not rebuilt: just enough of it for the
// app's link jobs to run). It speaks the app's wire protocol: JSON envelopes {type, payload}, one
// per line over TCP on a loopback port, and the same envelopes inside RELAY {data} frames once it
// has joined a room on a relay server as the "deck".
package com.valnelix.stubs

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class DeckStandIn(private val password: String) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val sessions = CopyOnWriteArrayList<Session>()
    private val client = OkHttpClient()

    /** The TCP port the Deck listens on (loopback). */
    val port: Int get() = server.localPort

    /** Every envelope the app sent, in order. */
    val received = LinkedBlockingQueue<JsonObject>()

    /** The layout last sent with UPDATE_LAYOUT. */
    @Volatile var layout: JsonObject? = null

    private var volume = 50
    private var micVolume = 80
    private var muted = false
    private var micMuted = false

    init {
        thread(isDaemon = true, name = "deck-accept") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true, name = "deck-tcp") { serveTcp(socket) }
            }
        }
    }

    private fun serveTcp(socket: Socket) {
        val out = socket.getOutputStream().bufferedWriter()
        val session = Session({ line -> synchronized(out) { out.write(line); out.write("\n"); out.flush() } }, socket::close)
        sessions += session
        try {
            socket.getInputStream().bufferedReader().forEachLine { if (it.isNotBlank()) session.handle(it) }
        } catch (e: IOException) {
            // the link was dropped
        } finally {
            sessions -= session
        }
    }

    /** Joins [roomId] on the relay at [relayUrl] as the Deck; returns once the relay answered JOINED. */
    fun joinRelay(relayUrl: String, roomId: String) {
        val joined = LinkedBlockingQueue<Boolean>()
        lateinit var session: Session
        val socket = client.newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(envelope("JOIN", buildJsonObject { put("roomId", roomId); put("role", "deck") }))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = Json.parseToJsonElement(text).jsonObject
                when (frame.type) {
                    "JOINED" -> joined.add(true)
                    "RELAY" -> session.handle(frame.payload["data"].toString())
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sessions -= session
            }
        })
        session = Session({ line -> socket.send(envelope("RELAY", buildJsonObject { put("data", Json.parseToJsonElement(line)) })) },
            { socket.cancel() })
        sessions += session
        checkNotNull(joined.poll(5, TimeUnit.SECONDS)) { "relay did not answer JOIN" }
    }

    /** Sends an envelope to every linked app. */
    fun push(type: String, payload: JsonObject = JsonObject(emptyMap())) = sessions.forEach { it.send(envelope(type, payload)) }

    /** Drops every link, as when the Deck's host loses the network. */
    fun drop() = sessions.forEach { it.close() }

    override fun close() {
        server.close()
        drop()
        client.dispatcher.executorService.shutdown()
    }

    private inner class Session(val send: (String) -> Unit, val close: () -> Unit) {
        private var nonce = ""

        fun handle(text: String) {
            val env = Json.parseToJsonElement(text).jsonObject
            received.add(env)
            val p = env.payload
            when (env.type) {
                "AUTH_REQUEST" -> {
                    nonce = UUID.randomUUID().toString()
                    reply("AUTH_CHALLENGE", buildJsonObject { put("nonce", nonce) })
                }
                "AUTH_RESPONSE" ->
                    if (p["hash"]?.jsonPrimitive?.content == sha256Hex("$nonce:$password")) reply("AUTH_OK")
                    else reply("AUTH_FAIL", buildJsonObject { put("reason", "BAD_PASSWORD") })
                "PING" -> reply("PONG")
                "UPDATE_LAYOUT" -> layout = p
                "COMMAND" -> {
                    val action = p["action"]?.jsonPrimitive?.content ?: ""
                    reply("ACK", buildJsonObject {
                        put("id", p["id"]?.jsonPrimitive?.content)
                        put("action", action)
                        put("status", "OK")
                    })
                    val value = p["value"]?.jsonPrimitive?.intOrNull
                    val volumeChanged = when (action) {
                        "SET_VOLUME" -> value?.let { volume = it } != null
                        "SET_MIC_VOLUME" -> value?.let { micVolume = it } != null
                        "MUTE_SPEAKER" -> { muted = !muted; true }
                        "MUTE_MIC" -> { micMuted = !micMuted; true }
                        else -> false
                    }
                    if (volumeChanged) pushVolume()
                }
            }
        }

        private fun reply(type: String, payload: JsonObject = JsonObject(emptyMap())) = send(envelope(type, payload))
    }

    /** Pushes VOLUME_STATE with the Deck's volumes to every linked app. */
    fun pushVolume(volume: Int = this.volume, micVolume: Int = this.micVolume) {
        this.volume = volume
        this.micVolume = micVolume
        push("VOLUME_STATE", buildJsonObject {
            put("volume", volume)
            put("isMuted", muted)
            put("micMuted", micMuted)
            put("micVolume", micVolume)
        })
    }

    companion object {
        fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

internal val JsonObject.type: String get() = this["type"]?.jsonPrimitive?.content ?: ""
internal val JsonObject.payload: JsonObject get() = this["payload"] as? JsonObject ?: JsonObject(emptyMap())

internal fun envelope(type: String, payload: JsonObject = JsonObject(emptyMap())): String =
    buildJsonObject { put("type", type); put("payload", payload) }.toString()
