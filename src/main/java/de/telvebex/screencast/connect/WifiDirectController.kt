package de.telvebex.screencast.connect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import android.util.Log
import java.net.InetAddress

/**
 * Wi-Fi Direct (P2P): Geraete entdecken, Kopplung anfordern, Gruppe bilden und die IP des
 * Gruppenbesitzers melden.
 *
 * Beim Verbinden verlangt dieses Geraet nicht, Gruppenbesitzer zu werden
 * (groupOwnerIntent = 0). Ob wir am Ende doch Besitzer sind, meldet [onConnected].
 */
class WifiDirectController(private val context: Context) {

    /** Ein Geraet in Reichweite. */
    data class Peer(
        val name: String,
        val address: String,
        val isDisplaySink: Boolean,
        val sessionAvailable: Boolean,
        val rtspPort: Int,
        val status: Int,
    )

    var onPeersChanged: ((List<Peer>) -> Unit)? = null
    /** Meldet eine hergestellte Verbindung: IP des Gruppenbesitzers und ob wir Besitzer sind. */
    var onConnected: ((ownerAddress: InetAddress, weAreOwner: Boolean) -> Unit)? = null
    var onLog: ((String) -> Unit)? = null

    private val manager: WifiP2pManager? =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null

    val isSupported: Boolean get() = manager != null

    /** Initialisiert den Wi-Fi-Direct-Kanal und meldet den Empfaenger fuer die P2P-Meldungen an. */
    fun start(): Boolean {
        val mgr = manager ?: return false
        // Idempotent: a second start keeps the existing channel and does not register a second
        // receiver.
        if (channel != null) return true
        // Callbacks from the channel and its listeners run on the main thread.
        channel = mgr.initialize(context, Looper.getMainLooper(), null)
        // initialize can return null; then no receiver is registered and the controller stays
        // unstarted.
        if (channel == null) return false

        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        val rcv = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) = handle(intent)
        }
        receiver = rcv
        // From API 33 an export flag is required. NOT_EXPORTED blocks broadcasts from other apps,
        // while system P2P broadcasts are still delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(rcv, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(rcv, filter)
        }
        return true
    }

    /** Meldet den Empfaenger ab und beendet die Geraetesuche. */
    fun stop() {
        receiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        receiver = null
        try {
            // If start() never succeeded, the channel is null here; any resulting exception is
            // swallowed. Closing releases the channel's connection to the system P2P service
            // (from API 27).
            manager?.stopPeerDiscovery(channel, null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) channel?.close()
        } catch (_: Exception) {
        }
        // Clearing the channel lets start() initialize again and makes handle() ignore late
        // broadcasts.
        channel = null
    }

    /** Startet die Geraetesuche. */
    fun discover() {
        val mgr = manager ?: return
        val ch = channel ?: return
        try {
            mgr.discoverPeers(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = log("Suche laeuft ...")
                override fun onFailure(reason: Int) = log("Suche fehlgeschlagen (${reasonText(reason)})")
            })
        } catch (_: SecurityException) {
            log("Berechtigung fuer die Geraetesuche fehlt")
        }
    }

    /** Fordert die Kopplung mit [peer] an. */
    fun connect(peer: Peer) {
        val mgr = manager ?: return
        val ch = channel ?: return
        val config = WifiP2pConfig().apply {
            deviceAddress = peer.address
            wps.setup = WpsInfo.PBC
            // 0 = moeglichst nicht selbst Gruppenbesitzer werden.
            groupOwnerIntent = 0
        }
        try {
            mgr.connect(ch, config, object : WifiP2pManager.ActionListener {
                // Der Erfolg meldet nur die Anfrage. Verbunden ist erst, wenn eine
                // [WIFI_P2P_CONNECTION_CHANGED_ACTION]-Meldung mit gegruendeter Gruppe ankommt.
                override fun onSuccess() = log("Verbindungsanfrage an ${peer.name} gesendet")
                override fun onFailure(reason: Int) =
                    log("Verbindung abgelehnt (${reasonText(reason)})")
            })
        } catch (_: SecurityException) {
            log("Berechtigung fuer den Verbindungsaufbau fehlt")
        }
    }

    /** Loest die aktuelle Wi-Fi-Direct-Gruppe auf. */
    fun disconnect() {
        val mgr = manager ?: return
        val ch = channel ?: return
        try {
            mgr.removeGroup(ch, null)
        } catch (_: Exception) {
        }
    }

    private fun handle(intent: Intent?) {
        val mgr = manager ?: return
        // Broadcasts that arrive after stop() are dropped here, because the channel is already
        // null.
        val ch = channel ?: return
        when (intent?.action) {
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                // A missing extra defaults to -1, so it is treated as disabled and the hint is
                // logged.
                val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    log("Wi-Fi Direct ist ausgeschaltet - bitte WLAN einschalten")
                }
            }
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                try {
                    // Each callback delivers the complete current device list, which replaces the
                    // previous one rather than adding to it.
                    mgr.requestPeers(ch) { devices ->
                        onPeersChanged?.invoke(
                            devices.deviceList.map { d ->
                                val (hasWfd, available, port) = wifiDisplay(d)
                                Peer(
                                    name = d.deviceName ?: "Unbenannt",
                                    address = d.deviceAddress,
                                    isDisplaySink = isDisplaySink(d, hasWfd),
                                    sessionAvailable = available,
                                    rtspPort = port,
                                    status = d.status,
                                )
                            }
                        )
                    }
                } catch (_: SecurityException) {
                }
            }
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                // The connection-changed broadcast is also sent on disconnect; only a formed group
                // leads to onConnected. A connection can be reported more than once.
                mgr.requestConnectionInfo(ch) { info ->
                    if (info.groupFormed) {
                        val owner = info.groupOwnerAddress
                        log(
                            "Verbunden. Gruppenbesitzer: ${owner?.hostAddress}, " +
                                "wir sind ${if (info.isGroupOwner) "Besitzer" else "Gast"}"
                        )
                        // Without a group owner address there is nothing to connect to, so only
                        // the log line is written.
                        if (owner != null) onConnected?.invoke(owner, info.isGroupOwner)
                    }
                }
            }
        }
    }

    /**
     * Erkennt einen Wi-Fi-Display-Empfaenger (TV / Miracast-Sink). Ab API 30 liefert das Geraet dafuer
     * Wi-Fi-Display-Angaben ueber [WifiP2pDevice.getWfdInfo]; liegen sie vor, gilt es als Empfaenger.
     * Als Rueckfall bleibt der primaere Geraetetyp, der fuer Anzeigegeraete mit "7-" beginnt.
     */
    private fun isDisplaySink(d: WifiP2pDevice, hasWifiDisplayInfo: Boolean): Boolean {
        if (hasWifiDisplayInfo) return true
        val type = d.primaryDeviceType ?: return false
        // The primary device type has the form "category-OUI-subcategory"; category 7 denotes
        // displays.
        return type.startsWith("7-")
    }

    /**
     * Liest, soweit vorhanden, ob Wi-Fi-Display-Angaben vorliegen, ob das Geraet eine
     * Anzeige-Sitzung anbietet und an welchem Port.
     */
    private fun wifiDisplay(d: WifiP2pDevice): Triple<Boolean, Boolean, Int> {
        // Before API 30 there is no wfdInfo, so the default Wi-Fi Display RTSP port 7236 is
        // assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Triple(false, false, 7236)
        var available = false
        return try {
            val wfd = d.wfdInfo
            if (wfd != null) {
                available = wfd.isSessionAvailable
                // A control port of 0 or less means none was advertised, so it falls back to 7236.
                // Example: controlPort 0 gives 7236, 554 stays 554.
                Triple(true, available, wfd.controlPort.takeIf { it > 0 } ?: 7236)
            } else Triple(false, false, 7236)
        } catch (t: Throwable) {
            // Fehler beim Lesen: Typ-Rueckfall uebernimmt.
            Triple(false, available, 7236)
        }
    }

    private fun log(message: String) {
        Log.i(TAG, message)
        onLog?.invoke(message)
    }

    /**
     * Unknown reason codes are shown as their raw number.
     */
    private fun reasonText(reason: Int) = when (reason) {
        WifiP2pManager.P2P_UNSUPPORTED -> "Ger\u00e4t unterst\u00fctzt kein Wi-Fi Direct"
        WifiP2pManager.BUSY -> "System gerade besch\u00e4ftigt"
        WifiP2pManager.ERROR -> "interner Fehler"
        else -> "Code $reason"
    }

    companion object {
        private const val TAG = "WifiDirect"
    }
}
