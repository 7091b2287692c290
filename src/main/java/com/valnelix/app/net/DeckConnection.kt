/*
 * Manages one connection session to the Deck: it finds a LAN host or falls back to the relay, runs
 * a challenge-response login, and then serves the Ready session. connect() starts runConnect(),
 * which picks a transport and starts the event pump before authenticate(). The pump handles PING,
 * PONG, layout, OTA and volume messages itself. It passes every other envelope to an inbox
 * channel, which authenticate() reads. A Closed event goes through onDropped(), which decides
 * between a delayed reconnect and a Failed state. teardown() is shared by every exit path and
 * cancels or closes everything the current session holds.
 */
package com.valnelix.app.net

import android.os.Build
import com.valnelix.app.data.DeckLayout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * High-level connection manager.
 *
 * Walks the state machine: discover LAN → TCP, else Relay → AUTH handshake →
 * Ready, then pings every 15s while Ready.
 *
 * Reconnect rule: ONLY a drop while in Ready emits CONNECTION_LOST and
 * auto-reconnects. A failed initial pairing (wrong PIN / dead room) stays a
 * hard failure — no silent retry loop.
 */
class DeckConnection(
    private val discovery: NsdDiscovery,
    private val scope: CoroutineScope,
) {
    /**
     * onDropped() reads this value to tell whether a Ready session was interrupted.
     */
    private val _state = MutableStateFlow<ConnState>(ConnState.Idle)
    val state: StateFlow<ConnState> = _state.asStateFlow()

    /** Which transport the Deck is reachable over; null while not connected. */
    private val _mode = MutableStateFlow<String?>(null)
    /**
     * Set from the chosen transport's mode in runConnect() and reset to null by every teardown().
     */
    val mode: StateFlow<String?> = _mode.asStateFlow()

    /**
     * With replay 0, lines emitted while nothing collects are lost. tryEmit drops a line once 128
     * unread lines are buffered.
     */
    private val _log = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 128)
    val log: SharedFlow<String> = _log.asSharedFlow()

    /**
     * Filled by the event pump from envelopes in its default branch. tryEmit never suspends the
     * pump, so extra acks are dropped once 32 are undelivered.
     */
    internal val _acks = MutableSharedFlow<Ack>(replay = 0, extraBufferCapacity = 32)
    val acks: SharedFlow<Ack> = _acks.asSharedFlow()

    /**
     * Holds only the latest volume and is null until the first VOLUME_STATE arrives. teardown()
     * does not reset it, so the last value outlives a disconnect.
     */
    internal val _volumeState = MutableStateFlow<VolumeState?>(null)
    val volumeState: StateFlow<VolumeState?> = _volumeState.asStateFlow()

    /**
     * Like acks, emitted with tryEmit from the pump, so layouts beyond 8 undelivered ones are
     * dropped.
     */
    internal val _syncLayout = MutableSharedFlow<DeckLayout>(replay = 0, extraBufferCapacity = 8)
    val syncLayout: SharedFlow<DeckLayout> = _syncLayout.asSharedFlow()

    internal val _otaUpdate = MutableSharedFlow<OtaUpdateAvailable>(replay = 0, extraBufferCapacity = 8)
    val otaUpdate: SharedFlow<OtaUpdateAvailable> = _otaUpdate.asSharedFlow()

    /**
     * These five fields belong to the current session. teardown() cancels or closes each one and
     * sets it back to null.
     */
    private var connectJob: Job? = null
    private var keepAliveJob: Job? = null
    private var pumpJob: Job? = null
    private var transport: DeckTransport? = null
    private var inbox: Channel<Envelope>? = null

    /**
     * Volatile so that a write from disconnect() is seen by coroutines running on the scope's
     * threads.
     */
    @Volatile
    private var userDisconnected = false

    /** Last connect() args, replayed on CONNECTION_LOST reconnects. */
    private var lastRoomId = ""
    private var lastPassword = ""
    private var lastRelayUrl = ""

    /**
     * The arguments are saved before launching so onDropped() can replay them. Cancelling the
     * previous job first leaves at most one runConnect() in flight from this method.
     */
    fun connect(roomId: String, password: String, relayUrl: String) {
        lastRoomId = roomId
        lastPassword = password
        lastRelayUrl = relayUrl
        userDisconnected = false
        connectJob?.cancel()
        connectJob = scope.launch { runConnect(roomId, password, relayUrl) }
    }

    fun disconnect() {
        // Set before cancelling and tearing down, so a late onDropped() or a pending reconnect
        // coroutine returns early.
        userDisconnected = true
        connectJob?.cancel()
        teardown()
        _state.value = ConnState.Idle
    }

    /** Sends a COMMAND; ignored unless Ready. */
    fun sendCommand(id: String, action: String, value: Int? = null) {
        // The transport is captured here because teardown() may null the field before the launched
        // send runs.
        val t = transport ?: return
        if (_state.value != ConnState.Ready) return
        scope.launch {
            t.send(command(id, action, value))
            // The log line is written only after send() returns.
            logLine(if (value != null) ">> COMMAND $action ($value%)" else ">> COMMAND $action")
        }
    }

    /** UPDATE_LAYOUT — push edited grid to Deck; ignored unless Ready. */
    fun sendUpdateLayout(layout: DeckLayout) {
        val t = transport ?: return
        if (_state.value != ConnState.Ready) return
        scope.launch {
            t.send(updateLayoutEnvelope(layout))
            logLine(">> UPDATE_LAYOUT (${layout.rows}x${layout.cols})")
        }
    }

    /** LAN first, relay as fallback, then the auth handshake. */
    private suspend fun runConnect(roomId: String, password: String, relayUrl: String) {
        // Clears any transport, pump or keep-alive left from an earlier session before the new
        // attempt.
        teardown()
        _state.value = ConnState.DiscoveringLan
        logLine("discovering _freestream._tcp ...")
        // Discovery failure degrades to Relay, never crashes the flow.
        val lanHost: HostPort? = try {
            // Waits at most 4 s for a LAN host. Cancellation is rethrown so that cancelling
            // connectJob stops the attempt instead of falling through to the relay.
            discovery.discover(4_000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

        var chosen: DeckTransport? = null
        if (lanHost != null) {
            _state.value = ConnState.ConnectingTcp
            logLine("lan: ${lanHost.host}:${lanHost.port}")
            val tcp = TcpTransport(lanHost.host, lanHost.port, scope)
            try {
                tcp.connect()
                chosen = tcp
            } catch (e: Exception) {
                // CancellationException is also an Exception, so it is checked here to close the
                // socket and still propagate.
                if (e is CancellationException) { tcp.close(); throw e }
                logLine("tcp failed: ${e.message}")
                tcp.close()
            }
        } else {
            logLine("no lan host found")
        }

        // The relay is tried only when no LAN host was found or the TCP connect failed.
        if (chosen == null) {
            _state.value = ConnState.ConnectingRelay
            logLine("relay: $relayUrl room=$roomId")
            val relay = RelayTransport(relayUrl, roomId)
            try {
                relay.connect()
                chosen = relay
            } catch (e: Exception) {
                relay.close()
                if (e is CancellationException) throw e
                // A relay failure is terminal: the state becomes Failed("NO_ROUTE: …") and no
                // retry is scheduled.
                fail("NO_ROUTE: ${e.message}")
                return
            }
        }

        val t = chosen
        transport = t
        _mode.value = t.mode
        // The pump must run before authenticate(), because it creates the inbox that
        // authenticate() reads.
        startEventPump(t)
        // A drop during the handshake closes the inbox under it; onDropped() has reported that.
        val authed = try { authenticate(t, password) } catch (e: ClosedReceiveChannelException) { false }
        if (!authed) return
        _state.value = ConnState.Ready
        logLine("ready (${t.mode})")
        // Keep-alive starts only after a successful login, so pings never interleave with the
        // handshake.
        startKeepAlive(t)
    }

    private suspend fun authenticate(t: DeckTransport, password: String): Boolean {
        _state.value = ConnState.Authenticating
        // A null inbox means the session was already torn down, and the login reports failure.
        val box = inbox ?: return false
        t.send(authRequest(deviceName()))
        logLine(">> AUTH_REQUEST")

        // Envelopes without a challenge nonce are taken from the inbox and discarded while
        // waiting.
        val nonce: String = withTimeoutOrNull(AUTH_TIMEOUT_MS) {
            while (true) box.receive().challengeNonce()?.let { return@withTimeoutOrNull it }
            @Suppress("UNREACHABLE_CODE")
            null
        } ?: run {
            fail("AUTH_TIMEOUT")
            return false
        }

        t.send(authResponse(solveChallenge(nonce, password)))
        logLine(">> AUTH_RESPONSE")

        // The timeout restarts for this wait. If the nonce arrives at 7 s, the reply still has a
        // full 8 s, so the two waits together can take up to 16 s.
        val ok = withTimeoutOrNull(AUTH_TIMEOUT_MS) {
            while (true) {
                val ev = box.receive()
                if (ev.isAuthOk) return@withTimeoutOrNull true
                ev.authFailReason()?.let {
                    logLine("auth failed: $it")
                    return@withTimeoutOrNull false
                }
            }
            @Suppress("UNREACHABLE_CODE")
            false
        }
        // A failure reason maps to AUTH_FAIL and a timeout to AUTH_TIMEOUT. Either way fail()
        // tears down the session.
        return when (ok) {
            true -> true
            false -> { fail("AUTH_FAIL"); false }
            null -> { fail("AUTH_TIMEOUT"); false }
        }
    }

    private fun startEventPump(t: DeckTransport) {
        // UNLIMITED capacity means trySend in the pump fails only after teardown() has closed the
        // channel.
        val box = Channel<Envelope>(Channel.UNLIMITED)
        inbox = box
        // Undispatched, so the pump has subscribed before authenticate() sends: the transports'
        // events are not replayed, and a reply that arrives before then would be lost.
        pumpJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            t.events.collect { ev ->
                when (ev) {
                    is TransportEvent.Message -> {
                        val env = ev.envelope
                        when (env.type) {
                            // Pings are answered in every state, including during the handshake.
                            MessageTypes.PING -> t.send(pong())  // answered with a PONG
                            MessageTypes.PONG -> Unit            // read and dropped
                            MessageTypes.SYNC_LAYOUT -> {        // ← DeckLayout from Deck
                                val layout = env.syncLayoutOrNull()
                                if (layout != null) {
                                    _syncLayout.tryEmit(layout)
                                    logLine("<< SYNC_LAYOUT ${layout.rows}x${layout.cols}")
                                }
                            }
                            MessageTypes.OTA_UPDATE_AVAILABLE -> {  // ← OTA update signal
                                val update = env.otaUpdateOrNull()
                                if (update != null) {
                                    _otaUpdate.tryEmit(update)
                                    logLine("<< OTA UPDATE: v${update.version}")
                                }
                            }
                            MessageTypes.VOLUME_STATE -> {       // ← Deck volume change
                                val vol = env.volumeStateOrNull()
                                if (vol != null) {
                                    _volumeState.value = vol
                                    logLine("<< VOLUME: ${vol.volume}% (muted: ${vol.isMuted})")
                                }
                            }
                            else -> {
                                logLine("<< ${env.type}")
                                env.ackOrNull()?.let { _acks.tryEmit(it) }
                                // Only the envelopes in this branch reach the inbox that
                                // authenticate() reads.
                                box.trySend(env)
                            }
                        }
                    }
                    is TransportEvent.PeerJoined -> logLine("relay: peer joined")
                    is TransportEvent.PeerLeft -> logLine("relay: peer left")
                    is TransportEvent.Error -> logLine("relay error: ${ev.code} ${ev.message}")
                    is TransportEvent.Closed -> {
                        logLine("closed: ${ev.reason}")
                        onDropped()
                    }
                }
            }
        }
    }

    private fun startKeepAlive(t: DeckTransport) {
        keepAliveJob = scope.launch {
            // The first ping goes out 15 s after Ready. Ticks while not Ready are skipped, and the
            // loop runs until teardown() cancels it.
            while (isActive) {
                delay(KEEP_ALIVE_MS)
                if (_state.value == ConnState.Ready) t.send(ping())
            }
        }
    }

    /**
     * Transport closed. Only a drop that interrupted an established Ready
     * session reconnects; otherwise the state becomes (or stays) Failed.
     * Nothing happens after the user pressed Disconnect.
     */
    internal fun onDropped() {
        if (userDisconnected) return
        // Example: a drop while Ready sets Failed("CONNECTION_LOST"); 2.5 s later connect() runs
        // again with the saved room, password and relay. A non-empty saved room id is also
        // required.
        val wasReady = _state.value == ConnState.Ready
        teardown()
        if (wasReady && lastRoomId.isNotEmpty()) {
            _state.value = ConnState.Failed("CONNECTION_LOST")
            scope.launch {
                delay(RECONNECT_DELAY_MS)
                if (userDisconnected) return@launch
                logLine("reconnecting ...")
                // connect() cancels the old connectJob and starts a fresh runConnect(), so the
                // state passes through DiscoveringLan again.
                connect(lastRoomId, lastPassword, lastRelayUrl)
            }
        } else if (_state.value !is ConnState.Failed) {
            _state.value = ConnState.Failed("CONNECTION_LOST")
        }
    }

    private fun teardown() {
        // Calling this again with nothing open only resets mode.
        keepAliveJob?.cancel()
        keepAliveJob = null
        pumpJob?.cancel()
        pumpJob = null
        // Closing the inbox makes a pending receive() in authenticate() throw
        // ClosedReceiveChannelException.
        inbox?.close()
        inbox = null
        transport?.close()
        transport = null
        _mode.value = null
    }

    private fun fail(reason: String) {
        // The state is set last, so collectors that see Failed also see mode already null.
        logLine("failed: $reason")
        teardown()
        _state.value = ConnState.Failed(reason)
    }

    internal fun logLine(line: String) {
        // Never suspends, so non-suspending paths such as onDropped() can log.
        _log.tryEmit(line)
    }

    /** "Manufacturer Model", or "Android" when both are blank. */
    private fun deviceName(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifEmpty { "Android" }

    companion object {
        /**
         * Applies to each of the two handshake waits separately.
         */
        private const val AUTH_TIMEOUT_MS = 8_000L
        private const val KEEP_ALIVE_MS = 15_000L
        /** Wait before re-running connect after a Ready-phase drop. */
        private const val RECONNECT_DELAY_MS = 2_500L
    }
}
