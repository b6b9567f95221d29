/*
 * Connects an RTSP control connection, screen capture and an RTP media path into one streaming
 * pipeline. Control sockets come from background accept threads on each listening port or from an
 * outgoing dial, and the first to reach adopt becomes the RTSP session while the listeners are
 * closed. When the session reports PLAY, the handler thread creates the RTP sender, the encoder
 * and a virtual display that renders into the encoder's surface. The encoder's codec config builds
 * the TS muxer, and each later frame is muxed and sent. A self-reposting handler task keeps the
 * session alive until stop tears everything down.
 */
package de.telvebex.screencast.miracast

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Handler
import android.util.Log
import de.telvebex.screencast.ScreenEncoder
import de.telvebex.screencast.TsMuxer
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket

/**
 * Verbindet Steuerkanal (RTSP), Bildquelle (MediaProjection → Encoder) und
 * Medienkanal (TS-Multiplexer → RTP) zu einer Einheit.
 *
 * Die Steuerverbindung kann vom Fernseher kommen oder von uns aufgebaut werden;
 * die erste, die zustande kommt, wird übernommen. Der Bildstrom startet, sobald
 * die RTSP-Sitzung PLAY meldet.
 */
class MiracastPipeline(
    private val projection: MediaProjection?,
    private val densityDpi: Int,
    private val handler: Handler,
    private val maxHeight: Int,
    private val bitrate: Int,
    private val listener: Listener
) : ScreenEncoder.Listener, RtspSession.Listener {

    /**
     * Callbacks can arrive on accept threads, the outgoing thread, the handler thread or the
     * caller of startListening.
     */
    interface Listener {
        fun onStatus(text: String)
        fun onStreaming(format: WfdFormats.VideoFormat)
        fun onFinished(reason: String)
    }

    /**
     * Holds the listening sockets opened by startListening; adopt and stop close them and empty
     * the list.
     */
    private val serverSockets = ArrayList<ServerSocket>()
    /**
     * Set once under adopt's lock and never reset; it is volatile so the accept loops and the
     * outgoing thread see it and stop trying.
     */
    @Volatile private var adopted = false

    private var session: RtspSession? = null

    /**
     * Holds the host that RTP is sent to; tryOutgoing sets it only while it is unset, adopt
     * replaces it with the real peer, and onPlay does nothing while it is null.
     */
    private var target: InetAddress? = null

    private var sender: RtpTsSender? = null
    private var tsMuxer: TsMuxer? = null
    private var encoder: ScreenEncoder? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Set on the handler thread once media flows so a repeated PLAY cannot start a second encoder;
     * stop clears it.
     */
    @Volatile private var streaming = false

    /**
     * Lauscht auf allen angegebenen Steuer-Ports gleichzeitig.
     */
    fun startListening(ports: List<Int> = listOf(7236, 8554)) {
        // Each port is tried on its own, so a busy port is only logged and does not block the
        // others.
        for (port in ports) {
            try {
                val server = ServerSocket()
                server.reuseAddress = true
                server.bind(InetSocketAddress(port))
                serverSockets.add(server)
                // accept blocks, so each server socket gets its own daemon thread.
                Thread({ acceptLoop(server, port) }, "miracast-listen-$port")
                    .apply { isDaemon = true }.start()
                listener.onStatus("Warte auf den Fernseher (Port $port)")
            } catch (e: Exception) {
                Log.w(TAG, "Port $port liess sich nicht oeffnen: ${e.message}")
            }
        }
        // The pipeline is reported finished only when no port at all could be opened.
        if (serverSockets.isEmpty()) {
            listener.onFinished("Kein Steuerkanal moeglich - Port 7236 ist belegt")
        }
    }

    private fun acceptLoop(server: ServerSocket, port: Int) {
        try {
            // Once adopt closes this server, accept throws and the catch below ends the thread.
            while (!adopted) {
                val socket = server.accept()
                listener.onStatus("Der Fernseher hat sich verbunden (${socket.inetAddress?.hostAddress})")
                // A connection that arrives after another was adopted is closed right away.
                if (!adopt(socket)) socket.close()
            }
        } catch (e: Exception) {
            if (!adopted) Log.d(TAG, "Lauschen auf $port beendet: ${e.message}")
        }
    }

    /**
     * Dials the sink with an 8 s timeout on a new thread, racing any incoming connection.
     */
    fun tryOutgoing(sink: InetAddress, rtspPort: Int) {
        if (target == null) target = sink
        Thread({
            // The flag is checked only before dialing; a connection that completes after adoption
            // is turned away by adopt.
            if (adopted) return@Thread
            try {
                val socket = Socket()
                socket.connect(InetSocketAddress(sink, rtspPort), 8000)
                listener.onStatus("Steuerkanal zum Fernseher aufgebaut (Port $rtspPort)")
                if (!adopt(socket)) socket.close()
            } catch (e: Exception) {
                Log.d(TAG, "Ausgehender Versuch auf $rtspPort erfolglos: ${e.message}")
            }
        }, "miracast-outgoing").start()
    }

    /** Übernimmt die erste funktionierende Steuerverbindung, schließt den Rest. */
    @Synchronized
    private fun adopt(socket: Socket): Boolean {
        // The lock plus the flag let only the first caller win; the others get false and close
        // their own socket.
        if (adopted) return false
        adopted = true
        for (server in serverSockets) try { server.close() } catch (_: Exception) {}
        serverSockets.clear()

        return try {
            socket.tcpNoDelay = true
            target = socket.inetAddress
            // Bevorzugt die eigene Adresse im P2P-Netz, sonst die der Verbindung.
            val local = localP2pAddress() ?: socket.localAddress.hostAddress ?: "0.0.0.0"
            Log.i(TAG, "RTSP-Sitzung mit ${socket.inetAddress?.hostAddress}, eigene Adresse $local")
            // The session reports back through onFormatChosen, onPlay, onStopped and onLog.
            session = RtspSession(socket, local, maxHeight, this).also { it.start() }
            startKeepAlive()
            true
        } catch (e: Exception) {
            // adopted stays true here, so no later connection is taken after a failed setup.
            listener.onFinished("Steuerverbindung fehlgeschlagen: ${e.message}")
            false
        }
    }

    /**
     * Listeners and the keep-alive go first, then the session, and the virtual display is released
     * before the encoder it draws into; each field is nulled so a second call finds nothing left
     * to stop.
     */
    fun stop() {
        streaming = false
        for (server in serverSockets) try { server.close() } catch (_: Exception) {}
        serverSockets.clear()
        keepAlive?.let { handler.removeCallbacks(it) }
        keepAlive = null
        session?.stop(); session = null
        virtualDisplay?.release(); virtualDisplay = null
        encoder?.stop(); encoder = null
        sender?.close(); sender = null
        tsMuxer = null
    }

    override fun onFormatChosen(format: WfdFormats.VideoFormat) {
        listener.onStatus("Format ausgehandelt: $format")
    }

    override fun onPlay(rtpPort: Int, format: WfdFormats.VideoFormat) {
        // Without a target, PLAY is ignored silently; without a projection the handshake still
        // completes but no picture is sent.
        val host = target ?: return
        val projection = projection ?: run {
            listener.onStatus("Handshake fertig, aber keine Bildschirmaufnahme vorhanden")
            return
        }
        handler.post {
            if (streaming) return@post
            try {
                val rtp = RtpTsSender(host, rtpPort)
                sender = rtp
                // Tells the session which local UDP port the RTP comes from.
                session?.localRtpPort = rtp.localPort

                // The encoder must be started before the virtual display is created, because the
                // display renders into enc.surface.
                val enc = ScreenEncoder(format.width, format.height, bitrate, format.fps, this)
                enc.start()
                encoder = enc
                virtualDisplay = projection.createVirtualDisplay(
                    "Miracast", format.width, format.height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, enc.surface, null, handler
                )
                streaming = true
                listener.onStreaming(format)
            } catch (e: Exception) {
                Log.e(TAG, "Bildstrom liess sich nicht starten", e)
                // A sender or encoder created before the failure stays assigned until stop
                // releases it.
                listener.onFinished("Encoder-Start fehlgeschlagen: ${e.message}")
            }
        }
    }

    override fun onStopped(reason: String) {
        // Posted so that onFinished for a session end runs on the handler thread.
        handler.post { listener.onFinished(reason) }
    }

    override fun onLog(message: String) = listener.onStatus(message)

    override fun onConfig(sps: ByteArray, pps: ByteArray, width: Int, height: Int) {
        // Only the SPS and PPS are used; frames are dropped until this muxer exists.
        tsMuxer = TsMuxer(sps, pps)
    }

    override fun onFrame(nalUnits: List<ByteArray>, ptsUs: Long, keyframe: Boolean) {
        // Frames that arrive before the codec config or before the sender exists are discarded.
        val muxer = tsMuxer ?: return
        val rtp = sender ?: return
        rtp.send(muxer.frame(nalUnits, ptsUs, keyframe), ptsUs)
    }

    private var keepAlive: Runnable? = null

    /**
     * The tick reposts itself every 25 s; stop cancels it through the keepAlive reference.
     */
    private fun startKeepAlive() {
        // Hält die RTSP-Sitzung alle 25 s am Leben.
        val tick = object : Runnable {
            override fun run() {
                session?.keepAlive()
                handler.postDelayed(this, 25_000)
            }
        }
        keepAlive = tick
        handler.postDelayed(tick, 25_000)
    }

    private fun localP2pAddress(): String? {
        // Returns the first IPv4 address of any active interface whose name starts with "p2p", or
        // null when there is none or the lookup throws.
        return try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && it.name.startsWith("p2p") }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull()?.hostAddress
        } catch (_: Exception) { null }
    }

    companion object {
        private const val TAG = "MiracastPipeline"
    }
}
