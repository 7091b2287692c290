/*
 * Serializable wire message: a type tag plus a JSON object payload, empty by default.
 */
package com.valnelix.app.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Envelope(
    val type: String,
    val payload: JsonObject = JsonObject(emptyMap()),
)
