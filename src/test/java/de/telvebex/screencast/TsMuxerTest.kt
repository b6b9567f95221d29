/*
 * Checks TsMuxer's MPEG transport stream by parsing its output back. packets() splits the bytes
 * into 188-byte packets and reads the PID, unit-start flag, continuity counter, adaptation field
 * and payload from each header. pts() rebuilds the 33-bit timestamp from a PES header. The tests
 * cover the CRC, the PAT and PMT tables, and a keyframe spread over several packets with tables,
 * PCR and stuffing. They also cover a later non-key frame from the same muxer, whose continuity
 * counter carries on from the keyframe.
 */
package de.telvebex.screencast

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TsMuxerTest {

    private val sps = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1E, 0xDA.toByte(), 0x01, 0x40, 0x16, 0xE8.toByte())
    private val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
    private val aud = byteArrayOf(0x09, 0xF0.toByte())
    private val startCode = byteArrayOf(0, 0, 0, 1)

    /**
     * One decoded packet; af holds the adaptation field after its length byte and is null when the
     * header's adaptation flag is clear.
     */
    private class Packet(val pid: Int, val unitStart: Boolean, val cc: Int, val af: ByteArray?, val payload: ByteArray)

    /**
     * Kotlin bytes are signed, so without the mask 0xC0 would read as -64.
     */
    private fun Byte.u() = toInt() and 0xFF

    private fun packets(ts: ByteArray): List<Packet> {
        // The output must be whole packets; any remainder means a malformed stream.
        assertEquals(0, ts.size % 188)
        return (ts.indices step 188).map { ts.copyOfRange(it, it + 188) }.map { p ->
            assertEquals(0x47, p[0].u())
            // Bit 0x20 of byte 3 flags an adaptation field whose length is in byte 4, so the
            // payload starts at 5 + length; a length of 0 gives an empty field and payload from
            // byte 5.
            val hasAf = p[3].u() and 0x20 != 0
            val payloadStart = if (hasAf) 5 + p[4].u() else 4
            // The PID is the low 5 bits of byte 1 joined with byte 2, the unit-start flag is bit
            // 0x40 of byte 1, and the continuity counter is the low nibble of byte 3.
            Packet(
                ((p[1].u() and 0x1F) shl 8) or p[2].u(), p[1].u() and 0x40 != 0, p[3].u() and 0x0F,
                if (hasAf) p.copyOfRange(5, payloadStart) else null, p.copyOfRange(payloadStart, 188)
            )
        }
    }

    /** 33-Bit-Zeitstempel aus den fuenf PTS-Bytes des PES-Kopfes. */
    private fun pts(b: ByteArray, o: Int): Long =
        ((b[o].u() shr 1 and 0x07).toLong() shl 30) or (b[o + 1].u().toLong() shl 22) or
            ((b[o + 2].u() shr 1).toLong() shl 15) or (b[o + 3].u().toLong() shl 7) or (b[o + 4].u() shr 1).toLong()

    @Test
    fun crcIsMpeg2() {
        // The nine ASCII digits are the usual CRC check input, and CRC-32/MPEG-2 maps them to
        // 0x0376E6E7.
        assertEquals(0x0376E6E7L, TsMuxer.crc32("123456789".toByteArray()))
    }

    @Test
    fun tablesAnnounceH264OnVideoPidWithValidCrc() {
        // tables() must yield exactly two packets; destructuring takes the PAT first and the PMT
        // second.
        val (pat, pmt) = packets(TsMuxer(sps, pps).tables())
        assertEquals(TsMuxer.PAT_PID, pat.pid)
        assertEquals(TsMuxer.PMT_PID, pmt.pid)
        for (p in listOf(pat, pmt)) {
            // Payload byte 0 is the pointer field and byte 1 the table id, and bytes 2–3 hold the
            // 12-bit section length counted from byte 4 through the CRC, so the section covers
            // bytes 1 to 3 + length.
            val length = ((p.payload[2].u() and 0x0F) shl 8) or p.payload[3].u()
            // Ueber den ganzen Abschnitt samt CRC gerechnet ergibt CRC-32/MPEG-2 null.
            assertEquals(0L, TsMuxer.crc32(p.payload.copyOfRange(1, 4 + length)))
            // The byte just after each section must be 0xFF filler.
            assertEquals(0xFF, p.payload[4 + length].u())
        }
        // In the PAT, bytes 11–12 hold the first program's 13-bit PID, which must point at the
        // PMT.
        assertEquals(TsMuxer.PMT_PID, ((pat.payload[11].u() and 0x1F) shl 8) or pat.payload[12].u())
        // In the PMT, byte 13 is the first stream's type (0x1B is H.264), and bytes 14–15 hold its
        // PID.
        assertEquals(0x1B, pmt.payload[13].u())
        assertEquals(TsMuxer.VIDEO_PID, ((pmt.payload[14].u() and 0x1F) shl 8) or pmt.payload[15].u())
    }

    @Test
    fun keyframeSpansPacketsWithTablesPcrPtsAndStuffing() {
        // The filler values run from 1 to 250 and contain no zero byte, so no start code pattern
        // can appear inside the picture data.
        val idr = byteArrayOf(0x65, 0x88.toByte()) + ByteArray(500) { (it % 250 + 1).toByte() }
        // Die eigenen SPS/PPS/AUD des Encoders fallen weg; die gespeicherten stehen vor dem Bild.
        val all = packets(TsMuxer(sps, pps).frame(listOf(aud, sps, pps, idr), 1_000_000, true))
        assertEquals(listOf(TsMuxer.PAT_PID, TsMuxer.PMT_PID), all.take(2).map { it.pid })
        val video = all.drop(2)
        // The PES is 14 header bytes plus 533 stream bytes, 547 in all: 176 fit after the 8-byte
        // PCR field in the first packet, 184 in each of the next two, and the last 3 in a fourth.
        assertEquals(4, video.size)
        assertEquals(listOf(true, false, false, false), video.map { it.unitStart })
        // A fresh muxer starts the video counter at 0 and raises it by one per packet.
        assertEquals(listOf(0, 1, 2, 3), video.map { it.cc })

        val af = video[0].af!!
        assertEquals(0x50, af[0].u())  // zufaelliger Zugriff + PCR
        // The PCR base is 33 bits: all of bytes 1–4 plus the top bit of byte 5.
        val pcrBase = (af[1].u().toLong() shl 25) or (af[2].u().toLong() shl 17) or
            (af[3].u().toLong() shl 9) or (af[4].u().toLong() shl 1) or (af[5].u() shr 7).toLong()
        // An input time of 1_000_000 becomes 90_000 ticks, which fits microseconds converted to
        // the 90 kHz clock.
        assertEquals(90_000L, pcrBase)
        // Nur das letzte Paket wird mit Fuellbytes aufgefuellt.
        assertEquals(null, video[1].af)
        // The fourth packet carries 3 payload bytes, so its 181-byte adaptation field is a length
        // byte, a flag byte and 179 bytes of 0xFF.
        assertEquals(true, video[3].af!!.drop(1).all { it.u() == 0xFF })

        val pes = video.fold(ByteArray(0)) { acc, p -> acc + p.payload }
        // The PES header is start prefix 00 00 01, stream id 0xE0, length 0, flag bytes 0x80 0x80
        // (PTS only) and 5 header data bytes.
        assertArrayEquals(byteArrayOf(0, 0, 1, 0xE0.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5), pes.copyOfRange(0, 9))
        // The PTS starts right after the 9 fixed header bytes and equals the PCR base.
        assertEquals(90_000L, pts(pes, 9))
        val es = startCode + aud + startCode + sps + startCode + pps + startCode + idr
        // After the 14-byte header each NAL unit follows in order, each behind a 4-byte start
        // code.
        assertArrayEquals(es, pes.copyOfRange(14, pes.size))
    }

    @Test
    fun plainFrameHasNoTablesAndOneByteAdaptationField() {
        val muxer = TsMuxer(sps, pps)
        // This keyframe fits in one packet and uses counter 0, so the next frame's packets
        // continue at 1.
        muxer.frame(listOf(byteArrayOf(0x65, 0x10)), 0, true)
        // 14 Bytes PES-Kopf + 6 AUD + 4 Startcode + 335 = 176 im ersten Paket + 183 im zweiten
        val slice = byteArrayOf(0x41, 0x9A.toByte()) + ByteArray(333) { 7 }
        val video = packets(muxer.frame(listOf(slice), 2_000_000, false))
        assertEquals(listOf(TsMuxer.VIDEO_PID, TsMuxer.VIDEO_PID), video.map { it.pid })
        assertEquals(listOf(1, 2), video.map { it.cc })
        // A non-key first packet sets only the PCR flag 0x10, without random access.
        assertEquals(0x10, video[0].af!![0].u())
        // The second packet carries 183 bytes, leaving a one-byte adaptation field whose length is
        // 0, hence an empty body.
        assertEquals(0, video[1].af!!.size)
        val pes = video[0].payload + video[1].payload
        // 2_000_000 becomes 180_000 ticks on the same scale as in the keyframe test.
        assertEquals(180_000L, pts(pes, 9))
        // A non-key frame gets no stored SPS or PPS, only the AUD and its slice.
        assertArrayEquals(startCode + aud + startCode + slice, pes.copyOfRange(14, pes.size))
    }
}
