package de.telvebex.screencast.miracast

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Eine RTSP-Nachricht (Anfrage oder Antwort): Bauen der fertigen Bytes und Lesen vom Socket.
 */
class RtspMessage(
    val isRequest: Boolean,
    val method: String,
    val uri: String,
    val statusCode: Int,
    val statusText: String,
    /** Kopfzeilen mit kleingeschriebenen Namen. */
    val headers: Map<String, String>,
    val body: String,
) {
    val cseq: Int get() = headers["cseq"]?.toIntOrNull() ?: 0

    /** Wert einer Zeile "name: wert" im Rumpf, null wenn es sie nicht gibt. */
    fun param(name: String): String? = body.lineSequence()
        .firstOrNull { it.startsWith("$name:") }?.substringAfter(':')?.trim()

    companion object {
        fun request(
            method: String,
            uri: String,
            cseq: Int,
            headers: Map<String, String> = emptyMap(),
            body: String = "",
        ): ByteArray = build("$method $uri RTSP/1.0", cseq, headers, body)

        fun response(
            cseq: Int,
            headers: Map<String, String> = emptyMap(),
            statusText: String = "200 OK",
        ): ByteArray = build("RTSP/1.0 $statusText", cseq, headers, "")

        private fun build(startLine: String, cseq: Int, headers: Map<String, String>, body: String): ByteArray {
            val content = body.toByteArray()
            val text = StringBuilder("$startLine\r\nCSeq: $cseq\r\n")
            for ((name, value) in headers) text.append("$name: $value\r\n")
            if (content.isNotEmpty()) {
                text.append("Content-Type: text/parameters\r\nContent-Length: ${content.size}\r\n")
            }
            text.append("\r\n")
            return text.toString().toByteArray() + content
        }

        /** Liest eine Nachricht; null am Ende des Datenstroms. */
        fun read(input: InputStream): RtspMessage? {
            var startLine = readLine(input) ?: return null
            // Leerzeilen zwischen zwei Nachrichten ueberspringen.
            while (startLine.isEmpty()) startLine = readLine(input) ?: return null
            val headers = HashMap<String, String>()
            while (true) {
                val line = readLine(input) ?: return null
                if (line.isEmpty()) break
                headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':', "").trim()
            }
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            val content = ByteArray(length)
            var read = 0
            while (read < length) {
                val n = input.read(content, read, length - read)
                if (n < 0) return null
                read += n
            }
            val parts = startLine.split(' ', limit = 3)
            val isRequest = !startLine.startsWith("RTSP/")
            return RtspMessage(
                isRequest = isRequest,
                method = if (isRequest) parts[0] else "",
                uri = if (isRequest) parts.getOrElse(1) { "" } else "",
                statusCode = if (isRequest) 0 else parts.getOrNull(1)?.toIntOrNull() ?: 0,
                statusText = if (isRequest) "" else parts.getOrElse(2) { "" },
                headers = headers,
                body = String(content),
            )
        }

        private fun readLine(input: InputStream): String? {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return if (line.size() == 0) null else line.toString()
                if (b == '\n'.code) return line.toString().trimEnd('\r')
                line.write(b)
            }
        }
    }
}
