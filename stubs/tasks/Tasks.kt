// Stand-ins for Google Play services task completion types, named by the app.* library cases.
package tasks

interface TaskSignal {
    fun complete(result: Any?)
}

interface ResultSource
