package com.valnelix.app.net

import kotlinx.coroutines.flow.SharedFlow

/** Transport abstraction. */
interface DeckTransport {
    val mode: String

    /** Inbound transport events. */
    val events: SharedFlow<TransportEvent>

    /** Establish the connection. */
    suspend fun connect()

    /** Send an envelope. */
    suspend fun send(envelope: Envelope)

    /**
     * Not suspending, so it can be called outside a coroutine, unlike connect and send.
     */
    fun close()
}
