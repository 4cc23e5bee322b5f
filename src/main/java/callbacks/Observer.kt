/*
 * A callback for one value, for Java classes and Kotlin lambdas alike.
 */
package callbacks

/** A callback that receives one value; Java classes implement it and Kotlin lambdas convert to it. */
fun interface Observer<T> {
    operator fun invoke(p1: T): Any?
}
