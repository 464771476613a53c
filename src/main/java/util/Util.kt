/*
 * Holds listener-event and consumer interfaces and a clamp helper.
 */
package util

interface ListenerEvent {
    fun deliver(listener: Any?)
}

interface Consumer {
    fun accept(value: Any?)
}

object MathUtil {
    fun constrainValue(value: Long, min: Long, max: Long): Long = maxOf(min, minOf(value, max))
}
