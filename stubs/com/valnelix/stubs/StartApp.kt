// The app's start on this machine, with Robolectric as its host (no device or emulator here):
// starts the Deck and relay stand-ins on loopback, announces the Deck on the LAN, launches
// MainActivity, points its relay setting at the relay stand-in, links it to the Deck from the LINK
// tab and saves what the screen shows as target/start.png.
// Run: mvn test -Dtest=StartApp
package com.valnelix.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.valnelix.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        DeckStandIn(PASSWORD).use { deck ->
            RelayStandIn().use { relay ->
                LanNsdShadow.deckPort = deck.port
                rule.onNodeWithText("SETTINGS").performClick()
                rule.onNode(hasContentDescription("wss://host/api/ws")).performTextReplacement(relay.url)
                rule.onNodeWithText("SAVE").performClick()
                rule.onNodeWithText("LINK").performClick()
                rule.onNode(hasContentDescription("ROOM ID")).performTextInput(ROOM)
                rule.onNode(hasContentDescription("PASSWORD")).performTextInput(PASSWORD)
                rule.onNode(hasText("CONNECT")).performClick()
                rule.waitUntil(10_000) { rule.onAllNodes(hasText("ONLINE [LAN]")).fetchSemanticsNodes().isNotEmpty() }
                rule.waitForIdle()
                val view = rule.activity.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("linked to the Deck stand-in on 127.0.0.1:${deck.port}; screen saved as target/start.png")
            }
        }
    }

    private companion object {
        const val ROOM = "studio"
        const val PASSWORD = "deck-pass"
    }
}
