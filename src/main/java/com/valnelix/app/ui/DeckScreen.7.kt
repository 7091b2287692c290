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
import com.valnelix.app.ui.components.psxBorder
import com.valnelix.app.ui.components.PsxButton
import com.valnelix.app.ui.components.PsxTextField
import com.valnelix.app.ui.components.psxShadow
import com.valnelix.app.ui.theme.LocalPsxColors

@Composable
private fun ConnectPanel(
    roomId: String,
    onRoomIdChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    connState: ConnState,
    onConnect: () -> Unit,
    onCancel: () -> Unit,
) {
    val c = LocalPsxColors.current
    // Any state other than idle, failed or ready means a connection attempt is in progress.
    val busy = connState != ConnState.Idle && connState !is ConnState.Failed && connState != ConnState.Ready
    Column(
        Modifier
            .fillMaxWidth()
            .psxShadow(radius = 4.dp)
            .background(c.surface)
            .psxBorder(c, thick = true)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("LINK CABLE", color = c.text, style = MaterialTheme.typography.titleMedium)
        PsxTextField(roomId, onRoomIdChange, label = "ROOM ID")
        PsxTextField(password, onPasswordChange, label = "PASSWORD", isPassword = true)
        // While an attempt runs, Cancel replaces Connect so a second attempt cannot start; after a
        // failure Connect returns so the user can retry.
        if (busy) {
            PsxButton("Cancel", onCancel, Modifier.fillMaxWidth())
        } else {
            // Room ID must be non-blank but the password only non-empty, so a password made of
            // spaces enables Connect while a whitespace-only room ID does not.
            PsxButton("Connect", onConnect, Modifier.fillMaxWidth(),
                enabled = roomId.isNotBlank() && password.isNotEmpty(), primary = true)
        }
    }
}

@Composable
private fun SystemTabContent(
    themeName: String,
    relayUrl: String,
    onRelayUrlChange: (String) -> Unit,
    onRelayUrlCommit: () -> Unit,
    onPresetSelected: (String) -> Unit,
    onCustomAccent: (Long) -> Unit,
    onResetLayout: () -> Unit,
    onCheckUpdates: () -> Unit,
    logLines: List<String>,
) {
    // The settings and the log scroll together as one column when they overflow the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Arguments are passed by position, so their order must match the SettingsPanel parameter
        // order.
        SettingsPanel(themeName, relayUrl, onRelayUrlChange, onRelayUrlCommit,
            onPresetSelected, onCustomAccent, onResetLayout, onCheckUpdates)
        LogPanel(logLines)
    }
}
