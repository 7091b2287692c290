/*
 * Serializable audio and microphone levels and mute flags; fields absent from input decode to
 * these defaults.
 */
package com.valnelix.app.net

import kotlinx.serialization.Serializable

@Serializable
data class VolumeState(
    val volume: Int = 50,
    val isMuted: Boolean = false,
    val micMuted: Boolean = false,
    val micVolume: Int = 80
)
