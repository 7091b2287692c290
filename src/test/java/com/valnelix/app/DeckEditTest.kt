package com.valnelix.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.valnelix.app.data.DefaultDeckLayout
import com.valnelix.app.data.SettingsRepository
import com.valnelix.app.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeckEditTest {
    @get:Rule(order = 0)
    val settings = FreshSettings()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val stored get() = runBlocking { SettingsRepository(rule.activity).deckLayout.first() }

    private fun store(key: String, json: String) = runBlocking {
        rule.activity.dataStore.edit { it[stringPreferencesKey(key)] = json }
    }

    private fun ids() = rule.viewModel.layout.value.controls.map { it.id }

    @Test
    fun theStoredLayoutWinsOverLegacyButtonsWhichOtherwiseBecomeALayout() {
        assertEquals(DefaultDeckLayout, stored)
        store("macro_buttons_json", """[{"id":"m1","label":"ONE","action":"A"},{"id":"m2","label":"TWO","action":"B"},
            {"id":"m3","label":"THREE","action":"C"},{"id":"m4","label":"FOUR","action":"D"}]""")
        rule.waitFor("FOUR")
        assertFalse(rule.shows("PLAY/PAUSE"))
        val legacy = stored
        assertEquals(2, legacy.rows)
        assertEquals(listOf(1, 0), legacy.controls[3].let { listOf(it.row, it.col) })

        store("deck_layout_json", """{"controls":[{"id":"s1","type":"SLIDER","label":"GAIN","action":"SET_GAIN","value":40}]}""")
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("GAIN slider, 40 percent")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(rule.shows("FOUR"))

        store("deck_layout_json", "{not json")
        rule.waitFor("PLAY/PAUSE")
        assertEquals(DefaultDeckLayout, stored)
    }

    @Test
    fun offlineTheBannerLeadsToTheLinkTab() {
        rule.waitFor("NO LINK CABLE")
        rule.onAllNodes(hasText("CONNECT"))[0].performClick()
        rule.waitFor("LINK CABLE")
        rule.onNode(hasContentDescription("ROOM ID")).assertExists()
    }

    @Test
    fun editingAddsMovesAndDeletesControlsAndStoresEachChange() {
        rule.tap("EDIT")
        rule.waitFor("EDIT LAYOUT [4x3]")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("+ ADD"))
        rule.tap("+ ADD")
        rule.waitFor("NEW CONTROL")
        rule.onNodeWithText("SAVE").assertIsNotEnabled()
        rule.type("DISPLAY NAME", "RECORD THE WHOLE SHOW")
        rule.type("OR TYPE CUSTOM ACTION", " start rec-now! ")
        rule.onNodeWithText("SAVE").assertIsEnabled()
        rule.tap("SAVE")
        rule.waitUntil(10_000) { stored.controls.size == 13 }
        val added = stored.controls.last()
        assertEquals(listOf("RECORD THE WHOLE", "START_REC_NOW", "BUTTON"), listOf(added.label, added.action, added.type))
        // The full grid grows a row for it.
        assertEquals(listOf(4, 0, 5), listOf(added.row, added.col, stored.rows))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("RECORD THE WHOLE"))

        val master = ids().first()
        val masterTile = hasContentDescription("MASTER slider", substring = true)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(masterTile)
        rule.onNode(masterTile).performClick()
        rule.waitFor("EDIT CONTROL")
        rule.tap("< MOVE")
        rule.waitForIdle()
        assertEquals(master, ids().first())
        rule.tap("MOVE >")
        rule.waitUntil(10_000) { stored.controls.map { it.id }.indexOf(master) == 1 }
        rule.tap("DELETE")
        rule.waitUntil(10_000) { master !in stored.controls.map { it.id } }
        rule.tap("DONE")
        rule.waitFor("DECK CONTROLS")
        assertFalse(rule.shows("MASTER"))
    }

    @Test
    fun aNewControlTakesAFreedCellAndQuickEditsBuildOnEachOther() {
        rule.tap("EDIT")
        rule.tap("PLAY/PAUSE")
        rule.tap("DELETE")
        rule.waitUntil(10_000) { stored.controls.size == 11 }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("+ ADD"))
        rule.tap("+ ADD")
        rule.type("DISPLAY NAME", "REC")
        rule.type("OR TYPE CUSTOM ACTION", "rec")
        rule.tap("SAVE")
        rule.waitUntil(10_000) { stored.controls.any { it.label == "REC" } }
        assertEquals(12, stored.controls.size)
        assertEquals(listOf(1, 0), stored.controls.last().let { listOf(it.row, it.col) })

        // Two moves before the first is stored: the second starts where the first left the control.
        rule.viewModel.moveMacro("ctl-01", 1)
        rule.viewModel.moveMacro("ctl-01", 1)
        rule.waitUntil(10_000) { stored.controls.indexOfFirst { it.id == "ctl-01" } == 2 }
    }

    @Test
    fun aVolumeSliderControlDefaultsToTheMasterVolume() {
        rule.tap("EDIT")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("+ ADD"))
        rule.tap("+ ADD")
        rule.tap("VOLUME SLIDER")
        rule.tap("SAVE")
        rule.waitUntil(10_000) { stored.controls.size == 13 }
        val added = stored.controls.last()
        assertEquals(listOf("VOLUME", "SET_VOLUME", "SLIDER"), listOf(added.label, added.action, added.type))
    }
}
