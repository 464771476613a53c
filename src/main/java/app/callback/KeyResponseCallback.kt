/*
 * Declares the callback that learns whether a key event was handled.
 */
package app.callback

interface KeyResponseCallback {
    fun onKeyEventHandled(handled: Boolean)
}
