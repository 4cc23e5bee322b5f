// Stand-in for a Google Play services pair holder (its second item is the API client connection that
// case 18 signs out), named by app.tasks.MultiTaskRunnable.
package holders

interface ValuePair {
    val second: Any?
}
