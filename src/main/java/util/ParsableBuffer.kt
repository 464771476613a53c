/*
 * A byte array read forward from a position that each read advances.
 */
package util

class ParsableBuffer(val data: ByteArray) {
    var position = 0

    fun bytesLeft(): Int = data.size - position

    /**
     * The byte is masked to 0..255, so 0xFF reads as 255, not -1.
     */
    fun readUnsignedByte(): Int = data[position++].toInt() and 0xFF

    fun readBytes(length: Int): ByteArray {
        position += length
        return data.copyOfRange(position - length, position)
    }
}
