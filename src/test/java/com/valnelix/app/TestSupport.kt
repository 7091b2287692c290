/*
 * Helpers that drive the app's Compose screen by its visible text and content descriptions, read
 * its DeckViewModel, run Robolectric's main-thread clock forward and clear the DataStore settings
 * between tests. setRelayUrl and link chain these steps: each opens a tab, fills its fields and
 * presses its button.
 */
package com.valnelix.app

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.valnelix.app.data.dataStore
import com.valnelix.app.ui.DeckViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/** Whether some node's text contains [text]. */
fun AppRule.shows(text: String): Boolean = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/**
 * Polls shows for up to 10 000 ms; waitUntil throws if the text never appears.
 */
fun AppRule.waitFor(text: String) = waitUntil(10_000) { shows(text) }

/** Clicks the control showing [text], through its click action, so also where it lies off screen. */
fun AppRule.tap(text: String) = onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

/** Replaces the text of the field labelled (or, without a label, with the placeholder) [field]. */
fun AppRule.type(field: String, text: String) = onNode(hasContentDescription(field)).performTextReplacement(text)

/**
 * Goes through the activity's ViewModelProvider, so it returns the instance stored for this
 * activity, or creates one if none is stored yet.
 */
val AppRule.viewModel: DeckViewModel get() = ViewModelProvider(activity)[DeckViewModel::class.java]

/** Lets the main thread's clock run on, for the app's timeouts and delays. */
fun advanceClock(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun AppRule.setRelayUrl(url: String) {
    tap("SETTINGS")
    type("wss://host/api/ws", url)
    tap("SAVE")
    // Waits until the view model holds the URL, so that later steps do not run before the save has
    // taken effect.
    waitUntil(10_000) { viewModel.relayUrl.value == url }
}

fun AppRule.link(room: String, password: String) {
    tap("LINK")
    type("ROOM ID", room)
    type("PASSWORD", password)
    tap("CONNECT")
}

/** Empties the app's settings before each test: the DataStore outlives one test's application. */
class FreshSettings : ExternalResource() {
    override fun before() = runBlocking {
        ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() }
        // runBlocking would otherwise return the Preferences that edit gives back; Unit matches
        // before's return type.
        Unit
    }
}
