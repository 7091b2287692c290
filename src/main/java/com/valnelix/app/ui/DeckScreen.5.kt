package com.valnelix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valnelix.app.data.DeckLayout
import com.valnelix.app.net.VolumeState
import com.valnelix.app.ui.components.PsxButton
import com.valnelix.app.ui.theme.LocalPsxColors
import kotlin.ranges.coerceAtLeast

// The deck tab: a title row, the offline banner when not connected, and either
// the empty-state message or the grid of controls.
@Composable
private fun DeckTabContent(
    layout: DeckLayout,
    volumeState: VolumeState,
    transientSliderValues: Map<String, Int>,
    ready: Boolean,
    editMode: Boolean,
    viewModel: DeckViewModel,
    onCommand: (String, String) -> Unit,
    onSliderChange: (String, String, Int) -> Unit,
    onEditControl: (String) -> Unit,
    onAddControl: () -> Unit,
    onGoToLink: () -> Unit,
    onResetLayout: () -> Unit
) {
    val colors = LocalPsxColors.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In edit mode the title shows the layout size as rows by columns, e.g. rows 3 and
            // cols 4 give "EDIT LAYOUT [3x4]".
            Text(
                text = if (editMode) "EDIT LAYOUT [${layout.rows}x${layout.cols}]" else "DECK CONTROLS",
                color = colors.text,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // The banner is hidden while editing, so the layout can be changed without a connection.
        if (!ready && !editMode) {
            OfflineBanner(onGoToLink)
        }
        // The empty-state message appears only outside edit mode. In edit mode an empty layout
        // still gets the grid, which is the only branch given onAddControl.
        if (layout.controls.isEmpty() && !editMode) {
            // weight(1f) gives this column the height left after the title and any banner, so the
            // message is centred in that space. The grid below uses the same weight.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "NO CONTROLS CONFIGURED",
                    color = colors.text,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(12.dp))
                // This is the only way out of the empty state shown here besides entering edit
                // mode.
                PsxButton("RESTORE DEFAULT CONTROLS", onResetLayout, primary = true)
            }
        } else {
            // At least one column, even for a layout with no columns set
            LazyVerticalGrid(
                columns = GridCells.Fixed(layout.cols.coerceAtLeast(1)),
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                deckTabContentGridItems(
                    layout, editMode, viewModel, volumeState, transientSliderValues,
                    onSliderChange, ready, onEditControl, onCommand, onAddControl
                )
            }
        }
    }
}
