/*
 * Wraps work to run later, for Java classes and Kotlin lambdas alike.
 */
package callbacks

/** A deferred piece of work; Java classes implement it and Kotlin lambdas convert to it. */
fun interface Action {
    fun invoke(): Any?
}
