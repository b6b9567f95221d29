package de.telvebex.screencast.miracast

import android.util.Log
import java.net.Socket

/**
 * Spricht mit dem Fernseher über RTSP und handelt die Wi-Fi-Display-Sitzung
 * aus (Nachrichten M1 bis M5).
 */
class RtspSession(
    private val socket: Socket,
    private val localAddress: String,
    private val maxHeight: Int,
    private val listener: Listener,
) {
    interface Listener {
        /** Die Sitzung steht und der Port, auf den das Bild gehen soll. */
        fun onPlay(rtpPort: Int, format: WfdFormats.VideoFormat)

        /** Verhandelt ist ein Bildformat. */
        fun onFormatChosen(format: WfdFormats.VideoFormat)

        /** Die Sitzung ist zu Ende (beendet, abgelehnt oder abgebrochen). */
        fun onStopped(reason: String)

        fun onLog(message: String)
    }

    companion object {
        private const val TAG = "RtspSession"
    }

    /**
     * Buffered because RtspMessage.read pulls headers and body from the same stream; only the
     * session thread reads it.
     */
    private val input = socket.getInputStream().buffered()
    private val output = socket.getOutputStream()

    /**
     * Volatile because stop(), keepAlive() and the fallback thread read or clear it from other
     * threads than the session loop.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    /**
     * One counter for all our requests, so every response can be matched by CSeq to exactly one
     * pending field.
     */
    private var cseq = 1
    private var sessionId = "1"

    private var chosenFormat: WfdFormats.VideoFormat? = null
    private var sinkRtpPort = 0
    var localRtpPort = 0
    // CSeq der gesendeten Anfragen M1, M3, M4 und M5, um die Antworten
    // zuordnen zu koennen.
    private var pendingM1 = 0
    /**
     * Zero until the request is sent; a response whose CSeq matches no pending field is ignored by
     * the when in handleResponse.
     */
    private var pendingM3 = 0
    private var pendingM4 = 0
    private var pendingM5 = 0

    // Die Anfrage M3 wird erst gestellt, wenn unser M1 beantwortet ist und
    // das OPTIONS des Fernsehers (M2) angekommen ist.
    private var optionsAnswered = false
    private var peerOptionsSeen = false
    private var capabilitiesRequested = false

    fun start() {
        running = true
        // Daemon thread, so an open session never keeps the process alive on its own.
        thread = Thread(::loop, "rtsp-session").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        // Clearing running first lets the loop treat the exception from the closed socket as a
        // normal end and skip the error callback.
        running = false
        try {
            socket.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Hält die Sitzung wach.
     */
    @Synchronized
    fun keepAlive() {
        // Only sends while the loop is alive; keepAlive() runs on another thread, so it takes the
        // same lock as the request builders of the session thread and no CSeq is given twice.
        if (!running) return
        send(
            RtspMessage.request(
                "GET_PARAMETER",
                uri = "rtsp://$localAddress/wfd1.0",
                cseq = cseq++,
            )
        )
    }

    // ------------------------------------------------------------------

    private fun loop() {
        try {
            // M1: unser OPTIONS an den Fernseher.
            pendingM1 = cseq
            send(
                RtspMessage.request(
                    "OPTIONS", uri = "*", cseq = cseq++,
                    headers = mapOf("Require" to "org.wfa.wfd1.0"),
                )
            )

            while (running) {
                // A null message means the peer closed the stream, which ends the loop like a
                // normal stop.
                val msg = RtspMessage.read(input) ?: break
                if (msg.isRequest) handleRequest(msg) else handleResponse(msg)
            }
            if (running) listener.onStopped("Verbindung beendet")
        } catch (e: Exception) {
            // After stop() or a reject the socket error is expected and not reported a second
            // time.
            if (running) listener.onStopped("Fehler: ${e.message}")
        } finally {
            // Also runs on errors, so keepAlive() and the fallback stop sending.
            running = false
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }

    // Was der Fernseher von uns will (M2 ist sein OPTIONS).
    private fun handleRequest(msg: RtspMessage) {
        log("<- ${msg.method} ${msg.uri}")

        // Method names are compared in upper case, so "options" is answered like "OPTIONS".
        when (msg.method.uppercase()) {
            "OPTIONS" -> {
                send(
                    RtspMessage.response(
                        cseq = msg.cseq,
                        headers = mapOf(
                            "Public" to "org.wfa.wfd1.0, GET_PARAMETER, " +
                                "SET_PARAMETER, SETUP, PLAY, PAUSE, TEARDOWN"
                        ),
                    )
                )
                // M2 ist angekommen, damit können wir M3 stellen.
                peerOptionsSeen = true
                // Only triggers M3 if our M1 has been answered as well; otherwise the M1 response
                // does it.
                maybeRequestCapabilities()
            }

            "GET_PARAMETER" -> {
                // Keep-Alive. Leer antworten genügt.
                send(RtspMessage.response(msg.cseq))
            }

            "SET_PARAMETER" -> {
                // Nur bestaetigen.
                send(RtspMessage.response(msg.cseq))
            }

            "SETUP" -> {
                // Der Fernseher nennt seinen RTP-Port.
                val transport = msg.headers["transport"] ?: ""
                // Keeps the previous port when the header lacks a positive client_port, e.g. the
                // one from wfd_client_rtp_ports in M3.
                Regex("client_port=(\\d+)").find(transport)?.groupValues?.get(1)
                    ?.toIntOrNull()?.takeIf { it > 0 }?.let { sinkRtpPort = it }

                log("Fernseher erwartet den Bildstrom auf Port $sinkRtpPort")

                send(
                    RtspMessage.response(
                        cseq = msg.cseq,
                        headers = mapOf(
                            "Session" to "$sessionId;timeout=60",
                            "Transport" to "RTP/AVP/UDP;unicast;client_port=$sinkRtpPort" +
                                if (localRtpPort > 0) ";server_port=$localRtpPort" else "",
                        ),
                    )
                )
            }

            "PLAY" -> {
                send(
                    RtspMessage.response(
                        cseq = msg.cseq,
                        headers = mapOf("Session" to "$sessionId;timeout=60"),
                    )
                )
                val format = chosenFormat
                // onPlay needs both the format from M3 and a port; PLAY before negotiation only
                // answers and streams nothing.
                if (format != null && sinkRtpPort > 0) {
                    log("Wiedergabe angefordert - Bild geht raus")
                    listener.onPlay(sinkRtpPort, format)
                } else {
                    log("PLAY kam, aber Format oder Port fehlen noch")
                }
            }

            "PAUSE" -> {
                send(
                    RtspMessage.response(
                        cseq = msg.cseq,
                        headers = mapOf("Session" to sessionId),
                    )
                )
            }

            "TEARDOWN" -> {
                send(
                    RtspMessage.response(
                        cseq = msg.cseq,
                        headers = mapOf("Session" to sessionId),
                    )
                )
                // Ends the loop after the next read returns; the loop then reports nothing more.
                running = false
                listener.onStopped("Der Fernseher hat die Uebertragung beendet")
            }

            else -> {
                send(RtspMessage.response(msg.cseq, statusText = "501 Not Implemented"))
            }
        }
    }

    // Antworten auf unsere Anfragen M1, M3, M4 und M5.
    private fun handleResponse(msg: RtspMessage) {
        log("-> Antwort ${msg.statusCode} auf CSeq ${msg.cseq}")
        // Any non-2xx answer to any of our requests, keep-alives included, ends the whole session.
        if (msg.statusCode !in 200..299) {
            listener.onStopped("Der Fernseher hat abgelehnt (${msg.statusCode} ${msg.statusText})")
            running = false
            return
        }
        // Matched against the pending CSeqs in order; a keep-alive response matches none and is
        // ignored.
        when (msg.cseq) {
            // M1 ist beantwortet. M3 folgt erst, wenn auch das OPTIONS
            // des Fernsehers (M2) angekommen ist.
            pendingM1 -> {
                optionsAnswered = true
                maybeRequestCapabilities()
                // Falls der Fernseher sein M2 nicht schickt, gibt es nach
                // einem Moment trotzdem die Anfrage, sonst haengt alles.
                Thread {
                    try {
                        Thread.sleep(1500)
                    } catch (_: InterruptedException) {
                        return@Thread
                    }
                    if (running) maybeRequestCapabilities(force = true)
                }.apply { name = "rtsp-m3-fallback"; isDaemon = true }.start()
            }
            pendingM3 -> negotiate(msg)
            pendingM4 -> triggerSetup()
            pendingM5 -> log("Warte darauf, dass der Fernseher die Sitzung einrichtet")
        }
    }

    /**
     * Synchronized because the session thread and the fallback thread can both call this;
     * capabilitiesRequested makes M3 go out at most once.
     */
    @Synchronized
    private fun maybeRequestCapabilities(force: Boolean = false) {
        if (capabilitiesRequested || !optionsAnswered) return
        if (force || peerOptionsSeen) {
            capabilitiesRequested = true
            requestCapabilities()
        }
    }

    private fun requestCapabilities() {
        // Was der Fernseher darstellen kann.
        pendingM3 = cseq
        send(
            RtspMessage.request(
                "GET_PARAMETER",
                uri = "rtsp://$localAddress/wfd1.0",
                cseq = cseq++,
                body = "wfd_video_formats\r\n" +
                    "wfd_audio_codecs\r\n" +
                    "wfd_client_rtp_ports\r\n" +
                    "wfd_content_protection\r\n",
            )
        )
    }

    @Synchronized
    private fun negotiate(msg: RtspMessage) {
        val videoLine = msg.param("wfd_video_formats")
        if (videoLine == null) {
            listener.onStopped("Der Fernseher hat keine Bildformate genannt")
            running = false
            return
        }
        val caps = WfdFormats.parseVideoFormats(videoLine)
        val chosen = WfdFormats.choose(caps, maxHeight)
        if (chosen == null) {
            listener.onStopped("Kein gemeinsames Bildformat gefunden")
            running = false
            return
        }
        // Profile and level come from the first block only, even if the chosen mode came from
        // another block's mask.
        val profile = caps.first().profile
        val level = caps.first().level
        chosenFormat = chosen
        log("Gewaehltes Format: $chosen")
        listener.onFormatChosen(chosen)

        // RTP-Port des Fernsehers.
        val portLine = msg.param("wfd_client_rtp_ports")
        // Port 0 or an unparsable line leaves an earlier port unchanged.
        WfdFormats.parseRtpPort(portLine).takeIf { it > 0 }?.let {
            sinkRtpPort = it
        }

        // M4: die Auswahl zurückgeben.
        val setParams = buildString {
            append("wfd_video_formats: ${WfdFormats.buildSelection(chosen, profile, level)}\r\n")
            // Wo der Fernseher den Bildstrom herbekommt.
            append("wfd_presentation_URL: rtsp://$localAddress/wfd1.0/streamid=0 none\r\n")
            // Den Port, den der Fernseher selbst genannt hat, wieder
            // zurückgeben.
            append("wfd_client_rtp_ports: ${portLine ?: "RTP/AVP/UDP;unicast $sinkRtpPort 0 mode=play"}\r\n")
        }
        // The M4 answer triggers M5 in handleResponse, so the CSeq must be stored before sending.
        pendingM4 = cseq
        send(
            RtspMessage.request(
                "SET_PARAMETER",
                uri = "rtsp://$localAddress/wfd1.0",
                cseq = cseq++,
                body = setParams,
            )
        )
    }

    @Synchronized
    private fun triggerSetup() {
        // M5: Trigger SETUP.
        pendingM5 = cseq
        send(
            RtspMessage.request(
                "SET_PARAMETER",
                uri = "rtsp://$localAddress/wfd1.0",
                cseq = cseq++,
                body = "wfd_trigger_method: SETUP\r\n",
            )
        )
    }

    // ------------------------------------------------------------------

    private fun send(data: ByteArray) {
        try {
            // Locked so replies from the session thread and keep-alives from other threads are not
            // interleaved on the socket.
            synchronized(output) {
                output.write(data)
                output.flush()
            }
        } catch (e: Exception) {
            // Send errors are only logged; a dead connection is noticed by the read loop instead.
            Log.w(TAG, "Senden fehlgeschlagen", e)
        }
    }

    private fun log(text: String) {
        Log.i(TAG, text)
        listener.onLog(text)
    }
}
