// Stand-in for Firebase Messaging's constructor marker (it picks the TaskRunnable constructor for a
// topic entry), named by app.tasks.TaskRunnable.
package markers

interface EntryMarker
