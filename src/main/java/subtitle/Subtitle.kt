/*
 * Defines timed cue groups, raw samples, and an extractor that keeps every sample and writes
 * chosen ones to its output list.
 */
package subtitle

import androidx.media3.common.C

class CuesWithTiming(val cues: List<String>, val startTimeUs: Long, val durationUs: Long) {
    /**
     * Start plus duration; for example, 5 and 15 give 20.
     */
    val endTimeUs: Long
        get() = startTimeUs + durationUs
}

class Sample(val startTimeUs: Long, val data: ByteArray)

class SubtitleExtractor(private val output: MutableList<Sample>) {
    // every sample given, kept whether written or not
    val samples = ArrayList<Sample>()

    var seekTimeUs = C.TIME_UNSET

    fun writeToOutput(sample: Sample) {
        output.add(sample)
    }
}
