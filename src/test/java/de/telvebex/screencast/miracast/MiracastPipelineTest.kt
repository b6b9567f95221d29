/*
 * Runs MiracastPipeline against a TV played by the test on the loopback interface. The test takes
 * the sink's side of the RTSP exchange over a real TCP socket and receives RTP on a real UDP
 * socket. The pipeline is given a Handler on the main looper, and Listener events go into a
 * thread-safe queue. awaitEvent polls that queue while idling the Robolectric main looper, so
 * posted work gets to run. One test walks the handshake from OPTIONS to PLAY and checks the first
 * RTP datagram. The other checks that a refused first answer ends the session and closes the
 * connection.
 */
package de.telvebex.screencast.miracast

import android.os.Handler
import android.os.Looper
import de.telvebex.screencast.testProjection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue

/** Der Test spielt den Fernseher auf 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class MiracastPipelineTest {

    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Listener calls may come from any thread; streaming reports are queued as "streaming
     * <format>", and finish reasons as plain text.
     */
    private val events = LinkedBlockingQueue<String>()
    /**
     * JUnit creates a new test class instance for each test, so each test gets its own pipeline
     * and event queue.
     */
    private val pipeline = MiracastPipeline(
        testProjection(), 160, Handler(Looper.getMainLooper()), 720, 4_000_000,
        object : MiracastPipeline.Listener {
            override fun onStatus(text: String) {}
            override fun onStreaming(format: WfdFormats.VideoFormat) { events += "streaming $format" }
            override fun onFinished(reason: String) { events += reason }
        }
    )

    /**
     * Runs after every test, also after a failed one.
     */
    @After
    fun stop() = pipeline.stop()

    private fun awaitEvent(): String {
        // Polls for up to five seconds, idling the main looper each round, then fails with an
        // AssertionError.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            events.poll()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("kein Ereignis")
    }

    /**
     * Reads the next RTSP message and asserts its method; a null result, when the stream has
     * ended, fails at the !!.
     */
    private fun InputStream.expect(method: String) = RtspMessage.read(this)!!.also { assertEquals(method, it.method) }

    /**
     * Content-Length uses the string length, which equals the byte count only for ASCII bodies.
     */
    private fun OutputStream.reply(cseq: Int, body: String = "") = write(
        "RTSP/1.0 200 OK\r\nCSeq: $cseq\r\nContent-Type: text/parameters\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray()
    )

    @Test
    fun handshakeEndsInRtpStreamToTheTv() {
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single
        // connection.
        val tv = ServerSocket(0, 1, loopback)
        val rtp = DatagramSocket(0, loopback).apply { soTimeout = 5000 }
        // The pipeline connects out to the TV's port, so it opens the exchange.
        pipeline.tryOutgoing(loopback, tv.localPort)
        val socket = tv.accept().apply { soTimeout = 5000 }
        val input = socket.getInputStream().buffered()
        val out = socket.getOutputStream()

        // M1: the pipeline's OPTIONS must require org.wfa.wfd1.0, and the TV answers with an empty
        // 200.
        val m1 = input.expect("OPTIONS")
        assertEquals("org.wfa.wfd1.0", m1.headers["require"])
        out.reply(m1.cseq)
        // M2: the TV asks with CSeq 1, and the answer's Public header must name the WFD method.
        out.write(RtspMessage.request("OPTIONS", "*", 1, mapOf("Require" to "org.wfa.wfd1.0")))
        val m2 = RtspMessage.read(input)!!
        assertEquals(1, m2.cseq)
        assertTrue(m2.headers["public"]!!.contains("org.wfa.wfd1.0"))

        // M3 asks for wfd_video_formats; the reply offers many modes and gives the test RTP
        // socket's port.
        val m3 = input.expect("GET_PARAMETER")
        assertTrue(m3.body.contains("wfd_video_formats"))
        out.reply(
            m3.cseq,
            "wfd_video_formats: 00 00 02 10 0001FFFF 1FFFFFFF 00000FFF 00 0000 0000 10 none none\r\n" +
                "wfd_audio_codecs: none\r\nwfd_client_rtp_ports: RTP/AVP/UDP;unicast ${rtp.localPort} 0 mode=play\r\n"
        )
        val m4 = input.expect("SET_PARAMETER")
        // M4 picks the CEA bit 5 mode (mask 0x20), which WfdFormatsTest shows is chosen from this
        // same line as 1280x720@30.
        assertEquals("00 00 02 10 00000020 00000000 00000000 00 0000 0000 00 none none", m4.param("wfd_video_formats"))
        assertEquals("RTP/AVP/UDP;unicast ${rtp.localPort} 0 mode=play", m4.param("wfd_client_rtp_ports"))
        out.reply(m4.cseq)
        // M5 must trigger SETUP, which the TV sends next.
        val m5 = input.expect("SET_PARAMETER")
        assertEquals("SETUP", m5.param("wfd_trigger_method"))
        out.reply(m5.cseq)

        // SETUP goes to the presentation URL from M4, cut at its first space.
        out.write(RtspMessage.request("SETUP", m4.param("wfd_presentation_URL")!!.substringBefore(' '), 2,
            mapOf("Transport" to "RTP/AVP/UDP;unicast;client_port=${rtp.localPort}")))
        val setup = RtspMessage.read(input)!!
        assertEquals(200, setup.statusCode)
        assertTrue(setup.headers["transport"]!!.contains("client_port=${rtp.localPort}"))
        // Only after the 200 to PLAY does the pipeline report streaming with the chosen format.
        out.write(RtspMessage.request("PLAY", "rtsp://127.0.0.1/wfd1.0/streamid=0", 3, mapOf("Session" to "1")))
        assertEquals(200, RtspMessage.read(input)!!.statusCode)
        assertEquals("streaming 1280x720@30", awaitEvent())

        // Die Encoder-Ausgabe, wie sie von der Hardware kaeme.
        pipeline.onConfig(byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1F), byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte()), 1280, 720)
        pipeline.onFrame(listOf(byteArrayOf(0x65, 0x88.toByte(), 0x80.toByte(), 0x40)), 0, true)
        val datagram = DatagramPacket(ByteArray(2000), 2000)
        rtp.receive(datagram)
        val data = datagram.data
        // 0x80 is RTP version 2 without padding, extension or CSRCs, and 33 is payload type MP2T
        // with the marker bit clear.
        assertEquals(0x80, data[0].toInt() and 0xFF)
        assertEquals(33, data[1].toInt())
        // Whole 188-byte TS packets follow the 12-byte RTP header, the first starting with sync
        // byte 0x47.
        assertEquals(0, (datagram.length - 12) % 188)
        assertEquals(0x47, data[12].toInt())
        rtp.close()
        tv.close()
    }

    @Test
    fun rejectedAnswerEndsSession() {
        // The port is taken from a socket that is closed at once, so it should be free for the
        // pipeline to listen on.
        val port = ServerSocket(0).use { it.localPort }
        // Here the TV connects in instead of being dialled.
        pipeline.startListening(listOf(port))
        val socket = Socket(loopback, port).apply { soTimeout = 5000 }
        val input = socket.getInputStream().buffered()
        val m1 = input.expect("OPTIONS")
        // A 406 answer to M1 must end the session with a refusal that names the status.
        socket.getOutputStream().write("RTSP/1.0 406 Not Acceptable\r\nCSeq: ${m1.cseq}\r\n\r\n".toByteArray())
        assertEquals("Der Fernseher hat abgelehnt (406 Not Acceptable)", awaitEvent())
        // -1 shows the pipeline has closed the connection.
        assertEquals(-1, input.read())
    }
}
