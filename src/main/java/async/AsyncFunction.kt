/*
 * Declares a function that maps a nullable input to a nullable result.
 */
package async

interface AsyncFunction {
    fun apply(input: Any?): Any?
}
