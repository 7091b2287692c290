package com.valnelix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnelix.app.net.ConnState
import com.valnelix.app.ui.components.PsxButton

/**
 * Exhaustive over ConnState, so a new state will not compile until it gets a label here.
 */
private fun statusLabel(connState: ConnState, mode: String?): String = when (connState) {
    ConnState.Idle -> "OFFLINE"
    ConnState.DiscoveringLan -> "SEARCHING LAN..."
    ConnState.ConnectingTcp -> "LINKING TCP..."
    ConnState.ConnectingRelay -> "LINKING RELAY..."
    ConnState.Authenticating -> "AUTH..."
    // A null mode still reads as online, shown as "?".
    ConnState.Ready -> "ONLINE [${mode ?: "?"}]"
    is ConnState.Failed -> "ERROR: ${connState.reason}"
}

// Row of the deck, link and system tabs plus the edit toggle.
@Composable
private fun TabBar(
    selected: DeckTab,
    editMode: Boolean,
    onSelect: (DeckTab) -> Unit,
    onToggleEdit: () -> Unit,
) {
    val compact = isCompactWidth()
    // Compact width wins over compact height, so a narrow and short screen gets 4dp.
    val spacing = if (compact) 4.dp else if (isCompactHeight()) 6.dp else 8.dp
    val fontSize = if (isCompactWidth()) 8.sp else 10.sp

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
    ) {
        // Deck loses its highlight while editing, so DONE is lit instead; Link and System keep
        // theirs.
        PsxButton(DeckTab.Deck.label, { onSelect(DeckTab.Deck) }, Modifier.weight(1f), selected = selected == DeckTab.Deck && !editMode, fontSize = fontSize)
        PsxButton(DeckTab.Link.label, { onSelect(DeckTab.Link) }, Modifier.weight(1f), selected = selected == DeckTab.Link, fontSize = fontSize)
        // Equal weights give all four buttons the same width.
        PsxButton(
            if (editMode) "DONE" else "EDIT",
            onToggleEdit,
            Modifier.weight(1f),
            selected = editMode,
            fontSize = fontSize,
        )
        PsxButton(DeckTab.System.label, { onSelect(DeckTab.System) }, Modifier.weight(1f), selected = selected == DeckTab.System, fontSize = fontSize)
    }
}
