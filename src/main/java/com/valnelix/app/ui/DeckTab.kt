/*
 * Lists three tabs, each carrying the label text shown for it.
 */
package com.valnelix.app.ui

enum class DeckTab(val label: String) {
    Deck("DECK"),
    Link("LINK"),
    /**
     * Its label does not match the constant name.
     */
    System("SETTINGS")
}
