/*
 * Pairs an action string with a display name; isSlider defaults to false.
 */
package com.valnelix.app.data

data class BuiltInAction(
    val action: String,
    val name: String,
    val isSlider: Boolean = false
)
