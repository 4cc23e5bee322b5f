// Stand-in for a Lifecycle library observer, named by app.dispatch.DispatchTask.
package androidx.lifecycle

interface W_2
