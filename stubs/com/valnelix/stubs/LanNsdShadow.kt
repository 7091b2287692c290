// Stand-in at the host's level: Robolectric, the app's host here, has no working NSD service. This
// shadow of NsdManager announces the Deck stand-in on the loopback address: with deckPort set,
// discovery finds one service of the type asked for and resolving it gives 127.0.0.1:deckPort;
// with deckPort 0 nothing is ever found, as on a LAN without a Deck.
package com.valnelix.stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class LanNsdShadow : ShadowNsdManager() {
    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        super.discoverServices(serviceType, protocolType, listener)
        // Reports the Deck at once, inside this call, whereas the real NsdManager reports found
        // services later through the listener.
        if (deckPort > 0) listener.onServiceFound(NsdServiceInfo().also { it.serviceName = "Deck"; it.serviceType = serviceType })
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        super.resolveService(serviceInfo, listener)
        // Always resolves to loopback and deckPort, where the real one gives the service's own
        // host and port.
        listener.onServiceResolved(NsdServiceInfo().also {
            it.serviceName = serviceInfo.serviceName
            it.serviceType = serviceInfo.serviceType
            it.host = InetAddress.getLoopbackAddress()
            it.port = deckPort
        })
    }

    companion object {
        /** The Deck stand-in's port; 0 announces nothing. */
        @JvmStatic var deckPort = 0
    }
}
