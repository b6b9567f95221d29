package de.telvebex.screencast

import java.io.ByteArrayOutputStream

/**
 * Minimal MPEG-TS muxer for one H.264 video elementary stream.
 */
class TsMuxer(private val sps: ByteArray, private val pps: ByteArray) {

    private val continuity = HashMap<Int, Int>()

    /** PAT + PMT, to emit once before the very first frame. */
    fun tables(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(pat())
        out.write(pmt())
        return out.toByteArray()
    }

    /**
     * One frame -> TS packets (PTS in the PES header, PCR in the first packet).
     * Keyframes get their own PAT and PMT re-sent first, in the same chunk as
     * this frame's data.
     */
    fun frame(nalUnits: List<ByteArray>, ptsUs: Long, keyframe: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        if (keyframe) {
            out.write(pat())
            out.write(pmt())
        }
        // Elementary stream = AUD + [SPS PPS before keyframe slices] + NALs
        val es = ByteArrayOutputStream()
        es.write(byteArrayOf(0, 0, 0, 1, 0x09, 0xF0.toByte()))  // our own access unit delimiter
        if (keyframe) {
            es.write(START_CODE); es.write(sps)
            es.write(START_CODE); es.write(pps)
        }
        for (nal in nalUnits) {
            val type = nal[0].toInt() and 0x1f
            // The encoder's own SPS/PPS/AUD are dropped; the stored SPS/PPS go before keyframes
            if (type == 7 || type == 8 || type == 9) continue
            es.write(START_CODE)
            es.write(nal)
        }
        out.write(pes(es.toByteArray(), ptsUs, keyframe))
        return out.toByteArray()
    }

    private fun pat(): ByteArray {
        val body = ByteArrayOutputStream()
        body.u8(0x00)            // table_id
        body.u16(0xB00D)         // section_syntax(1) 0(1) reserved(2) length(12)=13
        body.u16(0x0001)         // transport_stream_id
        body.u8(0xC1)            // reserved | version 0 | current_next
        body.u8(0x00); body.u8(0x00)
        body.u16(0x0001)         // program 1
        body.u16(0xE000 or PMT_PID)
        return section(PAT_PID, body.toByteArray())
    }

    private fun pmt(): ByteArray {
        val body = ByteArrayOutputStream()
        body.u8(0x02)            // table_id
        body.u16(0xB012)         // length 18
        body.u16(0x0001)         // program_number
        body.u8(0xC1)            // version 0 | current_next
        body.u8(0x00); body.u8(0x00)
        body.u16(0xE000 or VIDEO_PID)  // PCR_PID = video
        body.u16(0xF000)         // program_info_length 0
        body.u8(0x1B)            // stream_type H.264
        body.u16(0xE000 or VIDEO_PID)
        body.u16(0xF000)         // ES_info_length 0
        return section(PMT_PID, body.toByteArray())
    }

    /** CRC32 appended, whole section in one packet (no AF). */
    private fun section(pid: Int, body: ByteArray): ByteArray {
        val crcBody = ByteArrayOutputStream().apply { write(body); u32(crc32(body)) }
        val packet = ByteArray(188) { 0xFF.toByte() }
        packet[0] = 0x47.toByte()
        packet[1] = (0x40 or (pid shr 8)).toByte()  // transport_error=0, payload_unit_start, priority 0, PID high
        packet[2] = (pid and 0xFF).toByte()
        packet[3] = (0x10 or nextCc(pid)).toByte()               // payload only, CC
        packet[4] = 0x00                                         // pointer_field
        crcBody.toByteArray().copyInto(packet, destinationOffset = 5)
        // Everything from the section end to the packet end is filler (done above)
        return packet
    }

    private fun pes(es: ByteArray, ptsUs: Long, keyframe: Boolean): ByteArray {
        val pts90 = 90 * ptsUs / 1000  // 90 kHz, from microseconds

        // PES header: length(0 = unbounded), flags PTS-only, hdr len 5
        val header = ByteArrayOutputStream()
        header.write(byteArrayOf(0, 0, 1, 0xE0.toByte()))  // start code, stream_id 0xE0 (video)
        header.u16(0)
        header.u8(0x80); header.u8(0x80); header.u8(0x05)
        writePts(header, pts90)
        val pesPacket = ByteArrayOutputStream().apply {
            write(header.toByteArray())
            write(es)
        }.toByteArray()

        val packets = ByteArrayOutputStream()
        var offset = 0
        var first = true
        while (offset < pesPacket.size) {
            val remaining = pesPacket.size - offset
            val packet = ByteArray(188)
            packet[0] = 0x47.toByte()
            packet[1] = ((if (first) 0x40 else 0x00) or ((VIDEO_PID shr 8) and 0x1F)).toByte()
            packet[2] = (VIDEO_PID and 0xFF).toByte()
            // adaptation_field_length; -1 = no adaptation field
            var afLength = if (first) 7 else -1
            val capacity = 184 - (if (afLength >= 0) 1 + afLength else 0)
            val take: Int
            if (remaining < capacity) {
                // last packet: pad with an adaptation field of stuffing bytes
                val fill = capacity - remaining
                if (afLength >= 0) {
                    afLength += fill
                } else if (fill - 1 >= 0) {
                    // the length byte itself takes one of the fill bytes
                    afLength = fill - 1
                }
                take = remaining
            } else {
                take = capacity
            }
            if (afLength >= 0) {
                packet[3] = (0x30 or nextCc(VIDEO_PID)).toByte()   // AF + payload
                packet[4] = afLength.toByte()
                if (afLength > 0) {
                    // flags: RAI on the keyframe's first packet,
                    // PCR-present on the first packet
                    val flags = (if (keyframe && first) 0x40 else 0) or (if (first) 0x10 else 0)
                    packet[5] = flags.toByte()
                    var afPos = 6
                    if (first) {
                        writePcr(packet, afPos, pts90)
                        afPos += 6
                    }
                    // stuffing bytes (beyond the flags byte and the PCR)
                    while (afPos < 5 + afLength) packet[afPos++] = 0xFF.toByte()
                }
            } else {
                packet[3] = (0x10 or nextCc(VIDEO_PID)).toByte()   // payload only
            }
            // The elementary-stream data always ends exactly at the packet end
            val dataStart = 188 - take
            pesPacket.copyInto(packet, destinationOffset = dataStart,
                startIndex = offset, endIndex = offset + take)
            offset += take
            packets.write(packet)
            first = false
        }
        return packets.toByteArray()
    }

    /** "0010" | PTS[32..30] marker PTS[29..15] marker PTS[14..0] marker */
    private fun writePts(out: ByteArrayOutputStream, pts: Long) {
        out.u8(0x21 or (((pts shr 30) and 0x07).toInt() shl 1))
        out.u8(((pts shr 22) and 0xFF).toInt())
        out.u8((((pts shr 15) and 0x7F).toInt() shl 1) or 0x01)
        out.u8(((pts shr 7) and 0xFF).toInt())
        out.u8(((pts and 0x7F).toInt() shl 1) or 0x01)
    }

    /** 33-bit PCR base at 90 kHz, 6 bytes incl. reserved extension of 0. */
    private fun writePcr(packet: ByteArray, offset: Int, pts: Long) {
        packet[offset] = ((pts shr 25) and 0xFF).toByte()
        packet[offset + 1] = ((pts shr 17) and 0xFF).toByte()
        packet[offset + 2] = ((pts shr 9) and 0xFF).toByte()
        packet[offset + 3] = ((pts shr 1) and 0xFF).toByte()
        packet[offset + 4] = (((pts and 0x01).toInt() shl 7) or 0x7E).toByte()
        packet[offset + 5] = 0
    }

    private fun nextCc(pid: Int): Int {
        val cc = continuity[pid] ?: 0
        continuity[pid] = (cc + 1) and 0x0F
        return cc
    }

    companion object {
        const val PAT_PID = 0x0000
        const val PMT_PID = 0x1000
        const val VIDEO_PID = 0x100
        private val START_CODE = byteArrayOf(0, 0, 0, 1)

        /** CRC-32/MPEG-2 (poly 0x04C11DB7, init 0xFFFFFFFF, no reflection, no final xor). */
        fun crc32(data: ByteArray): Long {
            var crc = 0xFFFFFFFFL
            for (byte in data) {
                crc = crc xor ((byte.toLong() and 0xFF) shl 24)
                repeat(8) {
                    crc = crc shl 1
                    if (crc and 0x100000000L != 0L) crc = crc xor 0x04C11DB7L
                    crc = crc and 0xFFFFFFFFL
                }
            }
            return crc
        }
    }
}

private fun ByteArrayOutputStream.u8(value: Int) = write(value and 0xFF)

private fun ByteArrayOutputStream.u16(value: Int) {
    u8(value shr 8)
    u8(value)
}

private fun ByteArrayOutputStream.u32(value: Long) {
    u16((value shr 16).toInt())
    u16(value.toInt())
}
