/*
 * Models a named method call, the handler that receives it with a result, and a reply callback.
 */
package channel

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments must be a Map or null; null arguments or a missing key give null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

interface CallResult

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: CallResult)
}

interface Reply {
    fun handleKeyReply(reply: Any?)
}
