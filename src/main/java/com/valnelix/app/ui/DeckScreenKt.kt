package com.valnelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnelix.app.data.DeckControl
import com.valnelix.app.data.DeckLayout
import com.valnelix.app.net.VolumeState
import com.valnelix.app.ui.components.psxBorder
import com.valnelix.app.ui.components.PsxButton
import com.valnelix.app.ui.theme.LocalPsxColors
import com.valnelix.app.ui.theme.PsxColorScheme

// Driven by the configurable DeckLayout; edit mode appends an add-control tile.
@Composable
private fun DeckTabContent(
    portrait: Boolean, colors: PsxColorScheme, layout: DeckLayout, editMode: Boolean,
    viewModel: DeckViewModel, volumeState: VolumeState, transientSliderValues: Map<String, Float>,
    onSliderChange: (DeckControl, String, Float) -> Unit, ready: Boolean, connected: Boolean,
    onToggleEdit: () -> Unit, onEditControl: (DeckControl) -> Unit, onCommand: (DeckControl, String) -> Unit,
    onAddControl: () -> Unit, onGoToLink: () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        sectionTitle(
            colors = colors, text = "HOST",
            trailing = {
                PsxChip(
                    text = if (editMode) "DONE" else "EDIT",
                    colors = colors,
                    selected = false, dense = true, onClick = onToggleEdit
                )
            }
        )
        // Portrait uses two columns and landscape uses three. The spacing and padding are the same
        // in both.
        if (portrait) {
            // weight(1f) gives the grid the height left below the section title, so it scrolls
            // inside that space instead of pushing past the screen.
            LazyVerticalGrid(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The hint takes the full two-column row and appears only when edit mode is on and
                // there are no controls. Outside edit mode an empty layout shows an empty grid.
                if (layout.controls.isEmpty() && editMode) {
                    item(span = { GridItemSpan(2) }) { EmptyEditHint(colors) }
                }
                // Keys come from control ids, so ids must be unique within the layout, because a
                // lazy grid throws on duplicate keys. Keying by id keeps each item's state with
                // its control when controls are reordered or removed.
                items(layout.controls, key = { it.id }) { control ->
                    DeckControlItem(
                        control, controlLabel(control, viewModel), colors, volumeState,
                        transientSliderValues, onSliderChange, editMode, ready,
                        accent = Color.Unspecified,
                        onEditControl = onEditControl, onCommand = onCommand
                    )
                }
                if (editMode) {
                    // The add tile always comes after every control. Its key "__add__" must never
                    // match a control id, or it would clash with that item's key.
                    item(key = "__add__") { AddControlTile(colors, onAddControl) }
                }
            }
        } else {
            LazyVerticalGrid(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(layout.controls, key = { it.id }) { control ->
                    DeckControlItem(
                        control, controlLabel(control, viewModel), LocalPsxColors.current, volumeState,
                        transientSliderValues, onSliderChange, editMode, ready,
                        accent = Color.Unspecified,
                        onEditControl = onEditControl, onCommand = onCommand
                    )
                }
                if (editMode) {
                    item(key = "__add__") { AddControlTile(LocalPsxColors.current, onAddControl) }
                }
            }
        }
    }
}

@Composable
private fun OfflineBanner(onGoToLink: () -> Unit) {
    // Colors come from the composition local, not from a parameter.
    val colors = LocalPsxColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.screen)
            .psxBorder(colors, false)
            .padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "NO LINK CABLE", color = colors.screenText, style = MaterialTheme.typography.labelSmall
        )
        PsxButton("Connect", onClick = onGoToLink, dense = true, fontSize = 9.sp)
    }
}
