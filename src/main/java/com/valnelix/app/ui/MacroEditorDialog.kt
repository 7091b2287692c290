/*
 * Shows a modal editor for creating or changing a deck control. It keeps the label, action and
 * type in local saveable state seeded from the given control. The user edits that state through
 * the type buttons, the built-in action grid and the free-text fields. Save hands back the trimmed
 * label, the sanitized action and the type. The move and delete rows appear only when their
 * callbacks are supplied. The second overload adapts a MacroButton into a button-type DeckControl
 * and drops the type when it saves.
 */
package com.valnelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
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
import androidx.compose.ui.window.Dialog
import com.valnelix.app.data.DeckControl
import com.valnelix.app.data.MacroButton
import com.valnelix.app.data.BuiltInActions
import com.valnelix.app.data.sanitizeMacroAction
import com.valnelix.app.ui.components.PsxButton
import com.valnelix.app.ui.components.PsxTextField
import com.valnelix.app.ui.components.psxBorder
import com.valnelix.app.ui.components.psxShadow
import com.valnelix.app.ui.theme.LocalPsxColors

// ── Macro editor ──────────────────────────────────────────────────────────────

@Composable
fun MacroEditorDialog(
    control: DeckControl?,
    onSave: (label: String, action: String, type: String) -> Unit,
    onDelete: (() -> Unit)?,
    onMove: ((Int) -> Unit)?,
    onDismiss: () -> Unit
) {
    val colors = LocalPsxColors.current
    // The state is keyed by control?.id, so passing a control with a different id reseeds all
    // three fields, while the same id keeps the user's edits across recomposition and
    // configuration changes. A null control starts with empty text and the button type.
    var label  by rememberSaveable(control?.id) { mutableStateOf(control?.label  ?: "") }
    var action by rememberSaveable(control?.id) { mutableStateOf(control?.action ?: "") }
    var type   by rememberSaveable(control?.id) { mutableStateOf(control?.type ?: DeckControl.TYPE_BUTTON) }
    // The action is sanitized again on every recomposition, and the raw text stays in state.
    // Validity, the grid highlight and Save all read the sanitized form, so typed text that
    // sanitizes to empty leaves Save disabled.
    val cleanAction = sanitizeMacroAction(action)
    val valid  = label.isNotBlank() && cleanAction.isNotEmpty()

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .psxShadow(6.dp)
                .background(colors.surface)
                .psxBorder(colors, raised = true)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                if (control == null) "NEW CONTROL" else "EDIT CONTROL",
                color = colors.text,
                style = MaterialTheme.typography.titleMedium
            )

            Text("TYPE", color = colors.text, style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PsxButton(
                    text = "Key Button",
                    onClick = { type = DeckControl.TYPE_BUTTON },
                    modifier = Modifier.weight(1f),
                    accent = type == DeckControl.TYPE_BUTTON,
                    fontSize = 9.sp
                )
                // Switching to slider also overwrites a label the user already typed when the
                // action qualifies. Switching back to Key Button restores neither the action nor
                // the label.
                PsxButton(
                    text = "Volume Slider",
                    onClick = {
                        type = DeckControl.TYPE_SLIDER
                        // A slider without a meaningful action defaults to volume control
                        if (action.isBlank() || action == "MEDIA_PLAY_PAUSE") {
                            action = "SET_VOLUME"
                            label = "VOLUME"
                        }
                    },
                    modifier = Modifier.weight(1f),
                    accent = type == DeckControl.TYPE_SLIDER,
                    fontSize = 9.sp
                )
            }

            Text("NAME", color = colors.text, style = MaterialTheme.typography.labelSmall)
            // Input is truncated rather than rejected. Pasting a 20-character name keeps its first
            // 16 characters.
            PsxTextField(label, { label = it.take(16) }, placeholder = "DISPLAY NAME")

            Text("ACTION", color = colors.text, style = MaterialTheme.typography.labelSmall)
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().height(130.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Lazy grid keys must be unique, so every entry in BuiltInActions needs a distinct
                // action string or the grid fails at composition.
                items(BuiltInActions, key = { it.action }) { builtIn ->
                    PsxButton(
                        text = builtIn.name,
                        onClick = {
                            action = builtIn.action
                            if (label.isBlank()) {
                                // The name is filled only when the label is blank, so a name the
                                // user typed survives picking another action.
                                label = builtIn.name
                            }
                        },
                        accent = cleanAction == builtIn.action,
                        fontSize = 9.sp
                    )
                }
            }

            // Custom text is capped at 32 characters before sanitizing. Choosing a grid button
            // replaces whatever was typed here.
            PsxTextField(action, { action = it.take(32) }, placeholder = "OR TYPE CUSTOM ACTION")

            // Move passes only a delta of -1 or +1. Bounds and reordering are left to the caller,
            // and the dialog stays open afterwards.
            if (onMove != null) {
                Text("POSITION", color = colors.text, style = MaterialTheme.typography.labelSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    PsxButton("< Move", { onMove(-1) }, modifier = Modifier.weight(1f), fontSize = 9.sp)
                    PsxButton("Move >", { onMove(1) }, modifier = Modifier.weight(1f), fontSize = 9.sp)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // When Delete is present, the three buttons split the row equally by weight.
                // Without it, Cancel and Save take half each.
                if (onDelete != null) {
                    PsxButton(
                        text = "Delete",
                        onClick = onDelete,
                        modifier = Modifier.weight(1f),
                        fontSize = 9.sp
                    )
                }
                PsxButton(
                    text = "Cancel",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    fontSize = 9.sp
                )
                PsxButton(
                    text = "Save",
                    onClick = { onSave(label.trim(), cleanAction, type) },
                    modifier = Modifier.weight(1f),
                    enabled = valid,
                    accent = true,
                    fontSize = 9.sp
                )
            }
        }
    }
}

@Composable
fun MacroEditorDialog(
    macro: MacroButton?,
    onSave: (label: String, action: String) -> Unit,
    onDelete: (() -> Unit)?,
    onMove: ((Int) -> Unit)?,
    onDismiss: () -> Unit
) {
    // The macro's id is reused, so the saveable state in the main dialog resets per macro. The
    // control always starts as the button type.
    val converted = macro?.let { DeckControl(it.id, DeckControl.TYPE_BUTTON, it.label, it.action) }
    // The type argument is discarded. A user who switches to slider here still saves only the
    // label and action, though the slider defaults may have changed them.
    MacroEditorDialog(
        control = converted,
        onSave = { label, action, _ -> onSave(label, action) },
        onDelete = onDelete,
        onMove = onMove,
        onDismiss = onDismiss
    )
}
