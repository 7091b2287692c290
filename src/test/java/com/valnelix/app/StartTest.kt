/*
 * Launches MainActivity under Robolectric on cleared settings and checks that the first screen
 * shows the deck controls and an OFFLINE status.
 */
package com.valnelix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 makes this the outer rule, so the settings are cleared before the activity launches.
     */
    @get:Rule(order = 0)
    val settings = FreshSettings()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheDeckScreenOffline() {
        rule.onNodeWithText("FREESTREAM").assertExists()
        rule.onNodeWithText("OFFLINE", substring = true).assertExists()
        rule.onNodeWithText("MIC MUTE").assertExists()
        rule.onNodeWithText("PLAY/PAUSE").assertExists()
    }
}
