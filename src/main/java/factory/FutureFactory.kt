/*
 * Declares a factory that creates one result object from any input.
 */
package factory

interface FutureFactory {
    fun create(input: Any?): Any?
}
