package com.valnelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valnelix.app.net.ConnState
import com.valnelix.app.ui.components.PsxButton
import com.valnelix.app.ui.components.psxBorder
import com.valnelix.app.ui.components.psxShadow
import com.valnelix.app.ui.theme.LocalPsxColors

// Link cable tab: shows either the connected state or the connect panel.
@Composable
private fun LinkTabContent(
    roomId: String, onRoomIdChange: (String) -> Unit,
    password: String, onPasswordChange: (String) -> Unit,
    connState: ConnState, mode: String?,
    onConnect: () -> Unit, onCancel: () -> Unit, onDisconnect: () -> Unit,
) {
    val colors = LocalPsxColors.current
    // The scroll lets both panels exceed the screen height instead of clipping.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Only ConnState.Ready shows the connected card. Every other state, including any
        // in-progress one, falls through to ConnectPanel, which receives connState and onCancel.
        if (connState == ConnState.Ready) {
            Column(
                modifier = Modifier.fillMaxWidth().psxShadow(4.dp)
                    .background(colors.surface).psxBorder(colors, true).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("LINK CABLE", color = colors.text, style = MaterialTheme.typography.titleMedium)
                // A null mode renders as "?" rather than "null", so the card still reads sensibly
                // before a mode is known.
                Text(
                    "CONNECTED VIA ${mode ?: "?"} TO ROOM $roomId",
                    color = colors.accent, style = MaterialTheme.typography.labelSmall,
                )
                PsxButton("Disconnect", onClick = onDisconnect, modifier = Modifier.fillMaxWidth())
            }
        } else {
            // onDisconnect is not passed here because disconnecting is only offered in the Ready
            // branch.
            ConnectPanel(roomId, onRoomIdChange, password, onPasswordChange, connState,
                onConnect, onCancel)
        }
    }
}
