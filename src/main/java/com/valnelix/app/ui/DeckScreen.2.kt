package com.valnelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.valnelix.app.net.ConnState
import com.valnelix.app.net.OtaState
import com.valnelix.app.ui.theme.LocalPsxColors

@Composable
fun DeckScreen(viewModel: DeckViewModel) {
    val context = LocalContext.current
    val colors = LocalPsxColors.current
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

    // Null means the field has not been edited yet, so the saved room from the view model is
    // shown. Once the user types, the local value wins until the process state is cleared.
    var roomInput by rememberSaveable { mutableStateOf<String?>(null) }
    // Same rule as the room field: null falls back to the saved relay URL.
    var relayInput by rememberSaveable { mutableStateOf<String?>(null) }
    var password by rememberSaveable { mutableStateOf("") }
    // The tab is kept as its enum name so rememberSaveable can store it. It is only ever set from
    // DeckTab names, so the valueOf below can resolve it.
    var tabName by rememberSaveable { mutableStateOf(DeckTab.Deck.name) }
    var editMode by rememberSaveable { mutableStateOf(false) }
    var editorTarget by rememberSaveable { mutableStateOf<String?>(null) }
    val tab = DeckTab.valueOf(tabName)

    val roomValue = roomInput ?: savedRoom
    val relayValue = relayInput ?: savedRelay
    val keyboard = LocalSoftwareKeyboardController.current
    val ready = conn == ConnState.Ready

    // When the link becomes ready, move to the Deck tab.
    LaunchedEffect(ready) {
        // Only the Link tab is left automatically. A user on System stays there when the link
        // comes up.
        if (ready && tab == DeckTab.Link) tabName = DeckTab.Deck.name
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(getScreenPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Header(conn, mode)

            Spacer(modifier = Modifier.size(getSectionSpacing()))

            // A weight of 1 makes the tab content take all height left between the header and the
            // tab bar, keeping the bar at the bottom.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                when (tab) {
                    DeckTab.Deck -> DeckTabContent(
                        layout = layout,
                        volume = volumeState,
                        sliderValues = transientSliderValues,
                        ready = ready,
                        editing = editMode,
                        logic = viewModel,
                        onSend = { c, p -> viewModel.sendCommand(c, p) },
                        onSlider = { id, c, v -> viewModel.setSliderValue(id, c, v) },
                        onEdit = { editorTarget = it },
                        onAdd = { editorTarget = "__new__" },
                        onConnect = { tabName = DeckTab.Link.name },
                        onReset = { viewModel.resetLayout() },
                    )

                    DeckTab.Link -> LinkTabContent(
                        room = roomValue,
                        onRoomChange = { roomInput = it },
                        password = password,
                        onPasswordChange = { password = it },
                        conn = conn,
                        modeLabel = mode,
                        onConnect = {
                            keyboard?.hide()
                            viewModel.connectDirect(roomValue, password)
                        },
                        onDisconnect = { viewModel.disconnect() },
                        onReset = { viewModel.disconnect() },
                    )

                    DeckTab.System -> SystemTabContent(
                        themeName = themeName,
                        relayUrl = relayValue,
                        onRelayChange = { relayInput = it },
                        onRelayConnect = {
                            val url = relayValue.trim()
                            if (url.isNotEmpty()) viewModel.connectRemote(url, roomValue)
                        },
                        onThemeChange = { viewModel.setTheme(it) },
                        onCustomAccentChange = { viewModel.setCustomAccent(it) },
                        onLayoutRestore = { viewModel.resetLayout() },
                        onCheckUpdates = { viewModel.checkForUpdates() },
                        logEntries = logLines,
                    )
                }
            }

            Spacer(modifier = Modifier.size(getSectionSpacing()))

            // Selecting any tab other than Deck also ends edit mode, so edit mode is never on
            // outside Deck.
            TabBar(
                selected = tab,
                editing = editMode,
                onSelect = {
                    tabName = it.name
                    if (it != DeckTab.Deck) editMode = false
                },
                onToggleEdit = {
                    if (!editMode) {
                        // Edit mode only applies to the Deck tab, so turning it on from another
                        // tab switches to Deck first.
                        tabName = DeckTab.Deck.name
                        editMode = true
                    } else {
                        editMode = false
                    }
                },
            )
        }
    }

    // Macro editor for a new control or an existing one.
    val target = editorTarget
    // The editor opens as long as editorTarget is non-null, and every dismiss path resets it to
    // null.
    when (target) {
        null -> {}
        "__new__" -> MacroEditorDialog(
            existing = null,
            onSave = { type, label, payload -> viewModel.addControl(type, label, payload) },
            onDelete = null,
            onMove = null,
            onDismiss = { editorTarget = null },
        )

        else -> {
            // Any target other than the new-control marker is a control id. If no control in the
            // current layout has that id, no dialog is drawn.
            val ctl = layout.controls.firstOrNull { it.id == target }
            if (ctl != null) MacroEditorDialog(
                existing = ctl,
                onSave = { type, label, payload -> viewModel.updateControl(ctl, type, label, payload) },
                onDelete = { viewModel.deleteControl(ctl) },
                onMove = { dir -> viewModel.setControlOrder(ctl, dir) },
                onDismiss = { editorTarget = null },
            )
        }
    }

    // OTA dialogs.
    when (val st = otaState) {
        is OtaState.Available -> OtaUpdateDialog(
            version = st.update.version,
            notes = st.update.notes,
            onUpdate = { viewModel.installUpdate(context, st.update) },
            onLater = { viewModel.dismissOta() },
        )

        is OtaState.Downloading -> OtaDownloadingDialog(progress = st.progress)
        is OtaState.Error -> OtaErrorDialog(message = st.message, onDismiss = { viewModel.dismissOta() })
        else -> {}
    }
}
