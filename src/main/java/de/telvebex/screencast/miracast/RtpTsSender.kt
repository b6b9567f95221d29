/*
 * Splits a buffer of MPEG-TS data into UDP datagrams of at most seven 188-byte TS packets, each
 * behind a 12-byte RTP header. All datagrams from one send call share that call's timestamp. The
 * sequence number carries on across calls. The socket binds an ephemeral local port, which the
 * pipeline passes to the RTSP session.
 */
package de.telvebex.screencast.miracast

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException

/**
 * Verpackt MPEG-TS-Daten in RTP-Pakete (je bis zu sieben TS-Pakete) und
 * schickt sie per UDP an den Fernseher.
 */
class RtpTsSender @Throws(SocketException::class) constructor(
    private val target: InetAddress,
    private val targetPort: Int
) {

    /**
     * The value is read from the socket, which exists from construction on.
     */
    val localPort: Int get() = socket.localPort

    companion object {
        private const val TAG = "RtpTsSender"
        const val PACKETS_PER_DATAGRAM = 7
        const val TS_PACKET = 188
    }

    private val socket = DatagramSocket()
    private val ssrc = 0x53434153 // "SCAS"
    /**
     * Wraps at 16 bits, so 65535 is followed by 0.
     */
    private var sequence = 0

    /**
     * Zerlegt die TS-Daten in RTP-Pakete und sendet sie; bricht beim ersten Sendefehler ab.
     */
    fun send(tsData: ByteArray, ptsUs: Long) {
        // RTP-Zeitstempel im 90-kHz-Takt
        val timestamp = 90 * ptsUs / 1000
        // For example, ptsUs 1_000_000 gives 90_000, and the 32-bit mask lets large timestamps
        // wrap.
        val ts32 = timestamp and 0xffffffffL
        var offset = 0
        while (offset < tsData.size) {
            // For example, 3000 bytes become chunks of 1316, 1316 and 368, which give datagrams of
            // 1328, 1328 and 380 bytes.
            val chunk = minOf(PACKETS_PER_DATAGRAM * TS_PACKET, tsData.size - offset)
            val packetSize = chunk + 12
            val packet = ByteArray(packetSize)
            // Sets RTP version 2 with no padding, no extension and no CSRCs.
            packet[0] = 0x80.toByte()
            packet[1] = 33 // Payload-Typ MP2T
            // The sequence, timestamp and SSRC are written big-endian.
            packet[2] = (sequence shr 8 and 0xff).toByte()
            packet[3] = (sequence and 0xff).toByte()
            packet[4] = (ts32 shr 24 and 0xffL).toByte()
            packet[5] = (ts32 shr 16 and 0xffL).toByte()
            packet[6] = (ts32 shr 8 and 0xffL).toByte()
            packet[7] = (ts32 and 0xffL).toByte()
            packet[8] = (ssrc shr 24 and 0xff).toByte()
            packet[9] = (ssrc shr 16 and 0xff).toByte()
            packet[10] = (ssrc shr 8 and 0xff).toByte()
            packet[11] = (ssrc and 0xff).toByte()
            System.arraycopy(tsData, offset, packet, 12, chunk)
            // The sequence advances before sending, so a datagram that fails still uses up its
            // number.
            sequence = (sequence + 1) and 0xffff
            offset += chunk
            try {
                socket.send(DatagramPacket(packet, packetSize, target, targetPort))
            } catch (e: Exception) {
                Log.w(TAG, "RTP-Paket ging nicht raus: ${e.message}")
                // The rest of this buffer is dropped, and the next call continues with the next
                // sequence number.
                break
            }
        }
    }

    fun close() { try { socket.close() } catch (_: Exception) {} }
}
