package de.telvebex.screencast

import android.Manifest
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import de.telvebex.screencast.connect.SystemDisplayRoutes
import de.telvebex.screencast.connect.WifiDirectController
import de.telvebex.screencast.databinding.ActivityDeviceBinding
import de.telvebex.screencast.miracast.MiracastPipeline
import de.telvebex.screencast.miracast.WfdFormats
import java.net.InetAddress

/**
 * "Fernseher finden": Wi-Fi-Direct-Empfaenger und System-Display-Routen suchen und verbinden.
 */
class DeviceActivity : AppCompatActivity(), MiracastPipeline.Listener {

    private lateinit var binding: ActivityDeviceBinding
    private lateinit var wifiDirect: WifiDirectController
    private lateinit var displayRoutes: SystemDisplayRoutes

    private var peers = emptyList<WifiDirectController.Peer>()
    private var routes = emptyList<SystemDisplayRoutes.Route>()
    private var chosenPeer: WifiDirectController.Peer? = null
    private var pipeline: MiracastPipeline? = null

    // Auch ohne Erlaubnis suchen: die Display-Routen brauchen keine, und der Controller meldet
    // die fehlende Berechtigung selbst im Protokoll.
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startSearch() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        wifiDirect = WifiDirectController(this).apply {
            onPeersChanged = { peers = it; showDevices() }
            onConnected = { owner, weAreOwner -> startPipeline(owner, weAreOwner) }
            onLog = ::log
        }
        displayRoutes = SystemDisplayRoutes(this).apply {
            onRoutesChanged = { routes = it; showDevices() }
        }

        binding.buttonSearch.setOnClickListener {
            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            permissionRequest.launch(permissions)
        }
        binding.buttonDisconnect.setOnClickListener {
            stopPipeline()
            wifiDirect.disconnect()
            displayRoutes.disconnect()
        }
        binding.buttonSystemSettings.setOnClickListener {
            startActivity(Intent(Settings.ACTION_CAST_SETTINGS))
        }
    }

    override fun onDestroy() {
        wifiDirect.stop()
        displayRoutes.stopScan()
        stopPipeline()
        super.onDestroy()
    }

    private fun startSearch() {
        if (!wifiDirect.start()) log("Wi-Fi Direct wird nicht unterstuetzt")
        wifiDirect.discover()
        displayRoutes.startScan()
    }

    private fun showDevices() {
        binding.deviceList.removeAllViews()
        for (peer in peers) {
            val name = if (peer.isDisplaySink) "${peer.name} (Fernseher)" else peer.name
            addRow("$name\n${peerStatus(peer.status)}", true) {
                chosenPeer = peer
                wifiDirect.connect(peer)
            }
        }
        for (route in routes) {
            val name = if (route.connected) "${route.name} (verbunden)" else route.name
            addRow("$name\n${route.status}", route.enabled) { displayRoutes.select(route) }
        }
        binding.textEmpty.visibility = if (peers.isEmpty() && routes.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun addRow(text: String, enabled: Boolean, onClick: () -> Unit) {
        val row = TextView(this).apply {
            this.text = text
            isEnabled = enabled
            setPadding(0, 24, 0, 24)
            setOnClickListener { onClick() }
        }
        binding.deviceList.addView(row)
    }

    private fun peerStatus(status: Int) = when (status) {
        WifiP2pDevice.CONNECTED -> "verbunden"
        WifiP2pDevice.INVITED -> "eingeladen"
        WifiP2pDevice.FAILED -> "fehlgeschlagen"
        WifiP2pDevice.AVAILABLE -> "verfuegbar"
        else -> "nicht verfuegbar"
    }

    private fun startPipeline(owner: InetAddress, weAreOwner: Boolean) {
        // Die Verbindung kann mehrfach gemeldet werden; es gibt nur eine Pipeline.
        if (pipeline != null) return
        val quality = CastService.Quality.HD
        pipeline = MiracastPipeline(
            CastService.projection, resources.displayMetrics.densityDpi, Handler(Looper.getMainLooper()),
            quality.height, quality.bitrate, this
        ).also {
            it.startListening()
            // Sind wir selbst Gruppenbesitzer, ist die Adresse unsere eigene: dann baut nur der
            // Fernseher die Verbindung auf.
            if (!weAreOwner) it.tryOutgoing(owner, chosenPeer?.rtspPort ?: 7236)
        }
    }

    private fun stopPipeline() {
        pipeline?.stop()
        pipeline = null
    }

    override fun onStatus(text: String) = log(text)

    override fun onStreaming(format: WfdFormats.VideoFormat) = log("Bild geht an den Fernseher: $format")

    override fun onFinished(reason: String) = log(reason)

    /** Haengt eine Zeile ans Protokoll an; darf aus jedem Thread kommen. */
    private fun log(text: String) = runOnUiThread {
        binding.textLog.append("$text\n")
        binding.scrollLog.post { binding.scrollLog.fullScroll(View.FOCUS_DOWN) }
    }
}
