package com.valnelix.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.valnelix.stubs.DeckStandIn
import com.valnelix.stubs.LanNsdShadow
import com.valnelix.stubs.RelayStandIn
import com.valnelix.stubs.payload
import com.valnelix.stubs.type
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @get:Rule(order = 0)
    val settings = FreshSettings()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val deck = DeckStandIn("secret")
    private val relay = RelayStandIn()

    @Before
    fun setUp() {
        LanNsdShadow.deckPort = deck.port
        rule.setRelayUrl(relay.url)
    }

    @After
    fun tearDown() {
        LanNsdShadow.deckPort = 0
        deck.close()
        relay.close()
    }

    /** The next envelope of [type] the Deck received. */
    private fun receivedNext(type: String): JsonObject {
        var found: JsonObject? = null
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            found = generateSequence { deck.received.poll() }.firstOrNull { it.type == type }
            found != null
        }
        return found!!
    }

    @Test
    fun lanLinkSendsACommandAndLogsTheAck() {
        rule.link("studio", "secret")
        rule.waitFor("ONLINE [LAN]")
        rule.waitFor("DECK CONTROLS")
        rule.tap("PLAY/PAUSE")
        assertEquals("MEDIA_PLAY_PAUSE", receivedNext("COMMAND").payload["action"]?.jsonPrimitive?.content)
        rule.tap("SETTINGS")
        rule.waitFor("<< ACK")
    }

    @Test
    fun relayLinksWhenNoDeckIsOnTheLan() {
        LanNsdShadow.deckPort = 0
        deck.joinRelay(relay.url, "studio")
        rule.link("studio", "secret")
        rule.waitFor("SEARCHING LAN...")
        advanceClock(5)
        rule.waitFor("ONLINE [RELAY]")
        rule.tap("LINK")
        rule.waitFor("CONNECTED VIA RELAY TO ROOM studio")
        rule.tap("DISCONNECT")
        rule.waitFor("OFFLINE")
    }

    @Test
    fun aWrongPasswordFailsWithoutRetry() {
        rule.link("studio", "wrong")
        rule.waitFor("ERROR: AUTH_FAIL")
        advanceClock(20)
        rule.waitForIdle()
        assertTrue(rule.shows("ERROR: AUTH_FAIL"))
        assertEquals(1, deck.received.count { it.type == "AUTH_REQUEST" })
    }

    @Test
    fun connectNeedsARoomAndAPasswordAndCancelStopsAnAttempt() {
        rule.tap("LINK")
        rule.type("ROOM ID", "   ")
        rule.type("PASSWORD", "secret")
        rule.onNodeWithText("CONNECT").assertIsNotEnabled()
        rule.type("ROOM ID", "studio")
        rule.type("PASSWORD", "")
        rule.onNodeWithText("CONNECT").assertIsNotEnabled()
        LanNsdShadow.deckPort = 0
        rule.type("PASSWORD", "secret")
        rule.tap("CONNECT")
        rule.waitFor("SEARCHING LAN...")
        rule.tap("CANCEL")
        advanceClock(10)
        rule.waitForIdle()
        assertTrue(rule.shows("OFFLINE"))
        // The cancelled attempt neither goes on to the relay nor reports a failure.
        assertTrue(rule.viewModel.logLines.value.none { it.startsWith("failed:") || it.startsWith("relay:") })
    }

    private fun linkOverLan() {
        rule.link("studio", "secret")
        rule.waitFor("ONLINE [LAN]")
    }

    @Test
    fun aSliderSendsItsValueAndVolumeStateMovesIt() {
        linkOverLan()
        rule.onNode(hasContentDescription("MASTER slider", substring = true)).performTouchInput { click(bottomCenter - Offset(0f, 8f)) }
        val sent = receivedNext("COMMAND").payload
        assertEquals("SET_VOLUME", sent["action"]?.jsonPrimitive?.content)
        val value = sent["value"]?.jsonPrimitive?.content
        rule.onNode(hasContentDescription("MASTER slider, $value percent")).assertExists()
        deck.pushVolume(volume = 33, micVolume = 12)
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("MASTER slider, 33 percent")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("MIC slider, 12 percent")).assertExists()
        // The Deck gives the same slider another action: a tap sends the new one.
        deck.push("SYNC_LAYOUT", Json.parseToJsonElement(
            """{"controls":[{"id":"ctl-01","type":"SLIDER","label":"BASS","action":"SET_BASS"}]}""").jsonObject)
        val bass = hasContentDescription("BASS slider", substring = true)
        rule.waitUntil(10_000) { rule.onAllNodes(bass).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(bass).performTouchInput { click(bottomCenter - Offset(0f, 8f)) }
        assertEquals("SET_BASS", receivedNext("COMMAND").payload["action"]?.jsonPrimitive?.content)
    }

    @Test
    fun syncLayoutReplacesTheGridUnlessItIsEmpty() {
        linkOverLan()
        deck.push("SYNC_LAYOUT", Json.parseToJsonElement(
            """{"rows":1,"cols":1,"controls":[{"id":"d-1","type":"BUTTON","label":"REC","action":"START_REC"}]}""").jsonObject)
        rule.waitFor("REC")
        assertFalse(rule.shows("PLAY/PAUSE"))
        deck.push("SYNC_LAYOUT", Json.parseToJsonElement("""{"rows":2,"cols":2,"controls":[]}""").jsonObject)
        rule.waitUntil(10_000) { "<< SYNC_LAYOUT 2x2" in rule.viewModel.logLines.value }
        rule.waitForIdle()
        assertTrue(rule.shows("REC"))
    }

    @Test
    fun aDropWhileLinkedReconnectsAndTheLinkIsKeptAlive() {
        linkOverLan()
        deck.push("PING")
        receivedNext("PONG")
        advanceClock(16)
        receivedNext("PING")
        deck.drop()
        rule.waitFor("ERROR: CONNECTION_LOST")
        advanceClock(3)
        receivedNext("AUTH_REQUEST")
        rule.waitFor("ONLINE [LAN]")
    }

    @Test
    fun editsAndResetsWhileLinkedArePushedToTheDeck() {
        linkOverLan()
        rule.tap("EDIT")
        rule.tap("PLAY/PAUSE")
        rule.tap("DELETE")
        assertEquals(11, receivedNext("UPDATE_LAYOUT").payload["controls"]?.jsonArray?.size)
        rule.tap("SETTINGS")
        rule.tap("RESET DEFAULT LAYOUT")
        assertEquals(12, receivedNext("UPDATE_LAYOUT").payload["controls"]?.jsonArray?.size)
    }

    @Test
    fun aDeckThatHangsUpDuringTheHandshakeEndsTheAttemptWithoutACrash() {
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
                LanNsdShadow.deckPort = server.localPort
                thread { server.accept().use { it.getInputStream().bufferedReader().readLine() } }
                rule.link("studio", "secret")
                rule.waitFor("ERROR: CONNECTION_LOST")
                rule.waitForIdle()
            }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
