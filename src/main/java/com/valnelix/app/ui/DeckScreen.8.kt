package com.valnelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnelix.app.ui.components.PsxButton
import com.valnelix.app.ui.components.PsxTextField
import com.valnelix.app.ui.components.psxBorder
import com.valnelix.app.ui.components.psxShadow
import com.valnelix.app.ui.theme.LocalPsxColors

// Settings panel of the deck screen: theme presets, the custom accent hex entry, the relay URL
// fields and the update and layout buttons.
@Composable
private fun SettingsPanel(
    themeName: String,
    relayUrl: String,
    onRelayUrlChange: (String) -> Unit,
    onRelayUrlCommit: () -> Unit,
    onPresetSelected: (String) -> Unit,
    onCustomAccent: (Long) -> Unit,
    onResetLayout: () -> Unit,
    onCheckUpdates: () -> Unit,
) {
    val colors = LocalPsxColors.current
    // Kept only in this panel, not passed up, and saved across configuration changes. It starts
    // empty, so Set starts disabled.
    var hexInput by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .psxShadow(4.dp)
            .background(colors.surface)
            .psxBorder(colors = colors, pressed = true)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "SETTINGS",
            style = MaterialTheme.typography.titleMedium,
            color = colors.text,
        )

        // ---- Theme presets -------------------------------------------------
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Labels differ from the keys that are stored and compared. Any themeName other than
            // these three keys leaves no chip selected.
            ThemeChip("Slate", themeName == "classic", { onPresetSelected("classic") }, Modifier.weight(1f))
            ThemeChip("Emerald", themeName == "matrix", { onPresetSelected("matrix") }, Modifier.weight(1f))
            ThemeChip("Crimson", themeName == "resident", { onPresetSelected("resident") }, Modifier.weight(1f))
        }

        // ---- Custom accent #RRGGBB ----------------------------------------
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the field take the leftover width while the button keeps its own
            // size.
            Box(Modifier.weight(1f)) {
                PsxTextField(
                    text = hexInput,
                    onTextChange = { hexInput = it.take(7) }, // "#" + 6 digits
                    placeholder = "#RRGGBB",
                )
            }
            // Set is enabled only while the current text parses. onClick parses again rather than
            // caching the value, so it always uses the text shown at tap time.
            PsxButton(
                text = "Set",
                enabled = parseHexArgb(hexInput) != null,
                onClick = { parseHexArgb(hexInput)?.let(onCustomAccent) },
            )
        }

        // ---- Relay URL -----------------------------------------------------
        Text("RELAY URL", style = MaterialTheme.typography.labelSmall, color = colors.text)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The field shows the caller's relayUrl and reports every keystroke through
                // onRelayUrlChange. Nothing here commits the edit; only Save calls
                // onRelayUrlCommit.
                PsxTextField(
                    text = relayUrl,
                    onTextChange = onRelayUrlChange,
                    placeholder = "wss://host/api/ws",
                )
            }
            // Save has no enabled check, so an empty or malformed URL still reaches
            // onRelayUrlCommit.
            PsxButton(text = "Save", onClick = onRelayUrlCommit)
        }

        // ---- OTA updates ----------------------------------------------------
        Text("CONTROLS & UPDATES", style = MaterialTheme.typography.labelSmall, color = colors.text)
        PsxButton(
            text = "Check For Updates (OTA)",
            onClick = onCheckUpdates,
            modifier = Modifier.fillMaxWidth(),
            glow = true,
            textSize = 9.sp,
        )
        // ---- Layout --------------------------------------------------------
        PsxButton(
            text = "Reset Default Layout",
            onClick = onResetLayout,
            modifier = Modifier.fillMaxWidth(),
            textSize = 9.sp,
        )
    }
}
