package com.valnelix.app.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to these defaults: a 4x3 grid, page 0, no controls.
 */
@Serializable
data class DeckLayout(
    val rows: Int = 4,
    val cols: Int = 3,
    val page: Int = 0,
    val controls: List<DeckControl> = emptyList()
) {
    /** The first cell that no control holds, in row-major order; past a full grid, in the next row. */
    fun nextFreeCell(): Pair<Int, Int> = generateSequence(0) { it + 1 }.map { it / cols to it % cols }
        .first { cell -> controls.none { (it.row to it.col) == cell } }
}
