package com.valnelix.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.valnelix.stubs.DeckStandIn
import com.valnelix.stubs.LanNsdShadow
import com.valnelix.stubs.RelayStandIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaTest {
    @get:Rule(order = 0)
    val settings = FreshSettings()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val relay = RelayStandIn()

    @Before
    fun setUp() = rule.setRelayUrl(relay.url)

    @After
    fun tearDown() = relay.close()

    private fun checkForUpdates() = rule.tap("CHECK FOR UPDATES (OTA)")

    @Test
    fun anOfferedUpdateIsDownloadedAndHandedToTheInstaller() {
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        relay.offerUpdate(UPDATE, apk)
        checkForUpdates()
        rule.waitFor("UPDATE AVAILABLE")
        rule.waitFor("VERSION: 1.1")
        rule.waitFor("Faster links")
        rule.tap("INSTALL")
        var started: Intent? = null
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            started = shadowOf(rule.activity).nextStartedActivity
            started != null
        }
        val install = started!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data?.scheme)
        assertEquals("com.valnelix.app.fileprovider", install.data?.authority)
        assertArrayEquals(apk, rule.activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun noNewerUpdateOrAFailingRelayShowsTheUpdateNotice() {
        relay.offerUpdate(null)
        checkForUpdates()
        rule.waitFor("UPDATE NOTICE")
        rule.tap("CLOSE")
        rule.waitForIdle()
        assertFalse(rule.shows("UPDATE NOTICE"))

        relay.offerUpdate(UPDATE.replace("\"versionCode\":2", "\"versionCode\":1"))
        checkForUpdates()
        rule.waitFor("NO UPDATE AVAILABLE")
        rule.tap("CLOSE")

        relay.close()
        checkForUpdates()
        rule.waitFor("UPDATE CHECK FAILED")
    }

    @Test
    fun anUpdatePushedByTheDeckOpensTheDialogAndLaterDismissesIt() {
        DeckStandIn("secret").use { deck ->
            LanNsdShadow.deckPort = deck.port
            try {
                rule.link("studio", "secret")
                rule.waitFor("ONLINE [LAN]")
                deck.push("OTA_UPDATE_AVAILABLE", Json.parseToJsonElement(UPDATE).jsonObject)
                rule.waitFor("UPDATE AVAILABLE")
                rule.tap("LATER")
                rule.waitForIdle()
                assertFalse(rule.shows("UPDATE AVAILABLE"))
            } finally {
                LanNsdShadow.deckPort = 0
            }
        }
    }

    private companion object {
        const val UPDATE = """{"version":"1.1","versionCode":2,"url":"ota/app.apk","notes":"Faster links"}"""
    }
}
