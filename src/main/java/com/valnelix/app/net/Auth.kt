/*
 * Answers an auth challenge by hashing the nonce and password together with SHA-256, returning
 * lowercase hex.
 */
package com.valnelix.app.net

import java.security.MessageDigest

/**
 * Solves a challenge: hex(sha256("{nonce}:{password}")).
 */
fun solveChallenge(nonce: String, password: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val bytes = digest.digest("$nonce:$password".toByteArray(Charsets.UTF_8))
    val sb = StringBuilder(bytes.size * 2)
    // Each digest byte becomes two lowercase hex digits.
    for (b in bytes) sb.append("%02x".format(b))
    return sb.toString()
}
