package com.valnelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.valnelix.app.ui.components.PsxButton
import com.valnelix.app.ui.components.psxBorder
import com.valnelix.app.ui.components.psxShadow
import com.valnelix.app.ui.theme.LocalPsxColors

@Composable
private fun OtaErrorDialog(message: String, onDismiss: () -> Unit) {
    val colors = LocalPsxColors.current
    // Back press, outside tap and Close all call onDismiss, and the dialog stays up until the
    // caller stops composing it.
    Dialog(onDismissRequest = onDismiss) {
        // Order matters: shadow goes before background and border, and padding comes last so
        // content sits inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .psxShadow(6.dp)
                .background(colors.surface)
                .psxBorder(colors, true)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("UPDATE NOTICE", color = colors.accent2, style = MaterialTheme.typography.titleMedium)
            Text(message, color = colors.text, style = MaterialTheme.typography.bodySmall)
            PsxButton("Close", onDismiss, modifier = Modifier.fillMaxWidth(), textSize = 9.sp)
        }
    }
}
