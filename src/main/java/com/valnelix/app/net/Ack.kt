package com.valnelix.app.net

/** Acknowledgement of an action. */
data class Ack(val id: String, val action: String, val status: String)
