package com.valnelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.valnelix.app.ui.components.psxBorder
import com.valnelix.app.ui.components.psxShadow
import com.valnelix.app.ui.theme.LocalPsxColors

// Dialog that shows the progress of an over-the-air update download.
@Composable
private fun OtaDownloadingDialog(progress: Int) {
    val colors = LocalPsxColors.current
    // The empty dismiss handler stops back presses and outside taps from closing the dialog, so it
    // stays until the caller stops showing it.
    Dialog(onDismissRequest = {}) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .fillMaxWidth()
                .psxShadow(6.dp)
                .background(colors.surface)
                .psxBorder(colors, true)
                .padding(16.dp),
        ) {
            Text("DOWNLOADING UPDATE", color = colors.accent, style = MaterialTheme.typography.titleMedium)
            Text("$progress%", color = colors.text, style = MaterialTheme.typography.labelLarge)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(14.dp)
                    .background(colors.screen)
                    .psxBorder(colors, pressed = false),
            ) {
                // Float division turns the percent into a width fraction, e.g. 42 fills 0.42 of
                // the track. Integer division would leave the bar empty below 100. progress should
                // stay within 0..100 so the fraction stays in fillMaxWidth's 0..1 range.
                Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(progress / 100f).background(colors.accent))
            }
        }
    }
}
