/*
 * Converts between JSON text and Envelope values, and builds and reads the protocol's messages.
 * Outgoing messages are built by the builder functions and turned into text with encode. Incoming
 * text goes through parseEnvelope and then the typed accessors, each of which returns null unless
 * the envelope's type matches. All paths share WireJson. Relay traffic nests a whole envelope
 * inside a RELAY payload.
 */
package com.valnelix.app.net

import com.valnelix.app.data.DeckLayout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * encodeDefaults writes an empty payload as {} instead of leaving it out; ignoreUnknownKeys lets
 * peers add fields without breaking decoding.
 */
val WireJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

fun Envelope.encode(): String = WireJson.encodeToString(Envelope.serializer(), this)

/**
 * Returns null for malformed JSON or a missing type; a missing payload decodes to the empty
 * default.
 */
fun parseEnvelope(text: String): Envelope? =
    try {
        WireJson.decodeFromString(Envelope.serializer(), text)
    } catch (_: Exception) {
        null
    }

// ---- Builders (client -> server) ----

fun authRequest(device: String): Envelope =
    Envelope(MessageTypes.AUTH_REQUEST, buildJsonObject { put("device", device) })

fun authResponse(hash: String): Envelope =
    Envelope(MessageTypes.AUTH_RESPONSE, buildJsonObject { put("hash", hash) })

fun command(id: String, action: String, value: Int? = null): Envelope =
    Envelope(MessageTypes.COMMAND, buildJsonObject {
        put("id", id)
        put("action", action)
        // A null value leaves the key out entirely rather than sending a JSON null.
        if (value != null) put("value", value)
    })

fun updateLayoutEnvelope(layout: DeckLayout): Envelope =
    Envelope(MessageTypes.UPDATE_LAYOUT, WireJson.encodeToJsonElement(DeckLayout.serializer(), layout).jsonObject)

fun ping(): Envelope = Envelope(MessageTypes.PING)

fun pong(): Envelope = Envelope(MessageTypes.PONG)

// ---- Builders (client -> relay) ----

/** Relay-server join frame. */
fun join(roomId: String, role: String = "client"): Envelope =
    Envelope(MessageTypes.JOIN, buildJsonObject {
        put("roomId", roomId)
        put("role", role)
    })

// ---- Typed accessors for server -> client ----

fun Envelope.challengeNonce(): String? =
    if (type == MessageTypes.AUTH_CHALLENGE) payload["nonce"]?.jsonPrimitive?.content else null

val Envelope.isAuthOk: Boolean get() = type == MessageTypes.AUTH_OK

fun Envelope.authFailReason(): String? =
    if (type == MessageTypes.AUTH_FAIL) payload["reason"]?.jsonPrimitive?.content ?: "UNKNOWN" else null

fun Envelope.ackOrNull(): Ack? {
    if (type != MessageTypes.ACK) return null
    // id is the only required field; for example, a payload of {"id":"b1"} gives Ack("b1", "",
    // "OK").
    val id = payload["id"]?.jsonPrimitive?.content ?: return null
    return Ack(
        id = id,
        action = payload["action"]?.jsonPrimitive?.content ?: "",
        status = payload["status"]?.jsonPrimitive?.content ?: "OK",
    )
}

fun Envelope.volumeStateOrNull(): VolumeState? {
    if (type != MessageTypes.VOLUME_STATE) return null
    return try {
        WireJson.decodeFromJsonElement(VolumeState.serializer(), payload)
    } catch (_: Exception) {
        null
    }
}

fun Envelope.syncLayoutOrNull(): DeckLayout? {
    if (type != MessageTypes.SYNC_LAYOUT) return null
    return try {
        WireJson.decodeFromJsonElement(DeckLayout.serializer(), payload)
    } catch (_: Exception) {
        null
    }
}

fun Envelope.otaUpdateOrNull(): OtaUpdateAvailable? {
    if (type != MessageTypes.OTA_UPDATE_AVAILABLE) return null
    return try {
        WireJson.decodeFromJsonElement(OtaUpdateAvailable.serializer(), payload)
    } catch (_: Exception) {
        null
    }
}

/**
 * For example, wrapping ping() gives
 * {"type":"RELAY","payload":{"data":{"type":"PING","payload":{}}}}.
 */
fun relayWrap(inner: Envelope): Envelope =
    Envelope(MessageTypes.RELAY, buildJsonObject { put("data", WireJson.encodeToJsonElement(Envelope.serializer(), inner)) })

fun relayUnwrap(outer: Envelope): Envelope? {
    if (outer.type != MessageTypes.RELAY) return null
    // A missing data key gives null, and a data value that is not a JSON object fails inside the
    // try, which also gives null.
    val data = outer.payload["data"] ?: return null
    return try {
        WireJson.decodeFromJsonElement(Envelope.serializer(), data.jsonObject)
    } catch (_: Exception) {
        null
    }
}
