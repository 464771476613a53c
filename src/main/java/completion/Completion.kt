/*
 * Declares a completer and a resolver that attaches one and returns any value.
 */
package completion

class Completer

interface Resolver {
    fun attachFuture(completer: Completer): Any?
}
