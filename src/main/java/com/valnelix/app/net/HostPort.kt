/*
 * Plain value holding a host and a port; equality compares both fields.
 */
package com.valnelix.app.net

data class HostPort(val host: String, val port: Int)
