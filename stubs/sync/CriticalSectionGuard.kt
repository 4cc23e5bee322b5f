// Stand-in for the transport library's synchronization guard, named by DeferredImageTask.
package sync

interface CriticalSectionGuard
