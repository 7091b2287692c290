/*
 * Connects the UI to stored settings, the deck connection and the update manager, and exposes each
 * as a StateFlow started eagerly so screens always have a current value to read. Every deck edit
 * goes through mutateLayout. It applies a transform to the layout read from settings under a
 * mutex, writes the result back, and sends it to the deck only while the connection is Ready.
 * Layouts pushed by the deck are written to settings as well, so the layout flow reflects both
 * local edits and remote pushes. Slider moves show a local override value until the connection
 * reports a volume state.
 */
package com.valnelix.app.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnelix.app.data.DeckControl
import com.valnelix.app.data.DeckLayout
import com.valnelix.app.data.MacroButton
import com.valnelix.app.data.DefaultDeckLayout
import com.valnelix.app.data.DefaultMacroButtons
import com.valnelix.app.data.newMacroId
import com.valnelix.app.data.SettingsRepository
import com.valnelix.app.net.ConnState
import com.valnelix.app.net.DeckConnection
import com.valnelix.app.net.NsdDiscovery
import com.valnelix.app.net.OtaManager
import com.valnelix.app.net.OtaUpdateAvailable
import com.valnelix.app.net.VolumeState
import com.valnelix.app.ui.theme.PsxColorScheme
import com.valnelix.app.ui.theme.ClassicGrey
import com.valnelix.app.ui.theme.customFrom
import com.valnelix.app.ui.theme.MatrixGreen
import com.valnelix.app.ui.theme.ResidentRed
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * App-wide ViewModel. Owns the settings repository, the DeckConnection and the
 * OtaManager and exposes everything the UI needs as StateFlows.
 */
class DeckViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsRepository(application)
    /**
     * The connection runs in viewModelScope, so its work ends when this ViewModel is cleared.
     */
    private val connection = DeckConnection(NsdDiscovery(application), viewModelScope)
    val otaManager = OtaManager(application)

    val themeName: StateFlow<String> =
        settings.themeName.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.THEME_CLASSIC)
    val customAccentArgb: StateFlow<Long> = settings.customAccentArgb
        .stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.DEFAULT_CUSTOM_ACCENT)
    /**
     * Built from the raw settings flows rather than the stateIn copies above, and starts as
     * ClassicGrey until both flows have emitted.
     */
    val colors: StateFlow<PsxColorScheme> = combine(settings.themeName, settings.customAccentArgb) { name, accent ->
        when (name) {
            SettingsRepository.THEME_MATRIX -> MatrixGreen
            SettingsRepository.THEME_RESIDENT -> ResidentRed
            // toInt keeps the low 32 bits, which hold the ARGB value. For example, 0xFF00FF00L
            // becomes the negative Int -16711936, which Color reads as opaque green.
            SettingsRepository.THEME_CUSTOM -> customFrom(Color(accent.toInt()))
            else -> ClassicGrey
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ClassicGrey)

    val layout: StateFlow<DeckLayout> =
        settings.deckLayout.stateIn(viewModelScope, SharingStarted.Eagerly, DefaultDeckLayout)
    val macroButtons: StateFlow<List<MacroButton>> =
        settings.macroButtons.stateIn(viewModelScope, SharingStarted.Eagerly, DefaultMacroButtons)

    val connState: StateFlow<ConnState> = connection.state
    val mode: StateFlow<String?> = connection.mode
    val volumeState: StateFlow<VolumeState?> = connection.volumeState

    private val layoutEdits = Mutex()

    /**
     * Maps a control id to the slider value the user last set. Entries take priority over server
     * values in getSliderDisplayValue.
     */
    private val _transientSliderValues = MutableStateFlow<Map<String, Int>>(emptyMap())
    val transientSliderValues: StateFlow<Map<String, Int>> = _transientSliderValues

    val roomId: StateFlow<String> = settings.roomId.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val relayUrl: StateFlow<String> =
        settings.relayUrl.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.DEFAULT_RELAY_URL)

    private val _logLines = MutableStateFlow<List<String>>(emptyList())
    val logLines: StateFlow<List<String>> = _logLines

    val otaState = otaManager.state

    init {
        viewModelScope.launch {
            connection.log.collect { line ->
                _logLines.update { (it + line).takeLast(MAX_LOG_LINES) }
            }
        }
        // A pushed layout without controls is ignored.
        viewModelScope.launch {
            // An accepted push is only written to settings and is not sent back to the deck. The
            // layout flow picks it up from settings.
            connection.syncLayout.collect { pushed ->
                if (pushed.controls.isNotEmpty()) settings.setDeckLayout(pushed)
            }
        }
        // Drop transient optimistic slider values once the server confirms them.
        viewModelScope.launch {
            connection.volumeState.collect { vs ->
                if (vs != null) {
                    // Any non-null volume state drops the overrides of every SET_VOLUME and
                    // SET_MIC_VOLUME control at once. Overrides for other actions are kept.
                    _transientSliderValues.update { prev ->
                        prev.filterKeys { id ->
                            val ctl = layout.value.controls.firstOrNull { it.id == id }
                            ctl?.action != "SET_VOLUME" && ctl?.action != "SET_MIC_VOLUME"
                        }
                    }
                }
            }
        }
        viewModelScope.launch {
            // Pushed update notices are forwarded so the OTA state reflects them without a manual
            // check.
            connection.otaUpdate.collect { update -> otaManager.onUpdatePushed(update) }
        }
    }

    fun setTheme(name: String) {
        viewModelScope.launch { settings.setThemeName(name) }
    }

    fun setCustomAccent(argb: Long) {
        viewModelScope.launch {
            // The accent is stored before the theme switches to custom, so the custom scheme is
            // built from the new accent.
            settings.setCustomAccentArgb(argb)
            settings.setThemeName(SettingsRepository.THEME_CUSTOM)
        }
    }

    // ── Deck editing ────────────────────────────────────────────────────────
    fun addControl(control: DeckControl) = mutateLayout { current ->
        val occupied = current.controls.filterNot { it.row == control.row && it.col == control.col }
        // A control placed below the grid adds the rows that reach it.
        current.copy(rows = maxOf(current.rows, control.row + 1), controls = occupied + control)
    }

    /**
     * Matches by id, and the incoming control replaces the old one whole, position included. An
     * unknown id leaves the layout unchanged.
     */
    fun updateControl(control: DeckControl) = mutateLayout { current ->
        current.copy(controls = current.controls.map { if (it.id == control.id) control else it })
    }

    fun deleteControl(id: String) = mutateLayout { current ->
        current.copy(controls = current.controls.filterNot { it.id == id })
    }

    fun setGridDimensions(rows: Int, cols: Int) = mutateLayout { current ->
        val newRows = rows.coerceIn(1, 8)
        val newCols = cols.coerceIn(1, 8)
        current.copy(
            rows = newRows,
            cols = newCols,
            controls = current.controls.filter { it.row < newRows && it.col < newCols },
        )
    }

    fun resetLayout() {
        viewModelScope.launch {
            settings.setDeckLayout(DefaultDeckLayout)
            // While the connection is not Ready, the reset is only stored locally.
            if (connection.state.value == ConnState.Ready) connection.sendUpdateLayout(DefaultDeckLayout)
        }
    }

    // Macros are just BUTTON controls — same add/delete/reorder as the deck.
    fun addMacro(label: String, action: String) {
        // The macro takes the first free cell, so no control is replaced; a full grid grows a row.
        val (row, col) = layout.value.nextFreeCell()
        addControl(
            DeckControl(
                id = newMacroId(),
                type = DeckControl.TYPE_BUTTON,
                label = label,
                action = action,
                row = row,
                col = col,
            ),
        )
    }

    fun updateMacro(id: String, label: String, action: String) {
        // A missing id makes this a no-op. The copy keeps the control's type and grid position.
        val existing = layout.value.controls.firstOrNull { it.id == id } ?: return
        updateControl(existing.copy(label = label, action = action))
    }

    fun deleteMacro(id: String) = deleteControl(id)

    /** Swap a macro one slot earlier (delta = -1) or later (delta = +1) in grid order. */
    fun moveMacro(id: String, delta: Int) = mutateLayout { current ->
        val ordered = current.controls.toMutableList()
        val from = ordered.indexOfFirst { it.id == id }
        if (from < 0) return@mutateLayout current
        // Clamping stops a move past either end. Moving the first control with delta -1 gives to
        // == from, and the layout is returned unchanged.
        val to = (from + delta).coerceIn(0, ordered.lastIndex)
        if (to == from) return@mutateLayout current
        ordered.add(to, ordered.removeAt(from))
        // Every control is re-placed row-major by its list index, so gaps close. With cols = 3,
        // index 4 lands at row 1, col 1.
        val relaid = ordered.mapIndexed { i, ctl ->
            ctl.copy(row = i / current.cols, col = i % current.cols)
        }
        current.copy(controls = relaid)
    }

    private fun mutateLayout(transform: (DeckLayout) -> DeckLayout) {
        viewModelScope.launch {
            // One edit at a time, each on the stored layout, so a quick second edit builds on the first.
            layoutEdits.withLock {
                // The transform runs on the settings value read inside the lock, not on the layout
                // StateFlow, which may not yet show the previous write.
                val updated = transform(settings.deckLayout.first())
                settings.setDeckLayout(updated)
                // An edit made while disconnected is stored but not sent at that time.
                if (connection.state.value == ConnState.Ready) connection.sendUpdateLayout(updated)
            }
        }
    }

    // ── Connection ──────────────────────────────────────────────────────────
    fun connect(roomId: String, password: String) {
        viewModelScope.launch {
            // The room id is stored before connecting. The relay URL is whatever value the flow
            // holds at this moment.
            settings.setRoomId(roomId)
            connection.connect(roomId, password, relayUrl.value)
        }
    }

    fun disconnect() = connection.disconnect()

    fun sendCommand(id: String, action: String, value: Int? = null) =
        connection.sendCommand(id, action, value)

    fun setSliderValue(id: String, action: String, value: Int) {
        // The override is set before the command is sent, so the slider shows the new value at
        // once.
        _transientSliderValues.update { it + (id to value) }
        sendCommand(id, action, value)
    }

    /**
     * Priority is override, then the server value for volume or mic actions, then the control's
     * own value. For example, with no override and vs.volume = 40, a SET_VOLUME slider shows 40.
     * With vs = null it shows control.value.
     */
    fun getSliderDisplayValue(control: DeckControl, vs: VolumeState?, overrides: Map<String, Int>): Int = when {
        overrides[control.id] != null -> overrides[control.id]!!
        control.action == "SET_VOLUME" -> vs?.volume ?: control.value
        control.action == "SET_MIC_VOLUME" -> vs?.micVolume ?: control.value
        else -> control.value
    }

    // ── Settings ────────────────────────────────────────────────────────────
    fun setRelayUrl(url: String) {
        viewModelScope.launch { settings.setRelayUrl(url) }
    }

    // ── OTA ─────────────────────────────────────────────────────────────────
    /** Asks the relay whether an update is available. */
    fun checkForUpdates() {
        // The relay URL is read when the call is made, so a later URL change does not affect a
        // check already started.
        viewModelScope.launch { otaManager.checkForUpdates(relayUrl.value) }
    }

    fun installUpdate(context: Context, update: OtaUpdateAvailable) {
        viewModelScope.launch { otaManager.downloadAndInstall(context, update, relayUrl.value) }
    }

    fun dismissOta() = otaManager.dismiss()

    override fun onCleared() {
        // The connection is closed before super.onCleared, while viewModelScope is still active.
        connection.disconnect()
        super.onCleared()
    }

    private companion object {
        /**
         * Upper bound on the lines kept in logLines.
         */
        const val MAX_LOG_LINES = 50
    }
}
