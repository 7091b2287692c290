/*
 * Holds one serializable button: an id, a label and its action text.
 */
package com.valnelix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MacroButton(
    val id: String,
    val label: String,
    val action: String
)
