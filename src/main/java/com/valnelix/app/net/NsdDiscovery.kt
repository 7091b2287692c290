package com.valnelix.app.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds the Deck on the LAN through NSD: the first `_freestream._tcp` service that resolves.
 */
class NsdDiscovery(context: Context) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * Host and port of the first service found and resolved within [timeoutMs], or null when none
     * is. Discovery is stopped either way; a discovery that cannot start throws.
     */
    suspend fun discover(timeoutMs: Long): HostPort? {
        val found = CompletableDeferred<HostPort>()
        // Only one resolve runs at a time; a failed one lets the next service found be tried.
        val resolving = AtomicBoolean(false)
        val resolver = object : NsdManager.ResolveListener {
            override fun onServiceResolved(info: NsdServiceInfo) {
                val host = info.host?.hostAddress
                if (host != null) found.complete(HostPort(host, info.port)) else resolving.set(false)
            }

            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = resolving.set(false)
        }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                if (!found.isCompleted && resolving.compareAndSet(false, true)) nsd.resolveService(info, resolver)
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                found.completeExceptionally(IOException("NSD discovery failed: $errorCode"))
            }

            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        return try {
            withTimeoutOrNull(timeoutMs) { found.await() }
        } finally {
            // Throws when discovery never started; there is nothing to stop then.
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }

    companion object {
        const val SERVICE_TYPE = "_freestream._tcp"
    }
}
