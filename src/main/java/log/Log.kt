/*
 * Routes warnings to a pluggable writer; LogSetup installs Android's Log.w when no writer is set.
 */
package log

import android.util.Log

object DebugLog {
    // Set by LogSetup; nothing is written before it
    var writer: ((String, String) -> Int)? = null

    fun warn(tag: String, msg: String) {
        writer?.invoke(tag, msg)
    }
}

object LogSetup {
    fun ensureInitialized() {
        // A writer that was set earlier is kept.
        if (DebugLog.writer == null) {
            DebugLog.writer = Log::w
        }
    }
}
