// Stand-in for Google Play services' connection result (a status code), named by
// app.tasks.MultiTaskRunnable.
package connection

class ConnectionOutcome(statusCode: Int)
