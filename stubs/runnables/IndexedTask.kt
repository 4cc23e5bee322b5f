// Stand-in for a transport library task, built by app.dispatch.DispatchTask's scheduler case.
package runnables

class IndexedTask(owner: Any?, kind: Int, first: Any?, second: Any?)
