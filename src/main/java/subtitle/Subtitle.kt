package subtitle

class CuesWithTiming(val cues: List<String>, val startTimeUs: Long, val durationUs: Long) {
    val endTimeUs: Long
        get() = startTimeUs + durationUs
}

class Sample(val startTimeUs: Long, val data: ByteArray)

class SubtitleExtractor(private val output: MutableList<Sample>) {
    // every sample given, kept whether written or not
    val samples = ArrayList<Sample>()

    // -9223372036854775807L marks an unset seek time
    var seekTimeUs = -9223372036854775807L

    fun writeToOutput(sample: Sample) {
        output.add(sample)
    }
}
