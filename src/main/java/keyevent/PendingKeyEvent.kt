/*
 * Holds a pending key event's response callback, kept untyped.
 */
package keyevent

class PendingKeyEvent(val responseCallback: Any?)
