/*
 * Two holders whose completer fields start as null and are set later.
 */
package processing

import completion.Completer

class SettableSurface {
    var completer: Completer? = null
}

class SurfaceOutputHandle {
    var closeCompleter: Completer? = null
}
