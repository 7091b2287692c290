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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.valnelix.app.ui.components.PsxButton
import com.valnelix.app.ui.components.psxBorder
import com.valnelix.app.ui.components.psxShadow
import com.valnelix.app.ui.theme.LocalPsxColors

@Composable
private fun OtaUpdateDialog(
    version: String,
    notes: String,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalPsxColors.current
    // Back press and taps outside the dialog call onDismiss, the same callback as "Later", so
    // every way of closing without installing is handled the same.
    Dialog(onDismissRequest = onDismiss) {
        // Modifier order matters: the background and border come before padding, so the 16.dp
        // inset sits inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .psxShadow(depth = 6.dp)
                .background(colors.surface)
                .psxBorder(colors, true)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("UPDATE AVAILABLE", color = colors.accent, style = MaterialTheme.typography.titleMedium)
            Text("VERSION: $version", color = colors.text, style = MaterialTheme.typography.labelMedium)
            // Notes that are empty or only whitespace drop the whole box.
            if (notes.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.screen)
                        .psxBorder(colors, false)
                        .padding(8.dp),
                ) {
                    Text(notes, color = colors.screenText, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Each button has weight 1f, so both get half the row width.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PsxButton("Later", onDismiss, modifier = Modifier.weight(1f), fontSize = 9.sp)
                PsxButton("Install", onInstall, modifier = Modifier.weight(1f), primary = true, fontSize = 9.sp)
            }
        }
    }
}
