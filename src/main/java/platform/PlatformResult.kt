/*
 * A call result that is answered with success(value) or notImplemented().
 */
package platform

import channel.CallResult

interface PlatformResult : CallResult {
    fun success(result: Any?)
    fun notImplemented()
}
