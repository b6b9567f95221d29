/*
 * Checks RtspMessage both ways: a built request and a raw response are read one after the other
 * from one stream, and a response without a body is compared byte for byte.
 */
package de.telvebex.screencast.miracast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RtspMessageTest {

    @Test
    fun requestAndResponseAreReadBack() {
        // The response's Content-Length of 41 covers only "wfd_client_rtp_ports:
        // RTP/AVP/UDP;unicast", so the rest of its body is left in the stream.
        val stream = (
            String(RtspMessage.request("SET_PARAMETER", "rtsp://localhost/wfd1.0", 4, mapOf("Session" to "1"), "a: 1\r\nb: zwei\r\n")) +
                "RTSP/1.0 406 Not Acceptable\r\nCSeq: 7\r\nContent-Length: 41\r\n\r\n" +
                "wfd_client_rtp_ports: RTP/AVP/UDP;unicast 19000 0 mode=play"
            ).byteInputStream()

        val request = RtspMessage.read(stream)!!
        assertTrue(request.isRequest)
        assertEquals("SET_PARAMETER", request.method)
        assertEquals("rtsp://localhost/wfd1.0", request.uri)
        assertEquals(4, request.cseq)
        // Header names are looked up in lower case.
        assertEquals("1", request.headers["session"])
        // request() adds Content-Type text/parameters when a body is given.
        assertEquals("text/parameters", request.headers["content-type"])
        // param looks up a "name: value" line in the body; a name that is not there gives null.
        assertEquals("zwei", request.param("b"))
        assertNull(request.param("c"))

        val response = RtspMessage.read(stream)!!
        assertFalse(response.isRequest)
        assertEquals(406, response.statusCode)
        assertEquals("Not Acceptable", response.statusText)
        assertEquals(7, response.cseq)
        // Content-Length begrenzt den Rumpf; der unvollstaendige Rest ergibt keine Nachricht.
        assertEquals("RTP/AVP/UDP;unicast", response.param("wfd_client_rtp_ports"))
        assertNull(RtspMessage.read(stream))
    }

    @Test
    fun responseWithoutBodyHasNoContentHeaders() {
        // Without a body, response() writes neither Content-Type nor Content-Length; statusText
        // supplies both code and reason.
        assertEquals(
            "RTSP/1.0 501 Not Implemented\r\nCSeq: 3\r\nPublic: PLAY\r\n\r\n",
            String(RtspMessage.response(3, mapOf("Public" to "PLAY"), statusText = "501 Not Implemented"))
        )
    }
}
