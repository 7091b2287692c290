/*
 * Holds the string tags that go in Envelope.type; each constant's value equals its own name, so a
 * tag reads the same in code and on the wire.
 */
package com.valnelix.app.net

/**
 * Wire-protocol message type identifiers.
 */
object MessageTypes {
    const val AUTH_REQUEST = "AUTH_REQUEST"
    const val AUTH_CHALLENGE = "AUTH_CHALLENGE"
    const val AUTH_RESPONSE = "AUTH_RESPONSE"
    const val AUTH_OK = "AUTH_OK"
    const val AUTH_FAIL = "AUTH_FAIL"

    const val COMMAND = "COMMAND"
    const val ACK = "ACK"
    const val SYNC_LAYOUT = "SYNC_LAYOUT"
    const val UPDATE_LAYOUT = "UPDATE_LAYOUT"
    const val PING = "PING"
    const val PONG = "PONG"
    const val VOLUME_STATE = "VOLUME_STATE"
    const val OTA_UPDATE_AVAILABLE = "OTA_UPDATE_AVAILABLE"
    const val ERROR = "ERROR"

    // Relay-server control messages.
    const val JOIN = "JOIN"
    const val JOINED = "JOINED"
    const val PEER_JOINED = "PEER_JOINED"
    const val PEER_LEFT = "PEER_LEFT"
    /**
     * A RELAY message carries a complete inner envelope under its data key; see relayWrap and
     * relayUnwrap.
     */
    const val RELAY = "RELAY"
}
