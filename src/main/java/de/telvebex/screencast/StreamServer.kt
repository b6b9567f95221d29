package de.telvebex.screencast

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Kleiner HTTP-Server auf allen Schnittstellen: "/" liefert eine Seite mit dem Player,
 * "/stream.ts" den laufenden MPEG-TS-Strom an jeden Zuschauer.
 *
 * @param header was ein neuer Zuschauer zuerst bekommt (PAT und PMT), null solange unbekannt
 * @param onViewers meldet die Zahl der verbundenen Zuschauer
 */
class StreamServer(
    port: Int,
    private val header: () -> ByteArray?,
    private val onViewers: (Int) -> Unit,
) {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(port))
    }
    private val viewers = CopyOnWriteArrayList<Socket>()

    fun start() {
        Thread(::acceptLoop, "http-accept").apply {
            isDaemon = true
            start()
        }
    }

    /** Schickt [data] an alle Zuschauer; wer nicht mehr erreichbar ist, fliegt raus. */
    fun send(data: ByteArray) {
        for (viewer in viewers) {
            try {
                viewer.getOutputStream().write(data)
            } catch (e: IOException) {
                drop(viewer)
            }
        }
    }

    fun close() {
        try {
            server.close()
        } catch (_: IOException) {
        }
        for (viewer in viewers) drop(viewer)
    }

    private fun acceptLoop() {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (e: IOException) {
                break
            }
            Thread({ handle(socket) }, "http-client").apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun handle(socket: Socket) {
        try {
            val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val path = reader.readLine()?.split(' ')?.getOrNull(1)
            // Die restlichen Kopfzeilen der Anfrage interessieren nicht.
            do {
                val line = reader.readLine()
            } while (!line.isNullOrEmpty())
            val out = socket.getOutputStream()
            when (path) {
                "/stream.ts" -> {
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\n" +
                        "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray())
                    header()?.let { out.write(it) }
                    viewers += socket
                    onViewers(viewers.size)
                    return
                }
                "/" -> out.write(response("200 OK", "text/html; charset=utf-8", PAGE))
                else -> out.write(response("404 Not Found", "text/plain", "Nicht gefunden\n"))
            }
            socket.close()
        } catch (e: IOException) {
            Log.d(TAG, "Anfrage abgebrochen: ${e.message}")
            drop(socket)
        }
    }

    private fun drop(socket: Socket) {
        try {
            socket.close()
        } catch (_: IOException) {
        }
        if (viewers.remove(socket)) onViewers(viewers.size)
    }

    private fun response(status: String, type: String, body: String): ByteArray {
        val content = body.toByteArray()
        return ("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${content.size}\r\n" +
            "Connection: close\r\n\r\n").toByteArray() + content
    }

    companion object {
        private const val TAG = "StreamServer"
        private const val PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>ScreenCast</title></head>" +
            "<body><video src=\"stream.ts\" controls autoplay muted></video>" +
            "<p><a href=\"stream.ts\">stream.ts</a> in einem Player wie VLC öffnen</p></body></html>\n"
    }
}
