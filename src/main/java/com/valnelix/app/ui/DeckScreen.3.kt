package com.valnelix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valnelix.app.data.DeckControl
import com.valnelix.app.data.DeckLayout
import com.valnelix.app.data.newMacroId
import com.valnelix.app.net.ConnState
import com.valnelix.app.net.OtaState
import com.valnelix.app.ui.theme.LocalPsxColors

private fun connectOnClick(keyboard: SoftwareKeyboardController?, vm: DeckViewModel, roomInputState: String, passwordState: String) {
    keyboard?.hide()
    // The room is trimmed but the password is passed unchanged, so leading or trailing spaces in
    // it still count.
    vm.connect(roomInputState.trim(), passwordState)
}

private fun relayUrlChanged(vm: DeckViewModel, relayUrlInput: String) { vm.setRelayUrl(relayUrlInput.trim()) }

// A new control goes into the grid cell right after the existing controls.
private fun addControl(vm: DeckViewModel, layout: DeckLayout, onEditorTarget: (String?) -> Unit, label: String, action: String, type: String) {
    // With 4 columns and 5 existing controls, the new one lands at row 1, col 1. The layout's cols
    // must be nonzero. Sliders start at 75 and other types at 0.
    vm.addControl(DeckControl(id = newMacroId(),type = type, label = label, action = action, value = if (type == "SLIDER") 75 else 0, row = layout.controls.size / layout.cols, col = layout.controls.size % layout.cols)); onEditorTarget(null)
}
private fun updateControlAction(vm: DeckViewModel, ctl: DeckControl, onEditorTarget: (String?) -> Unit, label: String, action: String, type: String) {
    vm.updateControl(ctl.copy(type = type, label = label, action = action)); onEditorTarget(null)
}
private fun deleteControlAction(vm: DeckViewModel, ctl: DeckControl, onEditorTarget: (String?) -> Unit) {
    vm.deleteControl(ctl.id); onEditorTarget(null)
}
private fun moveControl(vm: DeckViewModel, ctl: DeckControl, delta: Int) { vm.moveMacro(ctl.id, delta) }
/**
 * Call only while the state is OtaState.Available; any other state makes the cast throw
 * ClassCastException.
 */
private fun installUpdateAction(vm: DeckViewModel, context: Context, ota: OtaState) { vm.installUpdate(context, (ota as OtaState.Available).update) }

@Composable
private fun Header(connState: ConnState, mode: String) {
    val c = LocalPsxColors.current
    val compact = isCompactHeight()
    // On compact heights the title and status share one row, and the status is cut to one
    // ellipsized line.
    if (compact) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("FREESTREAM", color = c.text, style = MaterialTheme.typography.titleMedium)
            // A failed connection shows in accent2 so it stands apart from the normal accent
            // color.
            Text("· ${statusLabel(connState, mode)}", color = if (connState is ConnState.Failed) c.accent2 else c.accent, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    } else {
        Column {
            Text("FREESTREAM", color = c.text, style = MaterialTheme.typography.displayMedium)
            Text(text = statusLabel(connState, mode), color = if (connState is ConnState.Failed) c.accent2 else c.accent, style = MaterialTheme.typography.labelSmall)
        }
    }
}
