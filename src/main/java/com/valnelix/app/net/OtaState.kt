/*
 * Models each stage of an over-the-air update as a closed set of states, with the later stages
 * carrying the update they concern.
 */
package com.valnelix.app.net

import java.io.File

sealed interface OtaState {
    data object Idle : OtaState
    data object Checking : OtaState
    data class Available(val update: OtaUpdateAvailable) : OtaState
    data class Downloading(val update: OtaUpdateAvailable, val progress: Int) : OtaState
    data class ReadyToInstall(val update: OtaUpdateAvailable, val apkFile: File) : OtaState
    data class Error(val message: String) : OtaState
}
