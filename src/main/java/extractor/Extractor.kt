/*
 * Declares a time converter, and holds a stream's sample rate and total sample count.
 */
package extractor

interface TimestampConverter {
    fun convertTime(timeUs: Long): Long
}

class StreamMetadata(val sampleRate: Int, val totalSamples: Long)
