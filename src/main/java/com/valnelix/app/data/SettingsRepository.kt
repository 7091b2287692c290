/*
 * Persists app settings in a Preferences DataStore, exposing each one as a Flow that substitutes a
 * default when its key is absent, and writing each one through a suspend setter. The deck layout
 * is read from stored layout JSON. When that JSON is missing, the layout is built from the legacy
 * macro-button JSON. An empty or undecodable result becomes DefaultDeckLayout. macroButtons is
 * derived from deckLayout, so both flows reflect the same stored data.
 */
package com.valnelix.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {

    val themeName: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[Keys.THEME_NAME] ?: THEME_CLASSIC
    }

    val customAccentArgb: Flow<Long> = context.dataStore.data.map { prefs ->
        prefs[Keys.CUSTOM_ACCENT_ARGB] ?: DEFAULT_CUSTOM_ACCENT
    }

    val roomId: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[Keys.ROOM_ID] ?: ""
    }

    val relayUrl: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[Keys.RELAY_URL] ?: DEFAULT_RELAY_URL
    }

    /**
     * This holds only a flag saying whether a password is stored; no password key exists among
     * these preferences.
     */
    val serverPasswordStoredFlag: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.SERVER_PASSWORD_STORED] ?: false
    }

    val deckLayout: Flow<DeckLayout> = context.dataStore.data.map { prefs ->
        val layoutJson = prefs[Keys.DECK_LAYOUT_JSON]

        // Non-blank layout JSON always takes this branch, even when it fails to decode or has no
        // controls; the macro list is then not consulted and DefaultDeckLayout is used.
        if (!layoutJson.isNullOrBlank()) {
            decodeDeckLayout(layoutJson)
                ?.takeIf { it.controls.isNotEmpty() }
                ?: DefaultDeckLayout
        } else {
            // No stored deck layout: build one from the legacy macro button list.
            prefs[Keys.MACRO_BUTTONS_JSON]
                ?.takeIf { it.isNotBlank() }
                ?.let(::decodeMacroButtons)
                ?.toDeckLayout()
                ?.takeIf { it.controls.isNotEmpty() }
                ?: DefaultDeckLayout
        }
    }

    /**
     * Keeps only the id, label and action of each control.
     */
    val macroButtons: Flow<List<MacroButton>> = deckLayout.map { layout ->
        layout.controls.map { MacroButton(id = it.id, label = it.label, action = it.action) }
    }

    suspend fun setThemeName(name: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.THEME_NAME] = name
        }
    }

    suspend fun setCustomAccentArgb(argb: Long) {
        context.dataStore.edit { prefs ->
            prefs[Keys.CUSTOM_ACCENT_ARGB] = argb
        }
    }

    suspend fun setRoomId(roomId: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.ROOM_ID] = roomId
        }
    }

    suspend fun setRelayUrl(url: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.RELAY_URL] = url
        }
    }

    suspend fun setServerPasswordStoredFlag(stored: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.SERVER_PASSWORD_STORED] = stored
        }
    }

    suspend fun setDeckLayout(layout: DeckLayout) {
        // Empty layouts are never written, consistent with the reader, which would replace an
        // empty stored layout with DefaultDeckLayout anyway.
        if (layout.controls.isEmpty()) return
        context.dataStore.edit { prefs ->
            prefs[Keys.DECK_LAYOUT_JSON] = encodeDeckLayout(layout)
        }
    }

    suspend fun setMacroButtons(buttons: List<MacroButton>) {
        context.dataStore.edit { prefs ->
            prefs[Keys.MACRO_BUTTONS_JSON] = encodeMacroButtons(buttons)
            // The layout must be written here too, because deckLayout reads the layout key first;
            // updating only the macro JSON would leave the old layout showing. If the list is
            // empty, readers end up with DefaultDeckLayout.
            prefs[Keys.DECK_LAYOUT_JSON] = encodeDeckLayout(buttons.toDeckLayout())
        }
    }

    companion object {
        const val THEME_CLASSIC = "classic"
        const val THEME_CUSTOM = "custom"
        const val THEME_RESIDENT = "resident"
        const val THEME_MATRIX = "matrix"
        const val DEFAULT_CUSTOM_ACCENT = 0xFF4040C8L
        const val DEFAULT_RELAY_URL = "wss://deck-relay.example/api/ws"
    }

    /**
     * These strings are the stored key names, so renaming one leaves any values saved under the
     * old name unread.
     */
    private object Keys {
        val THEME_NAME = stringPreferencesKey("theme_name")
        val CUSTOM_ACCENT_ARGB = longPreferencesKey("custom_accent_argb")
        val ROOM_ID = stringPreferencesKey("room_id")
        val RELAY_URL = stringPreferencesKey("relay_url")
        val MACRO_BUTTONS_JSON = stringPreferencesKey("macro_buttons_json")
        val DECK_LAYOUT_JSON = stringPreferencesKey("deck_layout_json")
        val SERVER_PASSWORD_STORED = booleanPreferencesKey("server_password_stored")
    }
}
