/*
 * Determines the device's IPv4 address on the local network. It first reads the link properties of
 * the active network, then scans all interfaces that are up and not loopback, and finally returns
 * loopback. isOnWifi separately checks the transport of the active network. Every lookup catches
 * exceptions and converts them into its own fallback value.
 */
package de.telvebex.screencast

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/** Ermittelt die IPv4-Adresse des Geräts im lokalen Netz. */
object NetworkUtil {

    /** Liefert die erste nicht-lokale IPv4-Adresse, z.B. "192.168.1.42", sonst "127.0.0.1". */
    fun localAddress(context: Context): String {
        // 1) Über ConnectivityManager die Adresse des aktiven Netzes bestimmen.
        fromConnectivityManager(context)?.let { return it }
        // 2) Fallback: alle Schnittstellen durchsuchen.
        fromInterfaces()?.let { return it }
        return "127.0.0.1"
    }

    private fun fromConnectivityManager(context: Context): String? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, null is returned so that the interface scan runs.
        val network = cm.activeNetwork ?: return null
        val props = cm.getLinkProperties(network) ?: return null
        props.linkAddresses
            .map { it.address }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
    } catch (e: Exception) {
        null
    }

    private fun fromInterfaces(): String? = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .sortedBy { if (it.name.startsWith("wlan") || it.name.startsWith("ap")) 0 else 1 }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
    } catch (e: Exception) {
        null
    }

    /** True, wenn das Gerät über WLAN oder Ethernet verbunden ist; im Fehlerfall ebenfalls true. */
    fun isOnWifi(context: Context): Boolean = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing network or missing capabilities yields false, whereas an exception yields
        // true.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    } catch (e: Exception) {
        true
    }
}
