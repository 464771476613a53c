/*
 * Declares a consumer of timestamped SEI payload buffers.
 */
package sei

import util.ParsableBuffer

interface SeiConsumer {
    fun onTimestamp(timeUs: Long, buffer: ParsableBuffer)
}
