// Stand-in for a library constructor marker, named by app.tasks.TaskRunnable.
package markers

interface EntryMarker
