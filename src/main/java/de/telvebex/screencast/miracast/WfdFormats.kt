package de.telvebex.screencast.miracast

/**
 * Was der Fernseher darstellen kann und was wir davon auswaehlen.
 *
 * Die Felder werden in Hex ausgetauscht.
 */
object WfdFormats {

    /** Ein Eintrag aus dem CEA-Block. */
    data class VideoFormat(
        val ceaBit: Int,       // Bitnummer im CEA-Block
        val width: Int,
        val height: Int,
        val fps: Int,
    ) {
        /**
         * Example: 1280x720@30.
         */
        override fun toString() = "${width}x${height}@${fps}"
    }

    /** Was ein Empfaenger darstellen kann, nach den geprueften Bloecken. */
    data class SinkCapability(
        val profile: Int,
        val level: Int,
        val ceaMask: Long,     // gesetzte CEA-Bits
        val vesaMask: Long,    // gesetzte VESA-Bits
        val hhMask: Long,      // gesetzte HH-Bits
    )

    // Die CEA-Modi. Listenindex = Bitnummer.
    val CEA = listOf(
        VideoFormat(0, 640, 480, 60),
        VideoFormat(1, 720, 480, 60), VideoFormat(2, 720, 480, 60),   // P/I
        VideoFormat(3, 720, 576, 50), VideoFormat(4, 720, 576, 50),
        VideoFormat(5, 1280, 720, 30), VideoFormat(6, 1280, 720, 60),
        VideoFormat(7, 1920, 1080, 30), VideoFormat(8, 1920, 1080, 60),
        VideoFormat(9, 1920, 1080, 60),                               // I
        VideoFormat(10, 1280, 720, 25), VideoFormat(11, 1280, 720, 50),
        VideoFormat(12, 1920, 1080, 25), VideoFormat(13, 1920, 1080, 50),
        VideoFormat(14, 1920, 1080, 50),                              // I
        VideoFormat(15, 1280, 720, 24), VideoFormat(16, 1920, 1080, 24),
    )

    // Zeilensprungmodi, die nie gewaehlt werden.
    private val INTERLACED = setOf(2, 4, 9, 14)

    // Reihenfolge, in der die CEA-Modi probiert werden.
    private val PREFERENCE = listOf(
        5,   // 1280x720@30
        7,   // 1920x1080@30
        6,   // 1280x720@60
        11, 13, 10, 12,   // 50-Hz-Regionen: 720p50, 1080p50, 720p25 ...
        15, 16,           // ... und Film, 720p24 vor 1080p24
        8,        // 1920x1080@60
        0, 1, 3,  // SD-Modi
    )

    /** Liest die Zeile aus M3 des Empfaengers. */
    fun parseVideoFormats(value: String): List<SinkCapability> {
        val tokens = value.trim().split(Regex("\\s+"))
        /**
         * The first two tokens precede the blocks, so fewer than three tokens means no block at
         * all.
         */
        if (tokens.size < 3) return emptyList()

        val result = mutableListOf<SinkCapability>()
        // Die Bloecke beginnen ab Token 2, je elf Felder.
        var i = 2
        /**
         * Only the first five fields of a block are read, so a block needs at least five tokens
         * left; a trailing partial block is dropped.
         */
        while (i + 4 < tokens.size) {
            // A non-hex profile, level or CEA mask stops parsing; broken VESA or HH fields just
            // count as 0.
            val profile = tokens[i].toIntOrNull(16) ?: break
            val level = tokens[i + 1].toIntOrNull(16) ?: break
            val cea = tokens[i + 2].toLongOrNull(16) ?: break
            val vesa = tokens[i + 3].toLongOrNull(16) ?: 0L
            val hh = tokens[i + 4].toLongOrNull(16) ?: 0L
            result += SinkCapability(profile, level, cea, vesa, hh)
            // Jumps to the next block, eleven fields further on.
            i += 11
        }
        return result
    }

    /**
     * Der erste Modus aus PREFERENCE, den ein Empfaenger kann, der kein
     * Zeilensprungmodus ist und nicht hoeher als maxHeight.
     */
    fun choose(
        capabilities: List<SinkCapability>,
        maxHeight: Int = 1080,
    ): VideoFormat? {
        // Modes of all blocks are combined, so a mode counts if any block offers it.
        val combined = capabilities.fold(0L) { acc, cap -> acc or cap.ceaMask }
        for (bit in PREFERENCE) {
            // Example: bit 5 is offered if mask & 0x20 is non-zero, giving 1280x720@30 when
            // maxHeight is at least 720.
            if (bit !in INTERLACED && ((1L shl bit) and combined) != 0L) {
                val format = CEA[bit]
                if (format.height <= maxHeight) return format
            }
        }
        // Null when no offered progressive mode fits maxHeight, or no blocks were parsed.
        return null
    }

    /** Die Auswahlzeile fuer M4. */
    fun buildSelection(
        format: VideoFormat,
        profile: Int,
        level: Int,
    ): String = String.format(
        "%02X %02X %02X %02X %08X %08X %08X %02X %04X %04X %02X none none",
        0,
        0,
        profile,
        level,
        1L shl format.ceaBit,
        0,
        0,
        0, 0, 0, 0,
    )

    /** Liest wfd_client_rtp_ports ("RTP/AVP/UDP;unicast 19000 0 mode=play"). */
    fun parseRtpPort(value: String?): Int {
        if (value == null) return 0
        return value.trim().split(Regex("\\s+"))
            .mapNotNull { it.toIntOrNull() }
            .firstOrNull { it in 1..65535 } ?: 0
    }
}
