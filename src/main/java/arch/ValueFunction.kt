/*
 * Declares a function that maps one nullable value to another.
 */
package arch

interface ValueFunction {
    fun apply(input: Any?): Any?
}
