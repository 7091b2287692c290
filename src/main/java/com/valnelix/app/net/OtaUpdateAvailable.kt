/*
 * Serializable update offer; versionCode and notes fall back to defaults when absent.
 */
package com.valnelix.app.net

import kotlinx.serialization.Serializable

@Serializable
data class OtaUpdateAvailable(
    val version: String,
    val versionCode: Int = 0,
    val url: String,
    val notes: String = "",
)
