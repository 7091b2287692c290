package com.valnelix.app.data

import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Built-in actions with their display labels. */
val BuiltInActions: List<BuiltInAction> = listOf(
    BuiltInAction("SET_VOLUME", "Master Vol", isSlider = true),
    BuiltInAction("SET_MIC_VOLUME", "Mic Vol", isSlider = true),
    BuiltInAction("MUTE_MIC", "Mute Mic"),
    BuiltInAction("MUTE_SPEAKER", "Spk Mute"),
    BuiltInAction("MEDIA_PLAY_PAUSE", "Play/Pause"),
    BuiltInAction("MEDIA_NEXT", "Next Track"),
    BuiltInAction("MEDIA_PREV", "Prev Track"),
    BuiltInAction("VOLUME_UP", "Vol +"),
    BuiltInAction("VOLUME_DOWN", "Vol -"),
    BuiltInAction("SCENE_1", "Scene 1"),
    BuiltInAction("SCENE_2", "Scene 2"),
    BuiltInAction("TOGGLE_CAMERA", "Camera"),
    BuiltInAction("SCREENSHOT", "Screenshot"),
    BuiltInAction("LOCK_PC", "Lock PC"),
    BuiltInAction("OPEN_BROWSER", "Browser"),
    BuiltInAction("CUSTOM_RUN", "Custom"),
)

/**
 * The factory default: a 4-row x 3-col grid filled with audio, media,
 * scene and utility controls.
 */
val DefaultDeckLayout: DeckLayout = DeckLayout(
    rows = 4,
    cols = 3,
    page = 0,
    controls = listOf(
        // Row 0 — audio
        DeckControl("ctl-01", "SLIDER", "MASTER", "SET_VOLUME", row = 0, col = 0, value = 75, colorHex = "#4040c8"),
        DeckControl("ctl-02", "SLIDER", "MIC", "SET_MIC_VOLUME", row = 0, col = 1, value = 80, colorHex = "#00e83c"),
        DeckControl("ctl-03", "BUTTON", "MIC MUTE", "MUTE_MIC", row = 0, col = 2, colorHex = "#e02020"),
        // Row 1 — media transport + speaker mute
        DeckControl("ctl-04", "BUTTON", "PLAY/PAUSE", "MEDIA_PLAY_PAUSE", row = 1, col = 0),
        DeckControl("ctl-05", "BUTTON", "NEXT", "MEDIA_NEXT", row = 1, col = 1),
        DeckControl("ctl-06", "BUTTON", "SPK MUTE", "MUTE_SPEAKER", row = 1, col = 2),
        // Row 2 — scenes + camera
        DeckControl("ctl-07", "BUTTON", "SCENE 1", "SCENE_1", row = 2, col = 0),
        DeckControl("ctl-08", "BUTTON", "SCENE 2", "SCENE_2", row = 2, col = 1),
        DeckControl("ctl-09", "BUTTON", "CAMERA", "TOGGLE_CAMERA", row = 2, col = 2),
        // Row 3 — utilities
        DeckControl("ctl-10", "BUTTON", "SCREENSHOT", "SCREENSHOT", row = 3, col = 0),
        DeckControl("ctl-11", "BUTTON", "LOCK PC", "LOCK_PC", row = 3, col = 1),
        DeckControl("ctl-12", "BUTTON", "BROWSER", "OPEN_BROWSER", row = 3, col = 2),
    ),
)

/** [DefaultDeckLayout] as a flat list of [MacroButton]s. */
val DefaultMacroButtons: List<MacroButton> = DefaultDeckLayout.controls.map {
    // Only id, label and action carry over; type, position, value and color are dropped.
    MacroButton(id = it.id, label = it.label, action = it.action)
}

/**
 * Extra keys in a stored blob are skipped instead of failing the whole decode.
 */
private val macroJson = Json {
    ignoreUnknownKeys = true
}

/**
 * The prefix differs from the ctl- ids of the defaults, and the random UUID makes collisions
 * negligible.
 */
fun newMacroId(): String = "usr-${UUID.randomUUID()}"

/** Normalize arbitrary user input into a SCREAMING_SNAKE_CASE action name. */
fun sanitizeMacroAction(input: String): String =
    input.trim().uppercase()
        .replace(Regex("[\\s-]+"), "_")
        .replace(Regex("[^A-Z0-9_]"), "")

fun encodeMacroButtons(buttons: List<MacroButton>): String =
    macroJson.encodeToString(ListSerializer(MacroButton.serializer()), buttons)

/** Returns null when the blob is missing or unparseable. */
fun decodeMacroButtons(json: String): List<MacroButton>? =
    if (json.isBlank()) null
    else try {
        macroJson.decodeFromString(ListSerializer(MacroButton.serializer()), json)
    } catch (e: Exception) {
        // Any exception, such as malformed JSON or a missing required field, yields null, the same
        // as a blank blob.
        null
    }

fun encodeDeckLayout(layout: DeckLayout): String = macroJson.encodeToString(DeckLayout.serializer(), layout)

/** Returns null when the blob is missing or unparseable. */
fun decodeDeckLayout(json: String): DeckLayout? =
    if (json.isBlank()) null
    else try {
        macroJson.decodeFromString(DeckLayout.serializer(), json)
    } catch (e: Exception) {
        null
    }

/**
 * Converts a flat list of [MacroButton]s into a [DeckLayout], placing them
 * left-to-right, top-to-bottom across [cols] columns.
 */
fun List<MacroButton>.toDeckLayout(cols: Int = 3): DeckLayout {
    // Ceiling division: 7 buttons over 3 columns gives (7 + 2) / 3 = 3 rows.
    val rows = (this.size + cols - 1) / cols.coerceAtLeast(1)
    // Index i lands at row i / cols, column i % cols; with 3 columns, i = 4 goes to row 1, column
    // 1. Every control becomes a BUTTON.
    val controls = this.mapIndexed { i, btn ->
        DeckControl(
            id = btn.id,
            type = DeckControl.TYPE_BUTTON,
            label = btn.label,
            action = btn.action,
            row = i / cols,
            col = i % cols,
        )
    }
    // An empty list gives 0 rows, raised here to 1 so the layout never has zero rows.
    return DeckLayout(rows = rows.coerceAtLeast(1), cols = cols, controls = controls)
}
