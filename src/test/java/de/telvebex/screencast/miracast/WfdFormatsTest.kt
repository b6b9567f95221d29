/*
 * Checks WfdFormats: parsing comma-separated wfd_video_formats blocks into SinkCapability values,
 * choosing a progressive mode under an optional height limit, building the selection string, and
 * reading the RTP port from wfd_client_rtp_ports.
 */
package de.telvebex.screencast.miracast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WfdFormatsTest {

    // Zwei H.264-Bloecke, wie ein Fernseher sie in M3 nennt.
    private val sinkLine = "00 00 02 10 0001FFFF 1FFFFFFF 00000FFF 00 0000 0000 10 none none, " +
        "01 20 00000085 00000000 00000000 00 0000 0000 00 none none"

    @Test
    fun parsesEveryBlockAndStopsAtBadHex() {
        // Each block yields its five hex fields after the shared leading fields; the trailing
        // fields are not kept.
        val caps = WfdFormats.parseVideoFormats(sinkLine)
        assertEquals(
            listOf(
                WfdFormats.SinkCapability(0x02, 0x10, 0x1FFFF, 0x1FFFFFFF, 0xFFF),
                WfdFormats.SinkCapability(0x01, 0x20, 0x85, 0, 0),
            ),
            caps
        )
        // A non-hex digit drops only the block that holds it, and too few fields give an empty
        // list.
        assertEquals(1, WfdFormats.parseVideoFormats(sinkLine.replace("01 20 00000085", "01 2G 00000085")).size)
        assertEquals(emptyList<WfdFormats.SinkCapability>(), WfdFormats.parseVideoFormats("00 00"))
    }

    @Test
    fun choosesProgressiveModesWithinMaxHeight() {
        // Builds a single capability whose mask has exactly the given bits set.
        fun caps(vararg bits: Int) = listOf(WfdFormats.SinkCapability(1, 1, bits.fold(0L) { m, b -> m or (1L shl b) }, 0, 0))
        assertEquals("1280x720@30", WfdFormats.choose(WfdFormats.parseVideoFormats(sinkLine)).toString())
        assertEquals("1920x1080@30", WfdFormats.choose(caps(7, 8, 0)).toString())
        // With a 720 limit both 1080 modes fall away, leaving the 640x480 mode from bit 0.
        assertEquals("640x480@60", WfdFormats.choose(caps(7, 8, 0), maxHeight = 720).toString())
        // 480i, 576i, 1080i60 und 1080i50 kommen nie in Frage.
        assertNull(WfdFormats.choose(caps(2, 4, 9, 14)))
        // No capabilities at all give null.
        assertNull(WfdFormats.choose(emptyList()))
    }

    @Test
    fun selectionAndRtpPort() {
        // CEA[5] is the mode with mask bit 5 (0x00000020), written into otherwise zeroed fields.
        assertEquals(
            "00 00 02 10 00000020 00000000 00000000 00 0000 0000 00 none none",
            WfdFormats.buildSelection(WfdFormats.CEA[5], 0x02, 0x10)
        )
        // The port is the second field; a port of 0 or a null value gives 0.
        assertEquals(19000, WfdFormats.parseRtpPort("RTP/AVP/UDP;unicast 19000 0 mode=play"))
        assertEquals(0, WfdFormats.parseRtpPort("RTP/AVP/UDP;unicast 0 0 mode=play"))
        assertEquals(0, WfdFormats.parseRtpPort(null))
    }
}
