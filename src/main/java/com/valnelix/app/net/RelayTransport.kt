/*
 * Implements DeckTransport over a WebSocket to a relay, joining the given room as a client once
 * the socket opens. connect suspends until the socket opens or fails. After that, the listener
 * sorts incoming envelopes into events on a shared flow. Outgoing envelopes are wrapped for the
 * relay before sending. close sets the closed flag, so later failures and closures are not
 * reported.
 */
package com.valnelix.app.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class RelayTransport(
    private val url: String,
    private val roomId: String
) : DeckTransport {
    override val mode: String = "RELAY"

    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private var webSocket: WebSocket? = null

    /**
     * With no replay, collectors see only events emitted after they subscribe; tryEmit fails and
     * the event is lost when the 64-slot buffer is full.
     */
    private val _events = MutableSharedFlow<TransportEvent>(replay = 0, extraBufferCapacity = 64)
    override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()

    /**
     * Set by close and read on OkHttp's listener threads.
     */
    @Volatile
    private var closed = false

    override suspend fun connect() {
        suspendCancellableCoroutine { cont ->
            val req = Request.Builder().url(url).build()
            val listener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // The join is queued before connect resumes, so any send made after connect
                    // returns follows it.
                    webSocket.send(join(roomId, "client").encode())
                    // isActive stops a second resume if the coroutine was already cancelled or
                    // resumed.
                    if (cont.isActive) cont.resume(Unit)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Text that does not parse is ignored.
                    val outer = parseEnvelope(text) ?: return
                    when (outer.type) {
                        MessageTypes.JOINED -> Unit
                        MessageTypes.PEER_JOINED -> _events.tryEmit(TransportEvent.PeerJoined)
                        MessageTypes.PEER_LEFT -> _events.tryEmit(TransportEvent.PeerLeft)
                        MessageTypes.ERROR -> {
                            val code = outer.payload["code"]?.jsonPrimitive?.content ?: "UNKNOWN"
                            val msg = outer.payload["message"]?.jsonPrimitive?.content ?: ""
                            _events.tryEmit(TransportEvent.Error(code, msg))
                        }
                        MessageTypes.RELAY -> {
                            // Relay frames carry the peer's envelope inside; a null from
                            // relayUnwrap drops the frame.
                            val inner = relayUnwrap(outer) ?: return
                            _events.tryEmit(TransportEvent.Message(inner))
                        }
                        else -> _events.tryEmit(TransportEvent.Message(outer))
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A failure before open makes connect throw. A later failure becomes a Closed
                    // event unless close was called.
                    if (cont.isActive) {
                        cont.resumeWithException(IOException("Relay connect failed: ${t.message}", t))
                    } else if (!closed) {
                        _events.tryEmit(TransportEvent.Closed("RELAY_FAILURE: ${t.message}"))
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (!closed) {
                        _events.tryEmit(TransportEvent.Closed("RELAY_CLOSED: $code"))
                    }
                }
            }
            webSocket = client.newWebSocket(req, listener)
            // Cancelling connect also cancels the pending socket.
            cont.invokeOnCancellation { webSocket?.cancel() }
        }
    }

    override suspend fun send(envelope: Envelope) {
        // Before connect, or after close, webSocket is null and the envelope is silently dropped.
        webSocket?.send(relayWrap(envelope).encode())
    }

    override fun close() {
        closed = true
        webSocket?.close(1000, "client closing")
        webSocket = null
        // ExecutorService.shutdown lets queued tasks finish but accepts no new ones.
        client.dispatcher.executorService.shutdown()
    }
}
