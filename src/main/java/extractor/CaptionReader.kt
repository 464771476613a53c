/*
 * Walks a buffer of SEI messages, each led by a type and a size coded as in readValue, and copies
 * the cc_data triples of each GA94 caption message into one Sample that is added to every output
 * list. Other messages, and payloads whose header does not match, are skipped by jumping to the
 * message end. consumeCcData also works on its own, on a buffer positioned at a cc_data flags
 * byte.
 */
package extractor

import subtitle.Sample
import util.ParsableBuffer

/** Reads ATSC A/53 closed-caption data carried in H.264/H.265 SEI messages. */
object CaptionReader {
    // country code, provider code, user identifier "GA94" and user data type code of a caption message
    private val GA94_HEADER = byteArrayOf(0xB5.toByte(), 0, 0x31, 0x47, 0x41, 0x39, 0x34, 3)

    fun consume(timeUs: Long, buffer: ParsableBuffer, outputs: List<MutableList<Sample>>) {
        while (buffer.bytesLeft() > 1) {
            val payloadType = readValue(buffer)
            val payloadSize = readValue(buffer)
            val next = buffer.position + payloadSize
            // A missing size (-1), or one larger than what is left, ends the walk; for example,
            // type 4 with size 14 when only 13 bytes remain.
            if (payloadSize < 0 || payloadSize > buffer.bytesLeft()) {
                return
            }
            // payloadType 4 is user_data_registered_itu_t_t35
            if (payloadType == 4 && payloadSize >= 8 && buffer.readBytes(8).contentEquals(GA94_HEADER)) {
                consumeCcData(timeUs, buffer, outputs)
            }
            // The position is reset to the message end whether or not the header matched, because
            // readBytes(8) and consumeCcData move it by different amounts.
            buffer.position = next
        }
    }

    fun consumeCcData(timeUs: Long, buffer: ParsableBuffer, outputs: List<MutableList<Sample>>) {
        val flags = buffer.readUnsignedByte()
        // process_cc_data_flag
        if (flags and 0x40 == 0) {
            return
        }
        // em_data
        buffer.readUnsignedByte()
        // The low five bits count three-byte entries, so flags 0x41 give one entry of 3 bytes.
        val data = buffer.readBytes((flags and 0x1F) * 3)
        for (output in outputs) {
            output.add(Sample(timeUs, data))
        }
    }

    // A value coded as 0xFF bytes, each adding 255, and a last byte below 0xFF; -1 when the buffer ends first
    private fun readValue(buffer: ParsableBuffer): Int {
        var value = 0
        while (buffer.bytesLeft() > 0) {
            val b = buffer.readUnsignedByte()
            value += b
            if (b != 0xFF) {
                return value
            }
        }
        return -1
    }
}
