/*
 * Models connection progress as a closed set of states, where only Failed carries data: a reason
 * string.
 */
package com.valnelix.app.net

/** Connection lifecycle states. */
sealed interface ConnState {
    data object Idle : ConnState
    data object DiscoveringLan : ConnState
    data object ConnectingTcp : ConnState
    data object ConnectingRelay : ConnState
    data object Authenticating : ConnState
    data object Ready : ConnState
    data class Failed(val reason: String) : ConnState
}
