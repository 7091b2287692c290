/*
 * Draws the deck screen: a header with the connection status, a body that switches between the
 * deck, link and system tabs, a tab bar, and dialogs on top for editing controls and for
 * over-the-air updates. DeckScreen collects the view model's state flows (connection, layout,
 * theme, volume, update state) and keeps UI-only state such as the tab, edit mode, editor target
 * and typed text in rememberSaveable, so that state survives configuration changes. Child
 * composables receive plain values and callbacks. Every change goes back through DeckViewModel
 * methods, and the collected flows carry the new state into the next recomposition. The editor
 * dialog is driven by editorTarget: null means closed, NEW_CONTROL means add, and any other string
 * is a control id looked up in the current layout.
 */
package com.valnelix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.valnelix.app.data.DeckControl
import com.valnelix.app.data.DeckLayout
import com.valnelix.app.net.VolumeState
import com.valnelix.app.ui.components.psxBorder
import com.valnelix.app.ui.components.PsxButton
import com.valnelix.app.ui.theme.LocalPsxColors
import com.valnelix.app.ui.theme.PsxColorScheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.valnelix.app.net.ConnState
import com.valnelix.app.net.OtaState
import android.content.Context
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import com.valnelix.app.data.newMacroId
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.valnelix.app.ui.components.psxShadow
import com.valnelix.app.ui.components.PsxTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.ui.graphics.takeOrElse
import com.valnelix.app.data.BuiltInActions
import com.valnelix.app.data.SettingsRepository.Companion.THEME_CLASSIC
import com.valnelix.app.data.SettingsRepository.Companion.THEME_MATRIX
import com.valnelix.app.data.SettingsRepository.Companion.THEME_RESIDENT
import com.valnelix.app.ui.components.PsxSlider

/**
 * Sentinel editorTarget value that opens the editor in add mode. DeckScreen matches it before
 * treating the target as a control id, so a control whose id equals this string could never be
 * edited.
 */
private const val NEW_CONTROL = "__new__"

/** Device-aware spacing: values shrink on short or narrow screens. */
private val isCompactHeight: Boolean
    /**
     * Reading LocalConfiguration inside a composable getter ties the result to the current
     * configuration, so these values are recomputed after a rotation or resize. For example, a
     * screen 560dp tall is compact and one 640dp tall is not.
     */
    @Composable get() = LocalConfiguration.current.screenHeightDp < 600
private val isCompactWidth: Boolean
    /**
     * The threshold is strict: a width of 359dp counts as compact, and 360dp does not.
     */
    @Composable get() = LocalConfiguration.current.screenWidthDp < 360
private val screenPadding: Dp
    /**
     * Outer padding of the whole screen: 8dp on compact widths, otherwise 14dp.
     */
    @Composable get() = if (isCompactWidth) 8.dp else 14.dp
private val sectionSpacing: Dp
    /**
     * Gap above and below the tab body: 6dp on compact heights, otherwise 10dp.
     */
    @Composable get() = if (isCompactHeight) 6.dp else 10.dp

// Driven by the configurable DeckLayout; edit mode appends an add-control tile.
@Composable
private fun DeckTabContent(
    portrait: Boolean, colors: PsxColorScheme, layout: DeckLayout, editMode: Boolean,
    viewModel: DeckViewModel, volumeState: VolumeState?, transientSliderValues: Map<String, Int>,
    onSliderChange: (String, String, Int) -> Unit, ready: Boolean, connected: Boolean,
    onToggleEdit: () -> Unit, onEditControl: (String) -> Unit, onCommand: (String, String) -> Unit,
    onAddControl: () -> Unit, onGoToLink: () -> Unit
) {
    // This variant takes its column count from orientation rather than from layout.cols. It titles
    // the tab "HOST" and puts the edit toggle chip in that title row.
    Column(Modifier.fillMaxSize()) {
        // The chip reads DONE while editing and EDIT otherwise. Tapping it calls onToggleEdit
        // whichever label is shown.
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
        // Portrait uses 2 fixed columns and landscape 3, whatever the layout's own column count
        // is.
        if (portrait) {
            LazyVerticalGrid(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The hint is added only in the portrait branch. Its span of 2 matches the
                // portrait column count, so it fills the whole first row.
                if (layout.controls.isEmpty() && editMode) {
                    item(span = { GridItemSpan(2) }) { EmptyEditHint(colors) }
                }
                // Each item is keyed by control id so its state stays with the control when the
                // list is reordered. Lazy grids require unique keys, so every control in a layout
                // needs a distinct id.
                items(layout.controls, key = { it.id }) { control ->
                    DeckControlItem(
                        control, controlLabel(control, viewModel), colors, volumeState,
                        transientSliderValues, onSliderChange, editMode, ready,
                        accent = Color.Unspecified,
                        onEditControl = onEditControl, onCommand = onCommand, viewModel = viewModel
                    )
                }
                if (editMode) {
                    // The add tile uses the fixed key "__add__", which must not equal any control
                    // id in the same grid.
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
                // Controls are drawn in list order. Their row and col fields play no part in
                // placement here.
                items(layout.controls, key = { it.id }) { control ->
                    DeckControlItem(
                        control, controlLabel(control, viewModel), LocalPsxColors.current, volumeState,
                        transientSliderValues, onSliderChange, editMode, ready,
                        accent = Color.Unspecified,
                        onEditControl = onEditControl, onCommand = onCommand, viewModel = viewModel
                    )
                }
                if (editMode) {
                    item(key = "__add__") { AddControlTile(LocalPsxColors.current, onAddControl) }
                }
            }
        }
    }
}

/**
 * Strip shown on the deck tab while the link is not ready. Its button hands off to onGoToLink,
 * which DeckScreen wires to a switch to the link tab.
 */
@Composable
private fun OfflineBanner(onGoToLink: () -> Unit) {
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
        // A smaller 9sp font keeps the button short enough to sit on one line beside the label.
        PsxButton("Connect", onClick = onGoToLink, fontSize = 9.sp)
    }
}

// Grid cells of the deck tab: the empty-layout hint and the add tile in edit mode, and one tile
// per control in layout order.
private fun LazyGridScope.deckTabContentGridItems(
    layout: DeckLayout, editMode: Boolean, viewModel: DeckViewModel, volumeState: VolumeState?,
    transientSliderValues: Map<String, Int>, onSliderChange: (String, String, Int) -> Unit, ready: Boolean,
    onEditControl: (String) -> Unit, onCommand: (String, String) -> Unit, onAddControl: () -> Unit,
) {
    if (layout.controls.isEmpty() && editMode) {
        // maxLineSpan makes the hint span the full row for any column count. With 4 columns it
        // spans 4 cells.
        item(span = { GridItemSpan(maxLineSpan) }) { EmptyEditHint(LocalPsxColors.current) }
    }
    // Keyed by control id, as in the other grids, so the ids in a layout must be unique.
    items(layout.controls, key = { it.id }) { control ->
        DeckControlItem(
            control, controlLabel(control, viewModel), LocalPsxColors.current, volumeState,
            transientSliderValues, onSliderChange, editMode, ready,
            accent = Color.Unspecified,
            onEditControl = onEditControl, onCommand = onCommand, viewModel = viewModel
        )
    }
    if (editMode) {
        // Appended after the last control, so the add tile always ends the grid.
        item(key = "__add__") { AddControlTile(LocalPsxColors.current, onAddControl) }
    }
}

// One control tile: a key button, or a vertical slider showing the view model's display value.
// In edit mode a tap opens the control's editor instead, and the tile is outlined in accent (the
// scheme's accent when unspecified).
@Composable
private fun DeckControlItem(
    control: DeckControl, label: String, colors: PsxColorScheme, volumeState: VolumeState?,
    transientSliderValues: Map<String, Int>, onSliderChange: (String, String, Int) -> Unit,
    editMode: Boolean, ready: Boolean, accent: Color, onEditControl: (String) -> Unit,
    onCommand: (String, String) -> Unit, viewModel: DeckViewModel,
) {
    // Both kinds of control share this tile modifier. The fixed CONTROL_HEIGHT keeps every cell
    // the same height, whatever the label length.
    val tile = Modifier.fillMaxWidth().height(CONTROL_HEIGHT).let {
        // takeOrElse swaps Color.Unspecified for the scheme accent. Every call in this screen
        // passes Unspecified, so edit outlines use colors.accent.
        if (editMode) it.border(2.dp, accent.takeOrElse { colors.accent }) else it
    }
    if (control.isSlider) {
        // The box's click handler is active only in edit mode. The slider is disabled in that
        // mode, so a tap reaches this handler and opens the editor instead of moving the value.
        Box(tile.clickable(enabled = editMode) { onEditControl(control.id) }) {
            // The shown value comes from getSliderDisplayValue, given the control, the latest
            // volume state and any transient values the user has dragged to.
            PsxSlider(
                value = viewModel.getSliderDisplayValue(control, volumeState, transientSliderValues),
                onValueChange = { onSliderChange(control.id, control.action, it) },
                label = label,
                modifier = Modifier.fillMaxSize(),
                enabled = ready && !editMode,
                colorHex = control.colorHex,
            )
        }
    } else {
        // One lambda serves both modes: in edit mode a tap opens the editor, otherwise it sends
        // the control's action as a command.
        PsxButton(
            label,
            { if (editMode) onEditControl(control.id) else onCommand(control.id, control.action) },
            tile,
            enabled = ready || editMode,
        )
    }
}

/**
 * Shared by control tiles and the add tile, so the add tile lines up with the controls in the same
 * grid row.
 */
private val CONTROL_HEIGHT = 120.dp

// The control's own label, else the name of its built-in action, else the action itself.
@Suppress("UNUSED_PARAMETER")
private fun controlLabel(control: DeckControl, viewModel: DeckViewModel): String =
    control.label.ifBlank { BuiltInActions.firstOrNull { it.action == control.action }?.name ?: control.action }

@Composable
private fun EmptyEditHint(colors: PsxColorScheme) {
    // Appears only when the layout is empty in edit mode. It tells the user to tap the add tile
    // that follows it.
    Text(
        "EMPTY LAYOUT - TAP + ADD FOR A CONTROL",
        color = colors.screenText,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.fillMaxWidth().background(colors.screen).psxBorder(colors, false).padding(10.dp),
    )
}

@Composable
private fun AddControlTile(colors: PsxColorScheme, onAddControl: () -> Unit) {
    // Has the same height as a control tile. A tap calls onAddControl, which DeckScreen turns into
    // editorTarget = NEW_CONTROL to open the editor in add mode.
    Box(
        Modifier.fillMaxWidth().height(CONTROL_HEIGHT).background(colors.screen).psxBorder(colors, false)
            .clickable(onClick = onAddControl),
        contentAlignment = Alignment.Center,
    ) {
        Text("+ ADD", color = colors.screenText, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun sectionTitle(colors: PsxColorScheme, text: String, trailing: @Composable () -> Unit) {
    // SpaceBetween pins the title to the left edge and the trailing content to the right edge.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = colors.text, style = MaterialTheme.typography.titleMedium)
        trailing()
    }
}

// Small toggle label; selected chips take the accent fill, dense ones less padding.
@Composable
private fun PsxChip(text: String, colors: PsxColorScheme, selected: Boolean, dense: Boolean, onClick: () -> Unit) {
    // Unselected chips use the surface fill with normal text. Selected chips invert the text
    // colour so it stays readable on the accent.
    Text(
        text,
        color = if (selected) colors.textInvert else colors.text,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.background(if (selected) colors.accent else colors.surface).psxBorder(colors, true)
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = if (dense) 2.dp else 6.dp),
    )
}

/**
 * Entry point of the screen. It takes all data from the view model and owns the state that exists
 * only in the UI.
 */
@Composable
fun DeckScreen(viewModel: DeckViewModel) {
    val context = LocalContext.current
    val colors = LocalPsxColors.current
    // Each collectAsState subscribes to a view model flow and recomposes the screen when that flow
    // emits.
    val conn by viewModel.connState.collectAsState()
    val mode by viewModel.mode.collectAsState()
    val logLines by viewModel.logLines.collectAsState()
    val savedRoom by viewModel.roomId.collectAsState()
    val savedRelay by viewModel.relayUrl.collectAsState()
    val themeName by viewModel.themeName.collectAsState()
    val layout by viewModel.layout.collectAsState()
    val otaState by viewModel.otaState.collectAsState()
    val volumeState by viewModel.volumeState.collectAsState()
    val transientSliderValues by viewModel.transientSliderValues.collectAsState()

    // null means the user has not typed yet, so the saved room is shown. Once the user edits the
    // field, the typed text takes over even if the saved value changes later.
    var roomInput by rememberSaveable { mutableStateOf<String?>(null) }
    var relayInput by rememberSaveable { mutableStateOf<String?>(null) }
    // Starts empty and is never loaded from the view model. It lives only in this screen's saved
    // state.
    var password by rememberSaveable { mutableStateOf("") }
    // The tab is stored as its enum name so rememberSaveable can keep it across configuration
    // changes. Only DeckTab names are ever written, so valueOf below always finds a match.
    var tabName by rememberSaveable { mutableStateOf(DeckTab.Deck.name) }
    var editMode by rememberSaveable { mutableStateOf(false) }
    // Holds either null, NEW_CONTROL or the id of the control being edited. Each editor callback
    // sets it back to null when it finishes.
    var editorTarget by rememberSaveable { mutableStateOf<String?>(null) }
    val tab = DeckTab.valueOf(tabName)

    // For example, when savedRoom is "A" and nothing has been typed, roomValue is "A". After the
    // user types "B", it stays "B".
    val roomValue = roomInput ?: savedRoom
    val relayValue = relayInput ?: savedRelay
    val keyboard = LocalSoftwareKeyboardController.current
    // Only the Ready state counts as ready. Every other state, including Failed, disables commands
    // and shows the offline banner.
    val ready = conn == ConnState.Ready

    // When the link becomes ready, move to the Deck tab.
    LaunchedEffect(ready) {
        // The effect runs on first composition and again each time ready changes. It switches tabs
        // only from Link, so a user on the system tab stays there when the link comes up.
        if (ready && tab == DeckTab.Link) tabName = DeckTab.Deck.name
    }

    // The outer box paints the theme background behind the whole screen, padding included.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(screenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header shows the connection state and, once ready, the mode.
            Header(conn, mode)

            Spacer(modifier = Modifier.size(sectionSpacing))

            // weight(1f) gives the tab body all the height left over after the header, the two
            // spacers and the tab bar.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                when (tab) {
                    // This call resolves to the DeckTabContent that has onResetLayout and uses the
                    // layout's own column count.
                    DeckTab.Deck -> DeckTabContent(
                        layout = layout,
                        volumeState = volumeState,
                        transientSliderValues = transientSliderValues,
                        ready = ready,
                        editMode = editMode,
                        viewModel = viewModel,
                        onCommand = { id, action -> viewModel.sendCommand(id, action) },
                        onSliderChange = { id, action, value -> viewModel.setSliderValue(id, action, value) },
                        onEditControl = { editorTarget = it },
                        onAddControl = { editorTarget = NEW_CONTROL },
                        onGoToLink = { tabName = DeckTab.Link.name },
                        onResetLayout = { viewModel.resetLayout() },
                    )

                    // onConnect reads roomValue, so a saved room id can be used without retyping
                    // it. Cancel and Disconnect both call disconnect.
                    DeckTab.Link -> LinkTabContent(
                        roomId = roomValue,
                        onRoomIdChange = { roomInput = it },
                        password = password,
                        onPasswordChange = { password = it },
                        connState = conn,
                        mode = mode,
                        onConnect = { connectOnClick(keyboard, viewModel, roomValue, password) },
                        onDisconnect = { viewModel.disconnect() },
                        onCancel = { viewModel.disconnect() },
                    )

                    // The commit step trims the relay text and ignores it when nothing is left. "
                    // " saves nothing, and " abc " is saved as "abc".
                    DeckTab.System -> SystemTabContent(
                        themeName = themeName,
                        relayUrl = relayValue,
                        onRelayUrlChange = { relayInput = it },
                        onRelayUrlCommit = {
                            val url = relayValue.trim()
                            if (url.isNotEmpty()) relayUrlChanged(viewModel, url)
                        },
                        onPresetSelected = { viewModel.setTheme(it) },
                        onCustomAccent = { viewModel.setCustomAccent(it) },
                        onResetLayout = { viewModel.resetLayout() },
                        onCheckUpdates = { viewModel.checkForUpdates() },
                        logLines = logLines,
                    )
                }
            }

            Spacer(modifier = Modifier.size(sectionSpacing))

            // Choosing any tab other than Deck leaves edit mode, so edit mode is only ever on
            // while the deck tab is shown.
            TabBar(
                selected = tab,
                editMode = editMode,
                onSelect = {
                    tabName = it.name
                    if (it != DeckTab.Deck) editMode = false
                },
                onToggleEdit = {
                    if (!editMode) {
                        // Entering edit mode from another tab jumps to the deck tab first, since
                        // the deck grid is the only place edits happen.
                        tabName = DeckTab.Deck.name
                        editMode = true
                    } else {
                        // Leaving edit mode keeps the current tab, which is always the deck tab at
                        // this point.
                        editMode = false
                    }
                },
            )
        }
    }

    // Macro editor for a new control or an existing one.
    val target = editorTarget
    // Matches on a local copy of editorTarget so the comparisons and the id lookup below all see
    // one value.
    when (target) {
        // null draws no dialog.
        null -> {}
        // Add mode passes no control, and no delete or move actions, since nothing exists yet to
        // delete or move.
        NEW_CONTROL -> MacroEditorDialog(
            control = null,
            onSave = { label, action, type -> addControl(viewModel, layout, { editorTarget = it }, label, action, type) },
            onDelete = null,
            onMove = null,
            onDismiss = { editorTarget = null },
        )

        else -> {
            // The id is looked up in the layout as just collected. If no control has that id, no
            // dialog is drawn, but editorTarget keeps its value.
            val ctl = layout.controls.firstOrNull { it.id == target }
            // Each action closes the editor through the same editorTarget setter. Move is the
            // exception: the dialog stays open after a move.
            if (ctl != null) MacroEditorDialog(
                control = ctl,
                onSave = { label, action, type -> updateControlAction(viewModel, ctl, { editorTarget = it }, label, action, type) },
                onDelete = { deleteControlAction(viewModel, ctl) { editorTarget = it } },
                onMove = { dir -> moveControl(viewModel, ctl, dir) },
                onDismiss = { editorTarget = null },
            )
        }
    }

    // OTA dialogs.
    when (val st = otaState) {
        is OtaState.Available -> OtaUpdateDialog(
            version = st.update.version,
            notes = st.update.notes,
            onInstall = { viewModel.installUpdate(context, st.update) },
            onDismiss = { viewModel.dismissOta() },
        )

        is OtaState.Downloading -> OtaDownloadingDialog(progress = st.progress)
        is OtaState.Error -> OtaErrorDialog(message = st.message, onDismiss = { viewModel.dismissOta() })
        else -> {}
    }
}

/**
 * Hides the soft keyboard before connecting so the keyboard does not cover the status. The room id
 * is trimmed; the password is passed exactly as typed.
 */
private fun connectOnClick(keyboard: SoftwareKeyboardController?, vm: DeckViewModel, room: String, password: String) {
    keyboard?.hide()
    vm.connect(room.trim(), password)
}

/**
 * Trimmed here as well, so the view model always receives a URL without surrounding spaces.
 */
private fun relayUrlChanged(vm: DeckViewModel, relayUrlInput: String) { vm.setRelayUrl(relayUrlInput.trim()) }

// A new control goes into the first free grid cell, so no control is replaced.
private fun addControl(vm: DeckViewModel, layout: DeckLayout, onEditorTarget: (String?) -> Unit, label: String, action: String, type: String) {
    // On a full grid the cell starts a new row. The layout's cols must be nonzero. Sliders start
    // at 75 and other types at 0.
    val (row, col) = layout.nextFreeCell()
    // The id comes from newMacroId and the cell from nextFreeCell. The editor is closed after the
    // control is handed to the view model.
    vm.addControl(DeckControl(id = newMacroId(), type = type, label = label, action = action, value = if (type == DeckControl.TYPE_SLIDER) 75 else 0, row = row, col = col)); onEditorTarget(null)
}
private fun updateControlAction(vm: DeckViewModel, ctl: DeckControl, onEditorTarget: (String?) -> Unit, label: String, action: String, type: String) {
    // copy changes only type, label and action, so the id, position and stored value are kept.
    // Changing a button into a slider keeps the old value instead of the 75 a new slider gets.
    vm.updateControl(ctl.copy(type = type, label = label, action = action)); onEditorTarget(null)
}
private fun deleteControlAction(vm: DeckViewModel, ctl: DeckControl, onEditorTarget: (String?) -> Unit) {
    // Deletes by id, then closes the editor. This is why the lookup in DeckScreen finds nothing
    // afterwards.
    vm.deleteControl(ctl.id); onEditorTarget(null)
}
/**
 * delta is passed unchanged from the editor's onMove to moveMacro. Its meaning comes from the view
 * model.
 */
private fun moveControl(vm: DeckViewModel, ctl: DeckControl, delta: Int) { vm.moveMacro(ctl.id, delta) }
/**
 * The state must be OtaState.Available. Any other state fails the cast with a ClassCastException.
 */
private fun installUpdateAction(vm: DeckViewModel, context: Context, ota: OtaState) { vm.installUpdate(context, (ota as OtaState.Available).update) }

@Composable
private fun Header(connState: ConnState, mode: String?) {
    val c = LocalPsxColors.current
    // On short screens the title and status share one row, and the status is cut to one line with
    // an ellipsis. Otherwise they are stacked under a larger title.
    if (isCompactHeight) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("FREESTREAM", color = c.text, style = MaterialTheme.typography.titleMedium)
            // Failed states use accent2 so errors stand out from normal status text.
            Text("· ${statusLabel(connState, mode)}", color = if (connState is ConnState.Failed) c.accent2 else c.accent, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    } else {
        Column {
            Text("FREESTREAM", color = c.text, style = MaterialTheme.typography.displayMedium)
            Text(text = statusLabel(connState, mode), color = if (connState is ConnState.Failed) c.accent2 else c.accent, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The when covers every ConnState, so a new state must be added here for this function to compile.
 * For example, Ready with a null mode reads "ONLINE [?]", and Failed shows its reason after
 * "ERROR: ".
 */
private fun statusLabel(connState: ConnState, mode: String?): String = when (connState) {
    ConnState.Idle -> "OFFLINE"
    ConnState.DiscoveringLan -> "SEARCHING LAN..."
    ConnState.ConnectingTcp -> "LINKING TCP..."
    ConnState.ConnectingRelay -> "LINKING RELAY..."
    ConnState.Authenticating -> "AUTH..."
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
    // Width is checked first, so a screen that is both narrow and short gets the 4dp spacing.
    val spacing = if (isCompactWidth) 4.dp else if (isCompactHeight) 6.dp else 8.dp
    // Narrow screens drop to 8sp so four labels fit in one row.
    val fontSize = if (isCompactWidth) 8.sp else 10.sp

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
    ) {
        // The Deck button loses its highlight in edit mode, because the EDIT/DONE button carries
        // the highlight then.
        PsxButton(DeckTab.Deck.label, { onSelect(DeckTab.Deck) }, Modifier.weight(1f), accent = selected == DeckTab.Deck && !editMode, fontSize = fontSize)
        PsxButton(DeckTab.Link.label, { onSelect(DeckTab.Link) }, Modifier.weight(1f), accent = selected == DeckTab.Link, fontSize = fontSize)
        // This is not a tab. It runs onToggleEdit, which DeckScreen uses to switch to the deck tab
        // and turn edit mode on, or to turn it off.
        PsxButton(
            if (editMode) "DONE" else "EDIT",
            onToggleEdit,
            Modifier.weight(1f),
            accent = editMode,
            fontSize = fontSize,
        )
        // Each of the four buttons has weight 1f, so they share the row width equally.
        PsxButton(DeckTab.System.label, { onSelect(DeckTab.System) }, Modifier.weight(1f), accent = selected == DeckTab.System, fontSize = fontSize)
    }
}

// The deck tab: a title row, the offline banner when not connected, and either
// the empty-state message or the grid of controls.
@Composable
private fun DeckTabContent(
    layout: DeckLayout,
    volumeState: VolumeState?,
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
    // This variant follows layout.cols and adds the offline banner and the restore-defaults state.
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
            // While editing, the title shows the grid size, for example "EDIT LAYOUT [3x4]" for 3
            // rows and 4 columns.
            Text(
                text = if (editMode) "EDIT LAYOUT [${layout.rows}x${layout.cols}]" else "DECK CONTROLS",
                color = colors.text,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // The banner is hidden during edit mode, since editing does not need a link.
        if (!ready && !editMode) {
            OfflineBanner(onGoToLink)
        }
        // Only outside edit mode does an empty layout show the restore message. In edit mode an
        // empty layout goes to the grid, where the hint and add tile appear.
        if (layout.controls.isEmpty() && !editMode) {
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
                // Calls onResetLayout, which DeckScreen wires to viewModel.resetLayout.
                PsxButton("RESTORE DEFAULT CONTROLS", onResetLayout, accent = true)
            }
        } else {
            // At least one column, even for a layout with no columns set
            LazyVerticalGrid(
                columns = GridCells.Fixed(layout.cols.coerceAtLeast(1)),
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Both modes share this grid builder. Edit mode adds only the hint and the add
                // tile.
                deckTabContentGridItems(
                    layout, editMode, viewModel, volumeState, transientSliderValues,
                    onSliderChange, ready, onEditControl, onCommand, onAddControl
                )
            }
        }
    }
}

// Link cable tab: shows either the connected state or the connect panel.
@Composable
private fun LinkTabContent(
    roomId: String, onRoomIdChange: (String) -> Unit,
    password: String, onPasswordChange: (String) -> Unit,
    connState: ConnState, mode: String?,
    onConnect: () -> Unit, onCancel: () -> Unit, onDisconnect: () -> Unit,
) {
    // The column scrolls, so the panel stays reachable when the keyboard takes up height.
    val colors = LocalPsxColors.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Ready shows a summary card. Every other state, including a connection in progress, shows
        // the connect panel.
        if (connState == ConnState.Ready) {
            Column(
                modifier = Modifier.fillMaxWidth().psxShadow(4.dp)
                    .background(colors.surface).psxBorder(colors, true).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("LINK CABLE", color = colors.text, style = MaterialTheme.typography.titleMedium)
                Text(
                    "CONNECTED VIA ${mode ?: "?"} TO ROOM $roomId",
                    color = colors.accent, style = MaterialTheme.typography.labelSmall,
                )
                PsxButton("Disconnect", onClick = onDisconnect, modifier = Modifier.fillMaxWidth())
            }
        } else {
            // Passes the connection state on so the panel can choose between Connect and Cancel.
            ConnectPanel(roomId, onRoomIdChange, password, onPasswordChange, connState,
                onConnect, onCancel)
        }
    }
}

@Composable
private fun ConnectPanel(
    roomId: String,
    onRoomIdChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    connState: ConnState,
    onConnect: () -> Unit,
    onCancel: () -> Unit,
) {
    val c = LocalPsxColors.current
    // Any state other than idle, failed or ready means a connection attempt is in progress.
    val busy = connState != ConnState.Idle && connState !is ConnState.Failed && connState != ConnState.Ready
    Column(
        Modifier
            .fillMaxWidth()
            .psxShadow(offset = 4.dp)
            .background(c.surface)
            .psxBorder(c, raised = true)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("LINK CABLE", color = c.text, style = MaterialTheme.typography.titleMedium)
        // Edits go through onRoomIdChange, which sets roomInput in DeckScreen.
        PsxTextField(roomId, onRoomIdChange, label = "ROOM ID")
        // isPassword is set for this field so PsxTextField can treat its text as a password.
        PsxTextField(password, onPasswordChange, label = "PASSWORD", isPassword = true)
        // While an attempt is running, Cancel replaces Connect, so a second attempt cannot be
        // started over the first.
        if (busy) {
            PsxButton("Cancel", onCancel, Modifier.fillMaxWidth())
        } else {
            // A blank room id such as "  " keeps the button disabled. The password only has to be
            // non-empty, so " " is accepted.
            PsxButton("Connect", onConnect, Modifier.fillMaxWidth(),
                enabled = roomId.isNotBlank() && password.isNotEmpty(), accent = true)
        }
    }
}

@Composable
private fun SystemTabContent(
    themeName: String,
    relayUrl: String,
    onRelayUrlChange: (String) -> Unit,
    onRelayUrlCommit: () -> Unit,
    onPresetSelected: (String) -> Unit,
    onCustomAccent: (Long) -> Unit,
    onResetLayout: () -> Unit,
    onCheckUpdates: () -> Unit,
    logLines: List<String>,
) {
    // Settings come first and the log panel second. The column scrolls, so both stay reachable on
    // short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SettingsPanel(themeName, relayUrl, onRelayUrlChange, onRelayUrlCommit,
            onPresetSelected, onCustomAccent, onResetLayout, onCheckUpdates)
        LogPanel(logLines)
    }
}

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
    // The accent text is kept only in this panel's saved state. It starts empty and is never
    // filled from the current theme.
    var hexInput by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .psxShadow(4.dp)
            .background(colors.surface)
            .psxBorder(colors = colors, raised = true)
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
            // A chip is highlighted only when themeName equals its preset constant exactly.
            ThemeChip("Slate", themeName == THEME_CLASSIC, { onPresetSelected(THEME_CLASSIC) }, Modifier.weight(1f))
            ThemeChip("Emerald", themeName == THEME_MATRIX, { onPresetSelected(THEME_MATRIX) }, Modifier.weight(1f))
            ThemeChip("Crimson", themeName == THEME_RESIDENT, { onPresetSelected(THEME_RESIDENT) }, Modifier.weight(1f))
        }

        // ---- Custom accent #RRGGBB ----------------------------------------
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                PsxTextField(
                    text = hexInput,
                    onTextChange = { hexInput = it.take(7) }, // "#" + 6 digits
                    placeholder = "#RRGGBB",
                )
            }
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
                PsxTextField(
                    text = relayUrl,
                    onTextChange = onRelayUrlChange,
                    placeholder = "wss://host/api/ws",
                )
            }
            // Typing only updates relayInput in DeckScreen. Save runs the commit, which trims the
            // text and skips empty input.
            PsxButton(text = "Save", onClick = onRelayUrlCommit)
        }

        // ---- OTA updates ----------------------------------------------------
        Text("CONTROLS & UPDATES", style = MaterialTheme.typography.labelSmall, color = colors.text)
        // Starts an update check. Its result comes back as otaState and shows up as one of the
        // update dialogs in DeckScreen.
        PsxButton(
            text = "Check For Updates (OTA)",
            onClick = onCheckUpdates,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 9.sp,
        )
        // ---- Layout --------------------------------------------------------
        PsxButton(
            text = "Reset Default Layout",
            onClick = onResetLayout,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 9.sp,
        )
    }
}

/**
 * Reads the current text from the MutableState and does nothing when it does not parse.
 */
private fun applyCustomAccent(onCustomAccent: (Long) -> Unit, hexInput: MutableState<String>) {
    parseHexArgb(hexInput.value)?.let(onCustomAccent)
}

@Composable
private fun ThemeChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The selected preset gets the accent fill. All three chips use the smaller 9sp font.
    PsxButton(label, onClick, modifier, accent = selected, fontSize = 9.sp)
}

// Parses "RRGGBB" (optionally prefixed with '#') into an opaque ARGB value.
private fun parseHexArgb(input: String): Long? {
    // Surrounding whitespace is trimmed first, then one leading '#' is removed if present.
    val hex = input.trim().removePrefix("#")
    // Exactly six hex digits in either case pass, for example "1a2B3c". "#12345" and "12345g" give
    // null.
    if (hex.length != 6 || !hex.all { it.lowercaseChar() in "0123456789abcdef" }) return null
    // Setting the top byte makes the colour fully opaque: "1a2b3c" becomes 0xFF1A2B3C. Six hex
    // digits never exceed 0xFFFFFF, so the OR cannot disturb the alpha byte.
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
        // Only the newest six lines are shown, each cut to one line. With three lines, all three
        // appear.
        logLines.takeLast(6).forEach { line ->
            Text(
                text = line,
                color = colors.screenText.copy(alpha = 0.8f),
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The faint placeholder appears only when there are no log lines.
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

@Composable
private fun OtaUpdateDialog(
    version: String,
    notes: String,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalPsxColors.current
    // A back press or a tap outside calls onDismiss, just as Later does. DeckScreen maps both to
    // dismissOta.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .psxShadow(offset = 6.dp)
                .background(colors.surface)
                .psxBorder(colors, true)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("UPDATE AVAILABLE", color = colors.accent, style = MaterialTheme.typography.titleMedium)
            Text("VERSION: $version", color = colors.text, style = MaterialTheme.typography.labelMedium)
            // Blank notes are skipped, so an update without notes shows only its version and the
            // buttons.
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
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PsxButton("Later", onDismiss, modifier = Modifier.weight(1f), fontSize = 9.sp)
                // Install calls onInstall, which DeckScreen wires to installUpdate with the
                // current context and update.
                PsxButton("Install", onInstall, modifier = Modifier.weight(1f), accent = true, fontSize = 9.sp)
            }
        }
    }
}

// Dialog that shows the progress of an over-the-air update download.
@Composable
private fun OtaDownloadingDialog(progress: Int) {
    val colors = LocalPsxColors.current
    // The empty dismiss handler ignores back presses and outside taps. The dialog stays until
    // otaState leaves Downloading.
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
            // Progress is shown as a whole-number percentage, for example "40%".
            Text("$progress%", color = colors.text, style = MaterialTheme.typography.labelLarge)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(14.dp)
                    .background(colors.screen)
                    .psxBorder(colors, raised = false),
            ) {
                // progress is treated as a percentage of the bar's width: 40 fills 0.4 of it, and
                // 100 fills all of it.
                Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(progress / 100f).background(colors.accent))
            }
        }
    }
}

@Composable
private fun OtaErrorDialog(message: String, onDismiss: () -> Unit) {
    val colors = LocalPsxColors.current
    // A back press, an outside tap or Close all call onDismiss, which DeckScreen maps to
    // dismissOta.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .psxShadow(6.dp)
                .background(colors.surface)
                .psxBorder(colors, true)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The title uses accent2, the same colour the header uses for failed connections.
            Text("UPDATE NOTICE", color = colors.accent2, style = MaterialTheme.typography.titleMedium)
            Text(message, color = colors.text, style = MaterialTheme.typography.bodySmall)
            PsxButton("Close", onDismiss, modifier = Modifier.fillMaxWidth(), fontSize = 9.sp)
        }
    }
}
