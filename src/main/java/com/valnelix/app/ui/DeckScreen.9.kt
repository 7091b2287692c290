package com.valnelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnelix.app.ui.components.PsxButton
import com.valnelix.app.ui.components.psxBorder
import com.valnelix.app.ui.theme.LocalPsxColors

private fun applyCustomAccent(onCustomAccent: (Long) -> Unit, hexInput: MutableState<String>) {
    // Invalid input never calls onCustomAccent, so the current accent stays unchanged.
    parseHexArgb(hexInput.value)?.let(onCustomAccent)
}

@Composable
private fun ThemeChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    PsxButton(label, onClick, modifier, selected = selected, fontSize = 9.sp)
}

// Parses "RRGGBB" (optionally prefixed with '#') into an opaque ARGB value.
private fun parseHexArgb(input: String): Long? {
    val hex = input.trim().removePrefix("#")
    // Three-digit shorthand and eight-digit ARGB are rejected, and the digit check means toLong
    // below cannot throw.
    if (hex.length != 6 || !hex.all { it.lowercaseChar() in "0123456789abcdef" }) return null
    // Setting the top byte forces full alpha, so "#1A2B3C" becomes 0xFF1A2B3C.
    return 0xFF000000 or hex.toLong(16)
}

@Composable
private fun LogPanel(logLines: List<String>) {
    val colors = LocalPsxColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.screen)
            .psxBorder(colors, false)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = "> LOG",
            color = colors.screenText,
            style = MaterialTheme.typography.labelSmall,
        )
        // Only the newest six entries are shown, each clipped to one line.
        logLines.takeLast(6).forEach { line ->
            Text(
                text = line,
                color = colors.screenText.copy(alpha = 0.8f),
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The placeholder appears only when no lines exist at all.
        if (logLines.isEmpty()) {
            Spacer(Modifier.size(2.dp))
            Text(
                text = "awaiting input...",
                color = colors.screenText.copy(alpha = 0.4f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
