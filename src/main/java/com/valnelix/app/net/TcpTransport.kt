/*
 * Opens a TCP socket and reads it on a background coroutine, which turns each non-blank line into
 * a Message event. Each sent envelope is written as one line. connect() must run before send(),
 * because until then writer is null and send does nothing. Setting the closed flag in close()
 * suppresses Closed events, so only unexpected drops are reported.
 */
package com.valnelix.app.net

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * LAN-direct TcpTransport. Opens a TCP socket to host:port and frames
 * messages as newline-delimited encoded envelopes.
 *
 * Incoming envelopes are emitted as Message events; when the connection
 * drops without close() having been called, a Closed(reason) event is
 * emitted.
 */
class TcpTransport(
    private val host: String,
    private val port: Int,
    private val scope: CoroutineScope,
    private val connectTimeoutMs: Int = 3_000,
) : DeckTransport {

    /**
     * With no replay, collectors only see events emitted after they subscribe. The 64-slot buffer
     * lets tryEmit in send succeed without suspending.
     */
    private val _events = MutableSharedFlow<TransportEvent>(
        replay = 0,
        extraBufferCapacity = 64,
    )
    override val events: SharedFlow<TransportEvent> = _events.asSharedFlow()
    override val mode: String = "LAN"

    private var socket: Socket? = null
    private var writer: BufferedWriter? = null
    private var readJob: Job? = null
    /**
     * Volatile because close() may run on a different thread from the IO coroutines that read this
     * flag.
     */
    @Volatile private var closed: Boolean = false

    override suspend fun connect() = withContext(Dispatchers.IO) {
        val s = Socket()
        s.connect(InetSocketAddress(host, port), connectTimeoutMs)
        // Turns off Nagle's algorithm, so small one-line frames are sent without waiting.
        s.tcpNoDelay = true
        socket = s
        writer = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
        // Launched in the outer scope, so connect returns once the socket is open while reading
        // continues.
        readJob = scope.launch(Dispatchers.IO) {
            val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
            try {
                while (isActive) {
                    // A null from readLine means end of stream, so the loop ends and a Closed
                    // event follows.
                    val line = reader.readLine() ?: break
                    if (line.isBlank()) continue
                    // Lines that parseEnvelope rejects are dropped and the connection stays open.
                    val env = parseEnvelope(line) ?: continue
                    _events.emit(TransportEvent.Message(env))
                }
            } catch (e: IOException) {
                // ignore; reported as a Closed below unless close() was called
            }
            if (!closed) {
                _events.emit(TransportEvent.Closed("TCP_DISCONNECTED"))
            }
        }
    }

    override suspend fun send(envelope: Envelope) {
        withContext(Dispatchers.IO) {
            try {
                writer?.let {
                    it.write(envelope.encode())
                    it.write("\n")
                    it.flush()
                }
            } catch (e: IOException) {
                if (!closed) _events.tryEmit(TransportEvent.Closed("TCP_WRITE_FAILED"))
            }
        }
    }

    override fun close() {
        closed = true
        // Cancelling does not unblock a pending readLine; closing the socket below does.
        readJob?.cancel()
        try { socket?.close() } catch (e: IOException) {}
        socket = null
        writer = null
    }
}
