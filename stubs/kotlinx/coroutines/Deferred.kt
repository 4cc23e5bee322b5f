// Stand-in for kotlinx.coroutines' deferred value, named by app.tasks2.CallbackDispatcher.
package kotlinx.coroutines

/**
 * Declares no members and no Job supertype, unlike kotlinx.coroutines' Deferred, which extends Job
 * and has await.
 */
interface Deferred<T>
