// Stand-in for a library pair holder, named by app.tasks.MultiTaskRunnable.
package holders

interface ValuePair {
    val second: Any?
}
