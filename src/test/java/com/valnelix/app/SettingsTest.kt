package com.valnelix.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.valnelix.app.data.SettingsRepository
import com.valnelix.stubs.RelayStandIn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val settings = FreshSettings()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val repository get() = SettingsRepository(rule.activity)

    private fun <T> stored(flow: SettingsRepository.() -> Flow<T>): T = runBlocking { repository.flow().first() }

    private fun <T> waitStored(expected: T, flow: SettingsRepository.() -> Flow<T>) =
        rule.waitUntil(10_000) { stored(flow) == expected }

    @Before
    fun openSettings() {
        rule.tap("SETTINGS")
    }

    @Test
    fun presetsAndAValidCustomAccentAreStored() {
        rule.tap("EMERALD")
        waitStored("matrix") { themeName }
        for (bad in listOf("#12AB3", "#12AB3G", "12AB34FF")) {
            rule.type("#RRGGBB", bad)
            rule.onNodeWithText("SET").assertIsNotEnabled()
        }
        rule.type("#RRGGBB", "1a2b3c")
        rule.onNodeWithText("SET").assertIsEnabled()
        rule.tap("SET")
        waitStored(0xFF1A2B3CL) { customAccentArgb }
        waitStored("custom") { themeName }
    }

    @Test
    fun theRelayUrlIsSavedTrimmedAndABlankOneIsIgnored() {
        rule.type("wss://host/api/ws", "  ws://deck.lan:9000/api/ws  ")
        rule.tap("SAVE")
        waitStored("ws://deck.lan:9000/api/ws") { relayUrl }
        rule.type("wss://host/api/ws", "   ")
        rule.tap("SAVE")
        rule.waitForIdle()
        assertEquals("ws://deck.lan:9000/api/ws", stored { relayUrl })
    }

    @Test
    fun theLogShowsItsLastSixLinesAndResetRestoresTheDefaultLayout() {
        rule.waitFor("awaiting input...")
        rule.setRelayUrl(RelayStandIn().use { it.url }) // a relay that is gone
        repeat(2) {
            rule.link("studio", "secret")
            rule.waitFor("SEARCHING LAN...")
            advanceClock(5)
            rule.waitFor("ERROR: NO_ROUTE")
        }
        rule.tap("SETTINGS")
        rule.waitFor("failed: NO_ROUTE")
        // Two attempts log eight lines; the first attempt's opening line is no longer shown.
        assertEquals(1, rule.onAllNodesWithText("discovering _freestream._tcp ...").fetchSemanticsNodes().size)

        rule.viewModel.deleteControl("ctl-04")
        rule.waitUntil(10_000) { stored { deckLayout }.controls.size == 11 }
        rule.tap("RESET DEFAULT LAYOUT")
        rule.waitUntil(10_000) { stored { deckLayout }.controls.size == 12 }
    }
}
