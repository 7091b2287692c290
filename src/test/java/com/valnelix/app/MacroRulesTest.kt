package com.valnelix.app

import com.valnelix.app.data.MacroButton
import com.valnelix.app.data.sanitizeMacroAction
import com.valnelix.app.data.toDeckLayout
import org.junit.Assert.assertEquals
import org.junit.Test

class MacroRulesTest {
    @Test
    fun typedActionsAreSanitisedToScreamingSnakeCase() {
        assertEquals("PLAY_PAUSE_NOW", sanitizeMacroAction("  play  pause-now!? "))
        assertEquals("", sanitizeMacroAction("?!*"))
    }

    @Test
    fun legacyButtonsFillTheGridRowByRow() {
        val layout = List(7) { MacroButton("m$it", "B$it", "A$it") }.toDeckLayout()
        assertEquals(3, layout.rows)
        assertEquals(listOf(1, 1), layout.controls[4].let { listOf(it.row, it.col) })
        assertEquals(setOf("BUTTON"), layout.controls.map { it.type }.toSet())
        assertEquals(1, emptyList<MacroButton>().toDeckLayout().rows)
    }
}
