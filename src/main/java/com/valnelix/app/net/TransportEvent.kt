/*
 * Events a transport reports: received envelopes, closure with a reason, coded errors, and peers
 * joining or leaving.
 */
package com.valnelix.app.net

/** Lifecycle events emitted by a [DeckTransport]. */
sealed interface TransportEvent {
    data class Message(val envelope: Envelope) : TransportEvent
    data class Closed(val reason: String) : TransportEvent
    data class Error(val code: String, val message: String) : TransportEvent
    data object PeerJoined : TransportEvent
    data object PeerLeft : TransportEvent
}
